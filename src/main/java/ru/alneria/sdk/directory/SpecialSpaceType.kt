package ru.alneria.sdk.directory

/**
 * Тип специальной зоны: основное здание, линия, специальная зона или территория.
 */
enum class SpecialSpaceType(val value: Int) {
    MAIN_BUILDING(0),
    LINE(1),
    SPECIAL_ZONE(2),
    TERRITORY(3);

    companion object
}
