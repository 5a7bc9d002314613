package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import app.order3.Order2;
import ui.widgets.OverScrollView;

/**
 * Editor of the flight number of an order copy; the owner reads the new number on done.
 */
public class FlightNumberView extends OverScrollView {

    private final EditText numberEdit;
    private Order2 updatedOrder;

    public FlightNumberView(Context context) {
        this(context, null);
    }

    public FlightNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberEdit = new EditText(context);
        numberEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        numberEdit.setSingleLine(true);
        addView(numberEdit);
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /** The edit starts from the number the order copy holds. */
    @Override
    public void onReadyToShow() {
        numberEdit.setText(updatedOrder != null ? updatedOrder.getFlightNumber() : null);
        numberEdit.setSelection(numberEdit.getText().length());
    }

    public String getNewFlightNumber() {
        return numberEdit.getText().toString().trim();
    }
}
