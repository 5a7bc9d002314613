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

/**
 * Создаёт канал, в который значения отправляются через [MutableChannel.send].
 */
public fun <T : Any> MutableChannel(): MutableChannel<T> = MutableChannelImpl()
