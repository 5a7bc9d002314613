/*
 * Forwards any throwable, possibly null, to the shared debug logger's exception log when invoked
 * as a one-argument function.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import kotlin.jvm.functions.Function1
import app.rx.schedulers.DebugLogger

/**
 * Логгирует ошибку в отладочный журнал.
 */
internal object ThrowableLogger : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        DebugLogger.getInstance().logException(e)
    }
}
