/*
 * Reads and writes VtmGroupInfo in VtmGroupCache under a hash key.
 */
package group;

import data.cache.VtmGroupCache;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class GroupStorage {
    
    public static VtmGroupInfo getGroupInfo(String hash) {
        return VtmGroupCache.getInstance().getGroupInfo(hash);
    }
    
    public static void saveGroupInfo(VtmGroupInfo groupInfo, String hash) {
        // A null or empty hash is ignored, so nothing is stored without a key.
        if (hash != null && !hash.isEmpty()) {
            VtmGroupCache.getInstance().putGroupInfo(groupInfo, hash);
        }
    }
}
