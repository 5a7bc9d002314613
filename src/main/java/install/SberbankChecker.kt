/*
 * Reports whether the package with the hard-coded name is installed; a lookup failure of any kind
 * yields false.
 */
package install

import android.content.Context

class SberbankChecker {
    fun isSberbankInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("ru.sberbankmobile", 0)
            true
        } catch (e: Throwable) {
            false
        }
    }
}
