/*
 * Hands each location result to a wrapped callback that clearDelegate can detach, so this wrapper
 * may stay registered while results stop reaching the old receiver.
 */
package location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class DelegatingLocationCallback extends LocationCallback {

    private LocationCallback delegate;

    public DelegatingLocationCallback(LocationCallback callback) {
        this.delegate = callback;
    }

    public void clearDelegate() {
        delegate = null;
    }

    public boolean hasNoDelegate() {
        return delegate == null;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Read into a local once, so a clear between the check and the call cannot lead to a call
        // on null.
        LocationCallback cb = delegate;
        if (cb != null) {
            cb.onLocationResult(locationResult);
        }
    }
}
