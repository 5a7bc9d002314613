package ru.alneria.sdk.map

/**
 * Состояние загрузки данных карты.
 */
enum class MapDataLoadingState(val value: Int) {
    LOADING(0),
    LOADED(1);

    companion object
}
