package ru.alneria.sdk

/**
 * Mutable [Channel]
 *
 */
public interface MutableChannel<T : Any> : Channel<T> {
    /**
     * Отправляет значение в канал
     */
    public fun send(`value`: T)
}
