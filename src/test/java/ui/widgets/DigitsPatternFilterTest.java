/*
 * Checks on a real EditText under Robolectric that DigitsPatternFilter keeps a space-grouped
 * amount with a comma and drops appended letters.
 */
package ui.widgets;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigitsPatternFilterTest {

    @Test
    public void amountFieldTakesDigitsAndSeparatorsButNotLetters() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new DigitsPatternFilter()});

        field.setText("1 250,50");
        // append goes through the field's filters just as setText does.
        field.append("abc");

        assertEquals("1 250,50", field.getText().toString());
    }
}
