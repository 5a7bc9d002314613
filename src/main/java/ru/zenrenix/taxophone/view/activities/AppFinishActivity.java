/*
 * Implements a double-press-to-exit back button. The first press shows a hint and starts a
 * two-second timer, and a second press within that window closes every activity in the task.
 * onBackPressed, startExitTimer and the timer callback share backPressCount. onDestroy reads the
 * same counter to decide whether to run onExitCallback and end the process.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import app.rx.schedulers.DebugLogger;
import schedulers.IoScheduler;
import schedulers.MainThreadScheduler;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class AppFinishActivity extends BaseActivity {

    /**
     * Set by subclasses; it runs only when the activity is destroyed after a second back press,
     * and is cleared either way.
     */
    protected Runnable onExitCallback;

    private Disposable exitTimer;
    private int backPressCount;

    private void resetBackPressCount() throws Exception {
        backPressCount = 0;
    }

    private void showExitToast() {
        showLayoutMessageById(R.string.exit_toast_msg);
    }

    // Resets the back press counter after two seconds
    private void startExitTimer() {
        // Each press disposes the previous timer before starting a new one, and the reset runs on
        // the main thread.
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }
        exitTimer = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::resetBackPressCount, DebugLogger.getInstance()::logException);
    }

    @Override
    public void onBackPressed() {
        startExitTimer();

        backPressCount++;

        // A second press before the timer resets the counter closes the app
        if (backPressCount == 2) {
            Snackbar currentSnackbar = snackbar;
            if (currentSnackbar != null) {
                currentSnackbar.dismiss();
            }

            finishAffinity();
        } else if (backPressCount < 2) {
            showExitToast();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }

        if (backPressCount == 2) {
            if (onExitCallback != null) {
                onExitCallback.run();
            }
        }

        onExitCallback = null;

        super.onDestroy();

        // The process is ended only after super.onDestroy, so the base teardown runs first.
        if (backPressCount == 2) {
            Runtime.getRuntime().exit(0);
        }
    }
}
