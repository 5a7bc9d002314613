/*
 * Checked I/O exception reporting that an order can't be cancelled now.
 */
package orders;

import java.io.IOException;

public class OrderCancelException extends IOException {

    @Override
    public String getMessage() {
        return "Can't cancel order in current state";
    }

}
