package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

/**
 * Executor that always posts the command to the UI thread, even when called on it.
 */
object UiThreadExecutor : Executor {

    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}
