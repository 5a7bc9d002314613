package ru.alneria.sdk

/**
 * Менеджер локалей.
 *
 * Может использоваться для задания локали вручную.
 *
 */
public class LocaleManager internal constructor(
    handle: Long,
) : NativeObject(handle) {
    /**
     * This releases the native handle if the caller never closes the object explicitly.
     */
    protected fun finalize() {
        close()
    }
    
    /**
     * Список локалей в порядке предпочтения. Первая локаль в списке является высшим приоритетом.
     */
    public val locales: List<String>
        get() = _locales()
    /**
     * Each read crosses into native code and returns a fresh list, so cache the result if you need
     * it more than once.
     */
    private external fun _locales(): List<String>
    
    /**
     * Канал для получения списка локалей в порядке предпочтения.
     */
    public val localesChannel: StatefulChannel<List<String>>
        get() = _localesChannel()
    /**
     * The channel holds the current list and pushes updates after overrideLocales or system
     * changes.
     */
    private external fun _localesChannel(): StatefulChannel<List<String>>
    
    /**
     * Список локалей системы в порядке предпочтения. Первая локаль в списке является высшим
     * приоритетом.
     */
    public val systemLocales: List<String>
        get() = _systemLocales()
    /**
     * These are the device locales, which ignore any override set through overrideLocales.
     */
    private external fun _systemLocales(): List<String>
    
    /**
     * Канал для получения системного списка локалей в порядке предпочтения.
     */
    public val systemLocalesChannel: StatefulChannel<List<String>>
        get() = _systemLocalesChannel()
    /**
     * This tracks the system list separately from the effective list in localesChannel.
     */
    private external fun _systemLocalesChannel(): StatefulChannel<List<String>>
    
    /**
     * Задание списка локалей в порядке предпочтения. Первая локаль в списке является высшим
     * приоритетом.
     */
    public external fun overrideLocales(locales: List<String>)
    
    public companion object
}
