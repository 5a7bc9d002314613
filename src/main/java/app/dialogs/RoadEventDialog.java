/*
 * Dialog for creating a road event: the user picks an event type from a horizontal list, may type
 * a comment, and confirms with OK. The pending choice lives in a selection object held by the
 * StateRepository singleton. Type clicks and every comment edit update that object. On OK the
 * location and type are validated, the location is written into the selection, and the event is
 * sent on an io thread with the result handled on the main thread. On dismiss the pending request
 * is disposed, the listener is told and the stored selection is cleared.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import app.repository.StateRepository;
import app.rx.schedulers.DebugLogger;
import app.util.DisplayUtils;

import order_map.GeoPosition;

import java.util.List;

import velvadex.RoadEventSelection;
import velvadex.RoadEventType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.RoadEventTypeAdapter;

import ui.dialog.BaseDialogFragment;

public class RoadEventDialog extends BaseDialogFragment {

	/**
	 * Set by the caller through setLocation; validation requires it to be non-null and to have
	 * coordinates.
	 */
	private GeoPosition eventHolder;
	private EditText commentInput;
	private Button okButton;
	private RoadEventDialogListener listener;
	private RecyclerView recyclerView;
	private RoadEventTypeAdapter adapter;
	private ImageView closeButton;
	/**
	 * Holds the send request so onDismiss can dispose it if the dialog closes before a result
	 * arrives.
	 */
	private io.reactivex.disposables.Disposable subscription;

	/**
	 * Reuses the stored selection when there is one, so the type and comment chosen earlier are
	 * kept; a new object is created only when none exists.
	 */
	private void saveEvent() {
		RoadEventSelection roadEventSelection = StateRepository.getInstance().getSelection();
		if (roadEventSelection == null) {
			roadEventSelection = new RoadEventSelection();
		}
		roadEventSelection.setLocation(eventHolder);
		StateRepository.getInstance().setSelection(roadEventSelection);
	}

	/**
	 * Location is checked before type, so with both missing only the coordinates error appears.
	 * Errors go through the listener, so without one the check fails silently.
	 */
	private boolean validateEvent() {
		if (eventHolder == null || !eventHolder.hasCoordinates()) {
			showError(R.string.road_event_creation_error_coords_not_selected);
			return false;
		}
		RoadEventSelection roadEventSelection = StateRepository.getInstance().getSelection();
		if (roadEventSelection == null || !roadEventSelection.isTypeSelected()) {
			showError(R.string.road_event_creation_error_type_not_selected);
			return false;
		}
		return true;
	}

	private void hideKeyboard(View view) {
		if (getContext() != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private void setupAdapter() {
		adapter = new RoadEventTypeAdapter();
		// The adapter gets the same repository list that onItemSelected indexes, so adapter
		// positions match positions in that list.
		adapter.setItems(StateRepository.getInstance().getItems());
		adapter.notifyDataSetChanged();
		adapter.setOnItemClickListener(this::onItemSelected);
	}

	private void setupCloseButton() {
		closeButton.setOnClickListener(this::onCloseClick);
	}

	private void setupCommentInput() {
		commentInput.setHint(R.string.finish_order_comment_hint);
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke and stores the trimmed text, so leading and trailing
				// spaces never reach the selection.
				RoadEventSelection roadEventSelection = StateRepository.getInstance().getSelection();
				if (roadEventSelection == null) {
					roadEventSelection = new RoadEventSelection();
				}
				roadEventSelection.setComment(s.toString().trim());
				StateRepository.getInstance().setSelection(roadEventSelection);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void setupRecycler() {
		final LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(lm);
		recyclerView.setAdapter(adapter);
	}

	private void setupOkButton() {
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(this::onOkClick);
	}

	private void setupViews(View view) {
		TextView title = view.findViewById(R.id.event_dialog_header);
		title.setText(R.string.road_event_creation_dialog_title);
		closeButton = view.findViewById(R.id.close_dialog);
		recyclerView = view.findViewById(R.id.recycler);
		commentInput = view.findViewById(R.id.comment);
		okButton = view.findViewById(R.id.ok_button);
		// setupAdapter must run before setupRecycler, because the recycler is handed the adapter
		// field that setupAdapter creates.
		setupCloseButton();
		setupAdapter();
		setupRecycler();
		setupOkButton();
		setupCommentInput();
	}

	private void onCloseClick(View view) {
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	private void onOkClick(View view) {
		// saveEvent runs before createEvent so the location is already in the stored selection
		// when the send starts.
		if (validateEvent()) {
			saveEvent();
			createEvent();
		}
	}

	/**
	 * A false result shows an error and leaves the dialog open for another try; true hides the
	 * keyboard, closes the dialog and logs an analytics event.
	 */
	private void onEventCreated(Boolean success) throws Exception {
		if (success) {
			hideKeyboard(commentInput);
			if (getDialog() != null) {
				getDialog().dismiss();
			}
			notifyEventCreated();
		} else {
			showError(R.string.dialog_about_unable_to_cancel_order_title);
		}
	}

	/**
	 * A failed send shows the same message as a false result and also logs the exception.
	 */
	private void onEventCreateError(Throwable e) throws Exception {
		showError(R.string.dialog_about_unable_to_cancel_order_title);
		DebugLogger.getInstance().logException(e);
	}

	private void notifyEventCreated() {
		Bundle bundle = new Bundle();
		// The event is logged with an empty bundle, so it carries no parameters.
		Analytics.getInstance().logCustomEvent("on_create_road_event", bundle);
	}

	private void createEvent() {
		subscription = StateRepository.getInstance().sendRoadEvent()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onEventCreated, this::onEventCreateError);
	}

	private void showError(int msg) {
		if (listener != null) {
			listener.showMessage(msg);
		}
	}

	/**
	 * Ignores positions outside the list and null entries; a valid click stores that type's id in
	 * the selection and redraws every row of the adapter.
	 */
	private void onItemSelected(int selectedPos) {
		List<RoadEventType> items = StateRepository.getInstance().getItems();
		if (items != null && !items.isEmpty()) {
			if (selectedPos >= 0 && selectedPos < items.size()) {
				RoadEventSelection roadEventSelection = StateRepository.getInstance().getSelection();
				if (items.get(selectedPos) != null) {
					if (roadEventSelection == null) {
						roadEventSelection = new RoadEventSelection();
					}
					roadEventSelection.setTypeId(items.get(selectedPos).getId());
					StateRepository.getInstance().setSelection(roadEventSelection);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context cntx = getContext();
		View rootView = LayoutInflater.from(cntx).inflate(R.layout.dialog_road_create_event_view, container, true);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Disposing first keeps onEventCreated from running after the dialog is gone.
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}
		if (listener != null) {
			listener.onDismissed();
		}
		// Clearing the shared selection means the next dialog starts with no stored type, comment
		// or location.
		StateRepository.getInstance().setSelection(null);
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null && getDialog().getWindow() != null) {
			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			// E.g. a screen width of 1080 gives a window 972 pixels wide.
			params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes(params);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public void setLocation(GeoPosition eventHolder) {
		this.eventHolder = eventHolder;
	}

	public void setListener(RoadEventDialogListener listener) {
		this.listener = listener;
	}

	public interface RoadEventDialogListener {
		void showMessage(int resId);

		void onDismissed();
	}
}
