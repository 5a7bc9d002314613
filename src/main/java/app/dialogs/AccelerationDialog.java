/*
 * Dialog fragment that shows a message chosen by an acceleration status and reports the user's
 * choice to a listener. The status comes in through the constructor and is also stored in the
 * arguments bundle, so onCreateView can restore it when the fragment is rebuilt through the empty
 * constructor. onCreateView inflates the layout, binds the four text views, then fills texts and
 * click handlers from the status. onResume sizes the window to 90% of screen width with a
 * transparent background.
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
import android.widget.TextView;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

import ui.dialog.BaseDialogFragment;

public class AccelerationDialog extends BaseDialogFragment {

	private TextView titleView;
	private TextView messageView;
	private TextView negativeButton;
	private TextView positiveButton;
	private AccelerationDialogListener listener;
	/**
	 * Key under which the status is saved in the arguments bundle and read back in onCreateView.
	 */
	private static final String ARG_STATUS = "acceleration_status";
	private AccelerationStatus status;

	/**
	 * Used by the system when it re-creates the dialog; the status comes back from the arguments.
	 */
	public AccelerationDialog() {
	}

	public AccelerationDialog(AccelerationStatus status) {
		this.status = status;
		Bundle args = new Bundle();
		args.putSerializable(ARG_STATUS, status);
		setArguments(args);
	}

	/**
	 * ACCELERATION_UNKNOWN or a null status falls through both checks and yields an empty message.
	 */
	private String getStatusMessage() {
		if (status == AccelerationStatus.ACCELERATION_USED) {
			return getString(R.string.acceleration_dialog_used_msg);
		} else if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
			return getString(R.string.acceleration_dialog_not_used_msg);
		}
		return "";
	}

	private void bindViews(View view) {
		titleView = view.findViewById(R.id.order_aborted_title);
		messageView = view.findViewById(R.id.order_aborted_msg);
		negativeButton = view.findViewById(R.id.order_negative_btn);
		positiveButton = view.findViewById(R.id.order_positive_btn);
	}

	/**
	 * With no listener set, the click does nothing and the dialog stays open, since dismiss sits
	 * inside the null check.
	 */
	private void onPrimaryClick(View view) {
		if (listener != null) {
			listener.onPrimaryAction();
			dismiss();
		}
	}

	private void onSecondaryClick(View view) {
		if (listener != null) {
			listener.onSecondaryAction();
			dismiss();
		}
	}

	private void setupTexts() {
		titleView.setText(R.string.dialog_alert_title);
		messageView.setText(getStatusMessage());
		// For ACCELERATION_UNKNOWN neither branch runs, so both buttons keep whatever text the
		// layout gives them.
		if (status == AccelerationStatus.ACCELERATION_USED) {
			negativeButton.setText(R.string.acceleration_dialog_used_positive);
			positiveButton.setText(R.string.acceleration_dialog_used_negative);
		} else if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
			negativeButton.setText(R.string.acceleration_dialog_used_positive);
			positiveButton.setText(R.string.acceleration_dialog_not_used_positive);
		}
		// The negative button is wired to the primary action and the positive button to the
		// secondary action.
		negativeButton.setOnClickListener(this::onPrimaryClick);
		positiveButton.setOnClickListener(this::onSecondaryClick);
	}

	public void setListener(AccelerationDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context cntx = getContext();
		// Reads the arguments only while the field is still null, which is the case after the
		// empty constructor was used.
		if (status == null && getArguments() != null) {
			status = (AccelerationStatus) getArguments().getSerializable(ARG_STATUS);
		}
		View rootView = LayoutInflater.from(cntx).inflate(R.layout.dialog_acceleration, container, true);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// bindViews must run before setupTexts, because setupTexts writes to the four view fields
		// that bindViews fills.
		bindViews(rootView);
		setupTexts();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null && getDialog().getWindow() != null) {
			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			// E.g. a screen width of 1080 gives (int)(1080 * 0.9) = 972 for the window width; the
			// height follows the content.
			params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes(params);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public interface AccelerationDialogListener {
		void onPrimaryAction();

		void onSecondaryAction();
	}

	public enum AccelerationStatus {
		ACCELERATION_USED,
		ACCELERATION_NOT_USED,
		ACCELERATION_UNKNOWN
	}
}
