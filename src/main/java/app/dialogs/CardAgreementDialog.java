/*
 * Asks the user to accept a card agreement before continuing. On creation, every control except
 * cancel starts disabled, and an agreement URL is fetched off the main thread from PaymentManager.
 * When a non-empty result arrives, the checkbox and prompt are enabled, and the link either opens
 * an http(s) address in an external viewer or starts AgreementActivity for other content. OK
 * passes the stored agreement id to the listener only while the box is checked. Load and link
 * failures go to the listener as onError with a string resource id. The fetch subscription is
 * disposed on dismiss.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.util.DisplayUtils;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import schedulers.IoScheduler;
import schedulers.MainThreadScheduler;
import io.reactivex.disposables.Disposable;
import ui.dialog.BaseDialogFragment;

public class CardAgreementDialog extends BaseDialogFragment
{
    public interface AgreementListener
    {
        void onCancel();

        void onAccept(String data);

        void onError(int errorResId);
    }

    private TextView promptView;
    private TextView linkView;
    private TextView okButton;
    private View cancelView;

    private String url;
    private Disposable subscription;
    private AppCompatCheckBox checkBox;

    private String agreementId;

    private AgreementListener listener;

    private void notifyError()
    {
        if (listener != null) listener.onError(R.string.activity_agreement_error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);

        // The no-title feature must be requested before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);

        setupListeners();

        // The load starts after setupListeners has disabled the controls that onUrlLoaded later
        // enables.
        loadAgreementUrl();

        return view;
    }

    private void bindViews(View view)
    {
        checkBox = view.findViewById(R.id.card_agreement_check);
        promptView = view.findViewById(R.id.card_agreement_prompt);
        linkView = view.findViewById(R.id.card_agreement_link);
        okButton = view.findViewById(R.id.card_agreement_ok);
        cancelView = view.findViewById(R.id.card_agreement_cancel);

        // This lets a long prompt text scroll inside its own TextView.
        promptView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Every checkbox change, including the programmatic toggle from onPromptClick, updates the OK
     * button's enabled state and colour.
     */
    private void onCheckChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateOkState(isChecked);
    }

    /**
     * The touch is always consumed. The link opens on ACTION_UP, not on a click. Before the URL
     * has loaded, each tap reports an error instead.
     */
    private boolean onLinkTouch(View view, MotionEvent event)
    {
        if (!TextUtils.isEmpty(url))
        {
            // Web links are underlined while pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The "http" prefix test also matches "https".
                if (url.startsWith("http"))
                {
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (url.startsWith("http"))
                {
                    linkView.setPaintFlags(linkView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                }
                openLink();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            notifyError();
        }

        return true;
    }

    /**
     * Nothing happens without a listener or an unchecked box. agreementId is whatever
     * setAgreementId stored, which is null if it was never called.
     */
    private void onOkClick(View view)
    {
        if (listener != null)
        {
            if (checkBox.isChecked())
            {
                if (getDialog() != null)
                {
                    listener.onAccept(agreementId);
                    getDialog().dismiss();
                }
            }
        }
    }

    private void onCancelClick(View view)
    {
        if (listener != null) listener.onCancel();

        if (getDialog() != null)
        {
            getDialog().dismiss();
        }
    }

    /**
     * Tapping the prompt toggles the checkbox, but only after a URL has loaded. Before that, the
     * prompt is also disabled.
     */
    private void onPromptClick(View view)
    {
        if (!TextUtils.isEmpty(url))
        {
            checkBox.setChecked(!checkBox.isChecked());

            updateOkState(checkBox.isChecked());
        }
    }

    private void loadAgreementUrl()
    {
        // The first card token serves as the agreement URL or text. The fetch runs on the IO
        // scheduler, and results come back on the main thread so the callbacks can touch views.
        subscription = PaymentManager.getInstance().fetchFirstCardToken()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onUrlLoaded, this::onLoadError);
    }

    private void onLoadError(Throwable error)
    {
        DebugLogger.getInstance().logException(error);
        notifyError();
    }

    private void onUrlLoaded(String url)
    {
        // A null or empty result leaves every control disabled and reports no error.
        if (!TextUtils.isEmpty(url))
        {
            // The field keeps a trimmed copy. The setLastCardId call below receives the untrimmed
            // argument instead.
            this.url = url.trim();

            // The OK state is restored from the box's current state rather than assumed unchecked.
            updateOkState(checkBox.isChecked());
            checkBox.setEnabled(true);
            promptView.setEnabled(true);

            // Agreement text that is not a web link is stored for the agreement screen
            if (!this.url.startsWith("http"))
            {
                PaymentManager.getInstance().setLastCardId(url);
            }

            setLinkColor(R.color.hyperlink_color);
        }
    }

    private void openLink()
    {
        if (!TextUtils.isEmpty(url))
        {
            // Web addresses go to an external viewer through ACTION_VIEW. Any other value opens
            // the in-app agreement screen.
            if (url.startsWith("http"))
            {
                try
                {
                    // The link is marked visited before launching. If the launch throws, for
                    // example because no app handles the URI, it is greyed out again and an error
                    // is reported.
                    setLinkColor(R.color.hyperlink_visited_color);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e)
                {
                    setLinkColor(R.color.disabled_marker_color);
                    notifyError();
                }
            } else
            {
                // When the fragment is detached, this branch does nothing and reports no error.
                if (getContext() != null)
                {
                    AgreementActivity.start(getContext());
                }
            }
        } else
        {
            notifyError();
        }
    }

    private void setLinkColor(int colorRes)
    {
        // The colour change is skipped when the fragment is detached.
        if (getContext() == null) return;
        linkView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    private void updateOkState(boolean isChecked)
    {
        // The enabled flag is set before the context check. A detached fragment still changes
        // whether OK is enabled but keeps the old text colour.
        if (isChecked)
        {
            okButton.setEnabled(true);

            if (getContext() == null) return;
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else
        {
            okButton.setEnabled(false);

            if (getContext() == null) return;
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    private void setupListeners()
    {
        checkBox.setOnCheckedChangeListener(this::onCheckChanged);
        checkBox.setEnabled(false);

        // The link initially shows the payment type text in the disabled colour until onUrlLoaded
        // recolours it.
        linkView.setText(PaymentManager.getInstance().getPaymentType());
        setLinkColor(R.color.disabled_marker_color);
        linkView.setOnTouchListener(this::onLinkTouch);

        updateOkState(false);
        okButton.setOnClickListener(this::onOkClick);
        okButton.setEnabled(false);

        cancelView.setOnClickListener(this::onCancelClick);

        promptView.setEnabled(false);
        promptView.setOnClickListener(this::onPromptClick);
    }

    public void setAgreementId(String agreementId)
    {
        this.agreementId = agreementId;
    }

    public void setListener(AgreementListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Disposing cancels a pending fetch so onUrlLoaded or onLoadError cannot run against a
        // dismissed dialog.
        if (subscription != null) subscription.dispose();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // The dialog is 90% of the screen width, e.g. 1080 px gives 972 px. The transparent
            // window background leaves the layout's own background as the visible shape.
            lp.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
