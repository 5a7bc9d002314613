/*
 * Carries one log record: its level, text, source file and line number.
 */
package ru.alneria.sdk

/**
 * Сообщение лога.
 */
public data class LogMessage(
    public val `level`: LogLevel,
    public val `text`: String,
    public val `file`: String,
    public val `line`: Int,
) {
    public companion object
}
