/*
 * Logs each throwable through the DebugLogger given at construction instead of the singleton.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import app.rx.schedulers.DebugLogger

internal class ExceptionLoggingFunction(private val logger: DebugLogger) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        logger.logException(throwable)
    }
}
