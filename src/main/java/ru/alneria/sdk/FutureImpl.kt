/*
 * Connects a natively running operation to Kotlin callers: native code reports a result or error
 * through setValue, setNativeException or setError, and callers register callbacks through
 * onComplete. Every state change runs under the instance lock. Status leaves RUNNING once, to
 * READY or ERROR, and close can set CANCELED from any status. The native handle is disposed when
 * status first leaves RUNNING. Each callback runs on its own executor and rechecks status under
 * the lock, so a close after scheduling stops the callback.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class FutureImpl<T>(private val nativePtr: Long) : Future<T> {
    companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }
    private enum class Status {
        RUNNING,
        READY,
        ERROR,
        CANCELED
    }

    private val listeners = mutableListOf<FutureListener<T>>()

    private var status: Status = Status.RUNNING
    private var error: Exception? = null

    private fun disposeNative() {
        dispose(nativePtr)
    }

    /**
     * Wraps a native error message in a NativeException and then follows the same path as
     * setError.
     */
    @SuppressWarnings("unused")
    @Synchronized
    private fun setNativeException(msg: String) {
        setError(NativeException(msg))
    }

    @Synchronized
    override fun close() {
        // setValue and setError already dispose the handle when they leave RUNNING, so close
        // disposes it only when no result has arrived.
        if (status == Status.RUNNING) {
            disposeNative()
        }
        status = Status.CANCELED
        _value = null
        error = null
    }
    @Synchronized
    override fun onComplete(executor: Executor,
                            resultCallback: (result: T) -> Unit,
                            errorCallback: (exception: Exception) -> Unit) {
        when (status) {
            Status.READY -> {
                executor.execute {
                    // The task runs later, possibly on another thread, so it takes the lock again
                    // and rechecks status; a close in the meantime stops the callback.
                    synchronized(this) {
                        if (status != Status.CANCELED) {
                            resultCallback(_value as T)
                        }
                    }
                }
            }
            Status.ERROR -> {
                executor.execute {
                    synchronized(this) {
                        if (status != Status.CANCELED) {
                            errorCallback(error!!)
                        }
                    }
                }
            }
            // Queued listeners are called later by setValue or setError. A registration made after
            // close is dropped, so its callbacks never run.
            Status.RUNNING -> listeners.add(FutureListener(executor, resultCallback, errorCallback))
            Status.CANCELED -> Unit
        }
    }

    private var _value: T? = null

    @Synchronized
    fun setError(error: Exception) {
        if (this.status == Status.CANCELED) {
            return
        }

        assert(this.status == Status.RUNNING)
        disposeNative()
        this.error = error
        this.status = Status.ERROR
        for (listener in listeners) {
            listener.executor.execute {
                synchronized(this) {
                    if (this.status != Status.CANCELED) {
                        listener.errorCallback(this.error!!)
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Synchronized
    fun setValue(value: T?) {
        // A result that arrives after close is ignored, and its handle was already disposed by
        // close.
        if (this.status == Status.CANCELED) {
            return
        }

        assert(status == Status.RUNNING)
        disposeNative()
        this._value = value
        this.status = Status.READY
        for (listener in listeners) {
            listener.executor.execute {
                synchronized(this) {
                    if (status != Status.CANCELED) {
                        listener.resultCallback(this._value as T)
                    }
                }
            }
        }
    }
}
