package ru.alneria.sdk

/**
 * Custom log receiver, set in [LogOptions.customSink].
 */
interface LogSink {
    fun write(message: LogMessage)
}
