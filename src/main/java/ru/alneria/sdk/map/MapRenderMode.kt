package ru.alneria.sdk.map

/**
 * Вью, в которую рисуется карта. Порядок совпадает со значениями атрибута dgis_renderMode.
 */
enum class MapRenderMode(val value: Int) {
    SURFACE(0),
    TEXTURE(1);

    companion object
}
