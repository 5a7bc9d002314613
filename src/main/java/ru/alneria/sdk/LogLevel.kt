/*
 * Orders log levels by an integer value from 0 (VERBOSE) to 5 (OFF).
 */
package ru.alneria.sdk

/**
 * Уровень логирования.
 */
public enum class LogLevel(
    public val `value`: Int
) {
    VERBOSE(0),
    
    INFO(1),
    
    WARNING(2),
    
    ERROR(3),
    
    FATAL(4),
    
    OFF(5);
    
    public companion object
}
