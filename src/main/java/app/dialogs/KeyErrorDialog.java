/*
 * Shows a fixed key error message with one upper-cased confirm button, which notifies an optional
 * listener and then dismisses the dialog; onResume sizes the window to 90% of screen width with a
 * transparent background.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.dialog.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

import app.util.DisplayUtils;

public class KeyErrorDialog extends BaseDialogFragment {

    /**
     * The fully qualified class name in upper case, usable as a fragment tag.
     */
    public static final String TAG = KeyErrorDialog.class.getName().toUpperCase();

    public interface KeyErrorListener {

        void onConfirmed();

    }

    /**
     * Fixed at construction. The no-argument constructor, which the system uses to re-create a
     * fragment, leaves it null, so a confirm then only dismisses the dialog.
     */
    private final KeyErrorListener listener;

    public KeyErrorDialog() {
        this(null);
    }

    public KeyErrorDialog(KeyErrorListener listener) {
        this.listener = listener;
    }

    private void bindViews(View container) {
        TextView title = container.findViewById(R.id.order_aborted_title);
        title.setText(R.string.tm_key_error_dialog_title);

        TextView message = container.findViewById(R.id.order_aborted_msg);
        message.setText(R.string.tm_key_error_dialog_msg);

        TextView confirmBtn = container.findViewById(R.id.order_aborted_btn);
        // getText returns a CharSequence, so it is turned into a String before being upper-cased
        // with the default locale.
        confirmBtn.setText(getText(R.string.app_error_dialog_btn).toString().toUpperCase());
        confirmBtn.setOnClickListener(this::onButtonClicked);
    }

    private void onButtonClicked(View confirmView) {
        KeyErrorListener confirmListener = listener;
        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }

        // Called whether or not a listener exists.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted,
                container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(content);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

}
