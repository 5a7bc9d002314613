package ru.alneria.sdk.map

/** Режим отображения направления "моей позиции".  */
enum class MyLocationDirectionBehaviour(val value: Int) {
    /** Не отображается.  */
    NONE(0),

    /** Поворот по данным навигационной подсистемы.  */
    FOLLOW_SATELLITE_HEADING(1),

    /** Поворот по данным компаса.  */
    FOLLOW_MAGNETIC_HEADING(2);

    companion object
}
