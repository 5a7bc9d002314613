/*
 * Shows the selected crew with a header taken from the crew type name, a car info view, a close
 * icon and a create order button. setSelectedCrew stores the crew and also hands it to
 * OrderManager; closing clears that crew again. Confirming resets the order UUID, blocks
 * OrderManager, locks the button in progress and tells the listener. The shown flag is set by the
 * show listener and cleared in onDismiss, which also stops the car info view's requests. onResume
 * makes the dialog non-cancelable, sizes it to 80% of screen width and calls onDialogResumed each
 * time the dialog resumes.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.analytics.Analytics;

import ui.dialog.BaseDialogFragment;

import app.crew5.AssignedCrew;

import app.crew.CrewManager;

import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import app.util.DisplayUtils;

public class SelectCrewDialog extends BaseDialogFragment {

    public interface SelectCrewListener {

        void onDialogResumed();

        void showMessage(@StringRes int messageRes);

        void onDialogDismissed();

        void onCrewConfirmed();

    }

    private FooterButtonView createOrderButton;

    private TextView crewInfoHeader;

    private CarInfoView carInfoView;

    private ImageView closeButton;

    @Nullable
    private SelectCrewListener listener;

    /**
     * Read when the view is built, so set it before showing; a later change does not rebind the
     * views.
     */
    @Nullable
    private AssignedCrew selectedCrew;

    /**
     * True between the dialog's show callback and onDismiss; isShown exposes it.
     */
    private boolean shown;

    private void onConfirmClicked(View view) {
        // Checked again here even though the handler is attached only when a crew is set.
        if (selectedCrew != null) {
            OrderManager.getInstance().resetOrderUuid();

            // Removing the click handler and showing progress keeps a second tap from confirming
            // twice; bindFooter restores both when it runs again.
            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);

            OrderManager.getInstance().setBlocked(true);

            if (listener != null) {
                listener.onCrewConfirmed();
            }

            Analytics.getInstance().logCustomEvent("on_main_crew_select_confirm", new Bundle());
        } else {
            if (listener != null) {
                // With no crew, the user gets a message and no order state is changed.
                listener.showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }

    private void bindViews(View content) {
        crewInfoHeader = content.findViewById(R.id.crew_info_header);
        closeButton = content.findViewById(R.id.close_dialog);

        createOrderButton = content.findViewById(R.id.create_order);
    }

    private void onShow(@NonNull DialogInterface dialog) {
        shown = true;
    }

    private void onCloseClicked(View v) {
        // Clears the crew that setSelectedCrew placed in OrderManager, before dismissing.
        OrderManager.getInstance().setCrewInfo(null);
        dismiss();

        Analytics.getInstance().logCustomEvent("on_main_crew_select_close", new Bundle());
    }

    private void setCloseListener() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void bindFooter() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // Without a crew the button is disabled and gets no click handler.
        createOrderButton.setEnabled(selectedCrew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);

        if (selectedCrew != null) {
            createOrderButton.setClickListener(this::onConfirmClicked);
        }
    }

    private void bindHeader() {
        if (selectedCrew != null) {
            Translatable crew = CrewManager.getInstance().getCrewTypeById(selectedCrew.getCrewGroupId());
            // The header keeps its layout text when the crew type or its name is missing.
            if (crew != null && crew.getName() != null) {
                crewInfoHeader.setText(crew.getName());
            }
        }
    }

    private void setupViews() {
        bindHeader();
        setCloseListener();
        bindFooter();
    }

    public boolean isShown() {
        return shown;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // With no dialog or window, as when the fragment is not shown as a dialog, no view is
        // returned.
        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        dialog.setOnShowListener(this::onShow);

        // A window feature must be requested before the window's content is set, and that happens
        // only after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // attachToRoot is false because the DialogFragment itself places the returned view into
        // the dialog.
        View content = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

        carInfoView = content.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        carInfoView.setSelectedCrew(selectedCrew);

        // bindViews must run before setupViews, which uses the fields it assigns.
        bindViews(content);
        setupViews();

        return content;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reset before the listener runs, so isShown is already false inside onDialogDismissed.
        shown = false;
        if (carInfoView != null) {
            carInfoView.disposeRequests();
        }

        if (listener != null) {
            listener.onDialogDismissed();
        }

        // super runs last, after the local cleanup and the listener call.
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (DisplayUtils.getScreenWidth() * 0.8);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                // Back presses and outside taps no longer dismiss the dialog.
                getDialog().setCancelable(false);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if (listener != null) {
            listener.onDialogResumed();
        }
    }

    public void setListener(@Nullable SelectCrewListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrew(@Nullable AssignedCrew crew) {
        this.selectedCrew = crew;
        // Also hands the crew to OrderManager at once, so order state changes even before the
        // dialog is shown.
        OrderManager.getInstance().setCrewInfo(crew);
    }

}
