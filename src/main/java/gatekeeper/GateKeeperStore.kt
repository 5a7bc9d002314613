/*
 * Stores GateKeeper lists per app id and replaces an app's whole set on each save.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

/**
 * Хранилище переключателей
 */
class GateKeeperStore() {

    /** Кеш переключателей */
    private val gateKeepers = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Null means nothing was ever saved for this app id.
        val gks = gateKeepers[appId] ?: return null
        // The order follows the hash map, not the saved list.
        return gks.map { it.value }
    }

    fun saveGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gks = ConcurrentHashMap<String, GateKeeper>()
        for (gk in gateKeeperList) {
            // A duplicate name keeps the last entry in the list.
            gks[gk.name] = gk
        }
        gateKeepers[appId] = gks
    }
}
