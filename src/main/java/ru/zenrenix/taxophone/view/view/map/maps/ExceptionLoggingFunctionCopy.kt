/*
 * Forwards each throwable to the logException method of the DebugLogger passed in at construction.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import app.rx.schedulers.DebugLogger

internal class ExceptionLoggingFunctionCopy(private val logger: DebugLogger) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        logger.logException(throwable)
    }
}
