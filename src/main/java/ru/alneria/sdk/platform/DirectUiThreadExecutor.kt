package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

/**
 * Executor that runs the command immediately when called on the UI thread and posts it to the
 * UI thread otherwise.
 */
object DirectUiThreadExecutor : Executor {

    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        // if we're already on the UI thread then execute the command immediately
        when {
            // Compares against the main looper's thread. From any other thread the command is
            // queued, and execute returns before it runs.
            handler.looper.thread != Thread.currentThread() -> handler.post(r)
            else -> r.run()
        }
    }
}
