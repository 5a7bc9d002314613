/*
 * Inflates the text attribute layout and, like the number row, turns a tap on the name label into
 * focusing the text field and, 250 ms later, showing the keyboard through the inherited
 * showKeyboard.
 */
package app.attribute.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ui.widgets.OverScrollView;

public class TextAttributeView extends OverScrollView {
    public TextAttributeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_text, this, true);

        findViewById(R.id.attr_name).setOnClickListener(this::onNameClick);
    }

    private void onNameClick(View view) {
        EditText textView = findViewById(R.id.attr_text);
        textView.requestFocus();

        new Handler().postDelayed(() -> showKeyboard(textView), 250);
    }

    @Override
    protected void onReadyToShow() {

    }
}
