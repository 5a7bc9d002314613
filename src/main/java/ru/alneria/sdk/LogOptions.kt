/*
 * Sets separate thresholds for system and custom logging, both WARNING by default, with no custom
 * sink.
 */
package ru.alneria.sdk

/**
 * Настройки логирования.
 */
public data class LogOptions(
    public val systemLevel: LogLevel = LogLevel.WARNING,
    public val customLevel: LogLevel = LogLevel.WARNING,
    public val customSink: LogSink? = null,
) {
    public companion object
}
