package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Настройки для создания метки.
 *
 * @property position Начальное местоположение метки.
 * @property icon Значок этой метки.
 * @property iconMapDirection Направление иконки относительно карты.
 * @property anchor Точка привязки иконки.
 * @property text Текст метки.
 * @property textStyle Стиль текста.
 * @property iconOpacity Прозрачность иконки.
 * @property visible Если значение `true`, метка будет отображаться на карте.
 * @property draggable Когда значение `true`, метку можно перетаскивать на карте.
 * @property iconWidth Ширина значка.
 */
data class MarkerOptions(
    val position: GeoPointWithElevation,
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1f),
    val visible: Boolean = true,
    val draggable: Boolean = false,
    val iconWidth: LogicalPixel = LogicalPixel(0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    /**
     * If `true` object will be animated on appearance.
     */
    val animatedAppearance: Boolean = true,

    /**
     * Id of the level where the [Marker] will be displayed.
     */
    val levelId: LevelId? = null
) {
    /**
     * Empty companion, so extension functions can be declared on MarkerOptions.Companion.
     */
    companion object {}
}
