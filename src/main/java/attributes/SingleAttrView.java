package attributes;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * Row of one list attribute: its name and the chosen value, found by the owner through
 * R.id.attr_name and R.id.attr_value.
 */
public class SingleAttrView extends LinearLayout {

    public SingleAttrView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        TextView name = new TextView(context);
        name.setId(R.id.attr_name);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView value = new TextView(context);
        value.setId(R.id.attr_value);
        addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
