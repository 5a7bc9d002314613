/*
 * A text view that counts down once a second from a duration set beforehand and stops when the
 * count would go below zero. The ticks come from an interval stream that each time decrements a
 * shared counter and show the result on the main thread.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

import app.rx.schedulers.DebugLogger;



import org.reactivestreams.Publisher;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class TimerTextView extends AppCompatTextView {

    /**
     * The counter the ticks decrement. Set it with setActualDuration before startTimer.
     */
    private long actualDuration;
    private Disposable timer;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Ticks once a second, each tick decrements the remaining duration and shows it
    public Disposable startTimer() {
        if (timer == null || timer.isDisposed()) {
            // A timer is created only when none is running; while one is running, a second call leaves it alone
            // and returns null.
            timer = Flowable.interval(0,1000, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .flatMap(aLong -> createCounterObservable(aLong))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            aLong -> setValue(aLong),
                            DebugLogger.getInstance()::logException);

            return timer;
        }

        return null;
    }

    /**
     * Example: a duration of 3 shows 2 at once, because the interval has no initial delay, then 1
     * and then 0. The next tick yields -1, which disposes the timer without changing the text.
     */
    private void setValue(long aLong) {
        if (aLong < 0) {
            stopTimer();
        } else {
            setText(String.valueOf(aLong));
        }
    }

    /**
     * Setting the field to null lets a later startTimer create a new timer.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    private Flowable<Long> createCounterObservable(long duration) {
        return Flowable.defer(() -> countdownStep());
    }

    private Publisher<Long> countdownStep() throws Exception {
        return Flowable.fromCallable(() -> getCounter());
    }

    /**
     * Pre-decrement, so the value returned is already one less than the stored value.
     */
    private long getCounter() {
        return --actualDuration;
    }
}
