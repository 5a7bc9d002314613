/*
 * Builds a numeric attribute row. It inflates the layout, gives the minus and plus views
 * backgrounds made from a drawable and two color resources, and lets a tap on the name label focus
 * the number field and open the keyboard. Callers set the label through setAttrName and reach the
 * value field through getEditText.
 */
package app.attribute.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ui.widgets.OverScrollView;

public class NumberAttributeView extends OverScrollView {
    public NumberAttributeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_number, this, true);

        findViewById(R.id.value_minus).setBackground(BitmapUtils.createStateListFromResources(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(BitmapUtils.createStateListFromResources(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.attr_name).setOnClickListener(this::onNameClick);
    }

    /**
     * Focus is requested first, and the keyboard is shown 250 ms later on a Handler bound to the
     * calling thread's looper, so the field already holds focus when showKeyboard runs.
     */
    private void onNameClick(View view) {
        EditText textView = findViewById(R.id.number_value);
        textView.requestFocus();

        new Handler().postDelayed(() -> showKeyboard(textView), 250);
    }

    /**
     * The label set here is also the tap target that focuses the number field.
     */
    public void setAttrName(String name) {
        ((TextView) findViewById(R.id.attr_name)).setText(name);
    }

    /**
     * Looks the field up by id on each call instead of keeping a reference, returning the
     * number_value view from the inflated layout.
     */
    public EditText getEditText() {
        return findViewById(R.id.number_value);
    }

    @Override
    public void onReadyToShow() {

    }
}
