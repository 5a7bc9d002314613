package mainscreen;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Text of the dialog that asks whether to switch from the current city to another.
 */
public class CityChangeMessage {
    private CityChangeMessage() {
    }

    public static String build(String currentCity, String newCity) {
        return TaxophoneApplication.instance().getString(R.string.change_city_message, currentCity, newCity);
    }
}
