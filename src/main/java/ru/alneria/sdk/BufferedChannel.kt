package ru.alneria.sdk

/**
 * Interface representing a channel with an associated value.
 * Provides an additional [value] property.
 * @param T Type of the value that is associated with the channel.
 * @see BufferedChannelImpl
 */
public interface BufferedChannel<T> : Channel<T> {
    /**
     * Read-only variable, representing the last value produced by the channel.
     */
    public val value: T
}
