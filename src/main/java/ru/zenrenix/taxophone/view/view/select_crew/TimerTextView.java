package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

import app.rx.schedulers.DebugLogger;

import u8.f_2;

import x8.b_2;

import app.observer.a_2;

public class TimerTextView extends AppCompatTextView {

    private long actualDuration;
    private b_2 timer;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Ticks once a second, each tick decrements the remaining duration and shows it
    public b_2 startTimer() {
        if (timer == null) {
            // The timer is created only once; while one is running, a second call leaves it alone
            // and returns null.
            timer = f_2.R(0,1000, TimeUnit.MILLISECONDS)
                    .c0()
                    .E(aLong -> createCounterObservable(aLong))
                    .X(w8.a_2.a())
                    .m0(
                            aLong -> setValue(aLong),
                            DebugLogger.getInstance()::logException);

            return timer;
        }

        return null;
    }

    /**
     * A negative value means the countdown has passed zero, so the timer stops instead of showing
     * it.
     */
    private void setValue(long aLong) {
        if (aLong < 0) {
            stopTimer();
        } else {
            setText(String.valueOf(aLong));
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.f();
            timer = null;
        }
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    private f_2<Long> createCounterObservable(long duration) {
        return f_2.p(() -> countdownStep());
    }

    private a_2 countdownStep() throws Exception {
        return f_2.O(() -> getCounter());
    }

    private long getCounter() {
        // Each tick lowers the stored duration by one before it is read, so a duration of 3 shows
        // 2, 1, 0 and then stops on -1.
        return --actualDuration;
    }
}
