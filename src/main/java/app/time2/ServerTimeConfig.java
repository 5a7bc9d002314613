/*
 * Reads the server time zone offset as an integer from the shared AddressCache singleton under the
 * "server_time_zone" key.
 */
package app.time2;

import app.cache.AddressCache;

class ServerTimeConfig {

    // Получаем смещение по времени сервера
    static int getServerTimeZoneOffset() {
        AddressCache addrCache = AddressCache.getInstance();
        return addrCache.getIntValue("server_time_zone");
    }

}
