package ru.alneria.sdk

import android.util.Log
import ru.alneria.sdk.LoggerKt.toAndroid
import ru.alneria.sdk.LoggerKt.toChar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Логгер.
 *
 * Перед использованием нужно проинициализировать его через [Logger.init].
 */
public object Logger {
    private const val TAG: String = "dgis"
    
    /**
     * The pattern is fixed to Locale.US and UTC, so timestamps stay the same whatever the device
     * settings are.
     */
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    
    /**
     * This must be set through init before the first write, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var options: LogOptions
    
    private fun write(level: LogLevel, message: String) {
        // A message passes a threshold when its value is at least that threshold. For example,
        // WARNING (2) passes a WARNING threshold but INFO (1) does not.
        val writeToAndroid: Boolean = level.value >= options.systemLevel.value
        val writeToCustomSink: Boolean = level.value >= options.customLevel.value
        // Return early here to avoid formatting the date and message when no sink wants them.
        if (!writeToAndroid && !writeToCustomSink) return
        
        val now: Date = Calendar.getInstance().time
        val timeMessage: String = "${synchronized(dateFormatter) { dateFormatter.format(now) }} UTC: $message"
        
        // The level character is prefixed, for example "E 2024-01-01 00:00:00 UTC: text".
        val fullMessage: String = "${toChar(level)} $timeMessage"
        if (writeToAndroid) Log.println(toAndroid(level), TAG, fullMessage)
        // customSink can be null only when customLevel is OFF, which init enforces, so the safe
        // call is a fallback.
        if (writeToCustomSink) options.customSink?.write(
            LogMessage(
                level = level,
                text = fullMessage,
                file = "Unknown",
                line = 0,
            ),
        )
    }
    
    /**
     * Записать ошибку в лог с меткой [LogLevel.ERROR].
     *
     * @param message текст для записи в лог
     */
    public fun e(message: String) {
        write(LogLevel.ERROR, message)
    }
    
    /**
     * Записать ошибку в лог с меткой [LogLevel.ERROR].
     *
     * @param message текст для записи в лог
     * @param e ошибка
     */
    public fun e(message: String, e: Throwable) {
        write(LogLevel.ERROR, "$message: $e")
    }
    
    /**
     * Записать информацию в лог с меткой [LogLevel.INFO].
     *
     * @param message текст для записи в лог
     */
    public fun i(message: String) {
        write(LogLevel.INFO, message)
    }
    
    /**
     * Инициализировать логгер.
     *
     * Если в [LogOptions] не будет передан customSink, customLevel будет заменен на
     * [LogLevel.OFF].
     */
    public fun init(options: LogOptions) {
        // Without a sink, customLevel is forced to OFF so that no message passes the custom
        // threshold.
        this.options = when (options.customSink == null) {
            true -> options.copy(customLevel = LogLevel.OFF)
            false -> options
        }
    }
    
    /**
     * Записать информацию в лог с меткой [LogLevel.VERBOSE].
     *
     * @param message текст для записи в лог
     */
    public fun v(message: String) {
        write(LogLevel.VERBOSE, message)
    }
    
    /**
     * Записать предупреждение в лог с меткой [LogLevel.WARNING].
     *
     * @param message текст для записи в лог
     */
    public fun w(message: String) {
        write(LogLevel.WARNING, message)
    }
    
    /**
     * Записать предупреждение в лог с меткой [LogLevel.WARNING].
     *
     * @param message текст для записи в лог
     * @param e ошибка вызвавшая предупреждение
     */
    public fun w(message: String, e: Throwable) {
        write(LogLevel.WARNING, "$message: $e")
    }
}
