/*
 * Confirmation dialog for deleting a card that reuses the order-cost layout with its title,
 * message and two buttons. The caller sets a card position and a listener before showing it. Yes
 * reports that position to the listener, and both answers dismiss the dialog and then remove the
 * fragment by a fixed tag string.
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

public class CardDeleteDialog extends BaseDialogFragment {

    private CardDeleteDialogListener listener;
    /**
     * Defaults to 0 if setCardPosition is never called, so the listener would then receive 0.
     */
    private int cardPosition;

    private void setupViews(View view) {
        TextView title = view.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_confirmation_title);
        TextView message = view.findViewById(R.id.order_aborted_msg);
        message.setText(R.string.dialog_arrival_address_delete_msg);
        // The view with the negative-button id becomes Yes, and the view with the positive-button
        // id becomes No.
        TextView yesButton = view.findViewById(R.id.order_negative_btn);
        yesButton.setText(R.string.app_yes);
        yesButton.setOnClickListener(this::onYesClick);
        TextView noButton = view.findViewById(R.id.order_positive_btn);
        noButton.setText(R.string.app_no);
        noButton.setOnClickListener(this::onNoClick);
    }

    private void onYesClick(View view) {
        if (listener != null) {
            // The stored position reaches the listener as its cardId argument.
            listener.onDeleteConfirmed(cardPosition);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // The same tag string appears in both handlers, so a change to it has to be made in both
        // places.
        removeFragment("CARD_DELETE_DIALOG_TAG");
    }

    /**
     * No notifies nobody; it only closes the dialog and removes the fragment.
     */
    private void onNoClick(View view) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment("CARD_DELETE_DIALOG_TAG");
    }

    public void setCardPosition(int cardPosition) {
        this.cardPosition = cardPosition;
    }

    public void setListener(CardDeleteDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context cntx = getContext();
        View rootView = LayoutInflater.from(cntx).inflate(R.layout.dialog_order_cost, container, true);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // E.g. a 720-pixel-wide screen gives a window (int)(720 * 0.9) = 648 pixels wide.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface CardDeleteDialogListener {
        void onDeleteConfirmed(int cardId);
    }
}
