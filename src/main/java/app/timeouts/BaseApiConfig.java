/*
 * Gives subclasses a connection timeout read from an integer application resource on every call.
 */
package app.timeouts;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class BaseApiConfig {

    protected int getConnectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }

}
