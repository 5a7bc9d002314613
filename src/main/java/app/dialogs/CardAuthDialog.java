/*
 * Dialog fragment that collects a code typed into a text field, passes it to a listener on OK, or
 * reports cancellation. Either button notifies the listener when one is set and then dismisses the
 * dialog. onResume sizes the window to 90% of screen width with a transparent background.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

import ui.dialog.BaseDialogFragment;

public class CardAuthDialog extends BaseDialogFragment {

	private TextView okButton;
	private TextView cancelButton;
	private EditText codeEdit;
	private CardAuthDialogListener listener;

	/**
	 * listener should be set before the dialog is shown; a null listener is skipped here.
	 */
	private void onOkClick(View view) {
		if (listener != null) {
			// The code is passed exactly as typed, with no trimming or checks, so an empty field
			// yields an empty string.
			listener.onCodeConfirmed(codeEdit.getText().toString());
		}
		// Dismissal runs whether or not a listener is set.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancel also skips a null listener.
	 */
	private void onCancelClick(View view) {
		if (listener != null) {
			listener.onCodeCancelled();
		}
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void setupClickListeners() {
		okButton.setOnClickListener(this::onOkClick);
		cancelButton.setOnClickListener(this::onCancelClick);
	}

	public void setListener(CardAuthDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context cntx = getContext();
		View rootView = LayoutInflater.from(cntx).inflate(R.layout.dialog_card_auth, container, true);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		codeEdit = rootView.findViewById(R.id.card_auth_code);
		okButton = rootView.findViewById(R.id.card_auth_ok);
		cancelButton = rootView.findViewById(R.id.card_auth_cancel);
		// The three views must be looked up first, because setupClickListeners reads okButton and
		// cancelButton.
		setupClickListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null && getDialog().getWindow() != null) {
			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			// The width is a pixel count truncated to int, e.g. 720 gives 648; the height wraps
			// the content.
			params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes(params);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public interface CardAuthDialogListener {
		void onCodeConfirmed(String code);

		void onCodeCancelled();
	}
}
