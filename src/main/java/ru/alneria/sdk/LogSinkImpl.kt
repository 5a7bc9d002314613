/*
 * Implements LogSink through a native write on the held handle, and closes the handle when
 * finalized.
 */
package ru.alneria.sdk

internal class LogSinkImpl internal constructor(
    handle: Long,
) : NativeObject(handle), LogSink {
    protected fun finalize() {
        close()
    }
    
    public override external fun write(message: LogMessage)
    
    public companion object
}
