/*
 * Exposes a volatile version string; isUnity is false for null and true only with the "Unity."
 * prefix.
 */
package unity

object UnityVersion {
    @Volatile
    private var version: String? = null

    @JvmStatic
    fun getVersion(): String? {
        return version
    }

    @JvmStatic
    fun isUnity(): Boolean {
        return version?.startsWith("Unity.") == true
    }
}
