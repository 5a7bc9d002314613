package ru.alneria.sdk.directory

/**
 * Фильтр «открыто сейчас». Не несёт данных, поэтому все экземпляры равны.
 */
class IsOpenNow {
    override fun equals(other: Any?): Boolean = other is IsOpenNow

    override fun hashCode(): Int = IsOpenNow::class.java.name.hashCode()

    override fun toString(): String = "IsOpenNow()"

    companion object
}
