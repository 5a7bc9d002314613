/*
 * Passes every throwable it receives to the DebugLogger singleton for logging.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import app.rx.schedulers.DebugLogger

internal object ErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        DebugLogger.getInstance().logException(throwable)
    }
}
