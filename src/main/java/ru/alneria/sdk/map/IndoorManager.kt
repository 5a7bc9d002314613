package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Класс, позволяющий получать активное здание с индор-планами.
 */
class IndoorManager(handle: Long) : NativeObject(handle) {
    private external fun _focusedBuilding(): IndoorBuilding?

    private external fun _focusedBuildingChannel(): StatefulChannel<IndoorBuilding?>

    /**
     * Releases the native handle when collected, if it was not closed earlier.
     */
    fun finalize() {
        close()
    }

    /**
     * Получить активное здание.
     *
     * @return [IndoorBuilding] - активное здание или null, если нет активных индор-планов.
     */
    val focusedBuilding: IndoorBuilding?
        get() = _focusedBuilding()

    /**
     * Следить за активным зданием.
     */
    val focusedBuildingChannel: StatefulChannel<IndoorBuilding?>
        get() = _focusedBuildingChannel()

    companion object
}
