package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Interface representing data flow of values of type [T].
 * @see ChannelImpl
 */
public interface Channel<T> {
    /**
     * Connect to event channel
     *
     * ```
     * val connection = object : Channel<State> {
     *     override fun connect(executor: Executor, callback: (State) -> Unit): AutoCloseable {
     *         // connect to the channel and receive event
     *         executor.execute { callback(newState) }
     *         // return connection to disconnect channel
     *         return object : AutoCloseable {
     *             override fun close() {
     *                 // remove channel subscription
     *             }
     *         }
     *     }
     * }.connect { newState ->
     *     // handle new state here
     * }
     * ```
     *
     * @param callback The block to be executed when object is update and executor is necessary
     * @return Variable that provide control of the connection, closing the returned object will disconnect the listener
     */
    public fun connect(callback: (value: T) -> Unit): AutoCloseable = connect(defaultExecutor, callback)

    /**
     * Connect to event channel
     *
     * ```
     * val connection = object : Channel<State> {
     *     override fun connect(executor: Executor, callback: (State) -> Unit): AutoCloseable {
     *         // connect to the channel and receive event
     *         executor.execute { callback(newState) }
     *         // return connection to disconnect channel
     *         return object : AutoCloseable {
     *             override fun close() {
     *                 // remove channel subscription
     *             }
     *         }
     *     }
     * }.connect(AsyncTaskExecutor()) { newState ->
     *     // handle new state here
     * }
     * ```
     *
     * @param executor Executor to use to provide asynchronous/synchronous behaviour of sending values into the channel
     * @param callback The block to be executed when object is update and executor is necessary
     * @return Variable that provide control of the connection, closing the returned object will disconnect the listener
     */
    public fun connect(executor: Executor, callback: (value: T) -> Unit): AutoCloseable
}
