package ru.alneria.sdk

/**
 * Both dimensions default to zero when not given.
 */
data class ScreenSize(

    /** Ширина экрана. */
    val width: Int = 0,

    /** Высота экрана. */
    val height: Int = 0)
{
    companion object {

    }
}
