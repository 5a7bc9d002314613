/*
 * Shows a non-cancelable alert telling the user that login was attempted too often, with a
 * countdown taken from AuthManager. While the dialog is resumed, a one-second RxJava timer
 * rebuilds the message so the remaining time stays current. When the countdown string reads
 * "00:00", the listener gets onExpired and the dialog dismisses itself. Pressing the close button
 * does the same thing, so the listener cannot tell a manual close from expiry.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import app.rx.schedulers.DebugLogger;
import app.util.DisplayUtils;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import io.reactivex.schedulers.Timed;
import io.reactivex.Flowable;
import schedulers.MainThreadScheduler;
import io.reactivex.disposables.Disposable;
import ui.dialog.BaseDialogFragment;

public class AuthTooFrequentDialog extends BaseDialogFragment
{
    public interface Listener
    {
        void onExpired();
    }

    private TextView messageView;
    private Disposable timerSubscription;
    private Listener listener;

    private String buildErrorMessage()
    {
        // The remaining time arrives already formatted. It is compared as text against "00:00" and
        // passed unchanged into the message.
        String lastLoginTimeToStr = AuthManager.getInstance().getLastLoginTime();
        // The countdown has run out: close the dialog
        if (lastLoginTimeToStr.equals("00:00"))
        {
            // Without a live dialog, nothing is notified or dismissed. Even after dismissing, the
            // method still builds and returns a message for the caller to set.
            Dialog dialog = getDialog();
            if (dialog != null)
            {
                if (listener != null) listener.onExpired();
                dialog.dismiss();
            }
        }

        // Registered users see the call-request wording and others see the SMS wording. Both
        // string resources take the time string as their only format argument.
        if (AuthManager.getInstance().isRegistered())
        {
            return getString(R.string.activity_auth_too_frequent_call_request_error, lastLoginTimeToStr);
        } else
        {
            return getString(R.string.activity_auth_too_frequent_sms_error, lastLoginTimeToStr);
        }
    }

    public Listener getListener()
    {
        return listener;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This reuses the order-aborted layout and only rewrites its title, message and button
        // text.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

        bindViews(view);

        return view;
    }

    private void bindViews(View view)
    {
        messageView = view.findViewById(R.id.order_aborted_msg);
        // The message is set once here because the first timer tick comes only after a full
        // second.
        messageView.setText(buildErrorMessage());

        TextView titleView = view.findViewById(R.id.order_aborted_title);
        titleView.setText(R.string.dialog_alert_title);

        TextView closeButton = view.findViewById(R.id.order_aborted_btn);
        closeButton.setText(R.string.app_error_dialog_btn);
        closeButton.setOnClickListener(this::onCancelClick);
    }

    private void onCancelClick(View view1)
    {
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // A manual close also reports onExpired.
            if (listener != null) listener.onExpired();
            dialog.dismiss();
        }
    }

    /**
     * The Timed value is not used. The view is null until bindViews runs, so any tick before that
     * does nothing.
     */
    private void onTimerTick(Timed timer) throws Exception
    {
        if (messageView != null)
        {
            messageView.setText(buildErrorMessage());
        }
    }

    private void startTimer()
    {
        // interval first emits after 1000 ms and then once a second. observeOn moves each tick to
        // the main thread so it can touch the TextView. Errors go to the debug logger and end the
        // stream.
        timerSubscription = Flowable.interval(1000, TimeUnit.MILLISECONDS).timeInterval()
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onTimerTick, DebugLogger.getInstance()::logException);
    }

    private void stopTimer()
    {
        // This makes stopping a no-op if the timer was never started or is already disposed, so
        // repeated pauses are harmless.
        if (timerSubscription != null && !timerSubscription.isDisposed())
        {
            timerSubscription.dispose();
        }
    }

    private void configureWindow()
    {
        Dialog dialog = getDialog();
        if (dialog == null) return;

        // Back presses and outside taps cannot close the dialog, so it ends only through the
        // button or the countdown.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window == null) return;

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams == null) return;

        // The dialog is 75% of the screen width, e.g. 1080 px gives 810 px. Its height follows the
        // content.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth() * 0.75);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onPause()
    {
        // The timer runs only while resumed. onResume creates a new subscription each time and
        // overwrites the field.
        stopTimer();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The window is configured here rather than in onCreateView. The dialog's window
        // attributes are applied on every resume.
        configureWindow();

        startTimer();
    }
}
