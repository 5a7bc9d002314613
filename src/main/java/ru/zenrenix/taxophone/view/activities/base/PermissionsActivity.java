package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

/**
 * Activity that asks for runtime permissions and shows short messages at the bottom of its layout.
 */
public class PermissionsActivity extends MenuActivity {
    protected Snackbar snackbar;
    private RxPermissions rxPermissions;

    protected Observable<Permission> requestPermissions(String... permissions) {
        if (rxPermissions == null) rxPermissions = new RxPermissions(this);
        return rxPermissions.requestEach(permissions);
    }

    /**
     * Emits once whether reading contacts is allowed, asking the user when it is not yet decided.
     */
    public Observable<Boolean> observeContactsPermission() {
        return requestPermissions(Manifest.permission.READ_CONTACTS).map(permission -> permission.granted);
    }

    public void showLayoutMessageById(int messageRes) {
        showLayoutMessage(getString(messageRes));
    }

    /**
     * Replaces a message still on screen.
     */
    public void showLayoutMessage(String message) {
        if (snackbar != null) snackbar.dismiss();
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Shows the message over the given view (the whole layout when it is null); a long message
     * stays for the long duration. Replaces a message still on screen.
     */
    public void showViewMessageById(View view, int messageRes, boolean longDuration) {
        if (snackbar != null) snackbar.dismiss();
        View anchor = view != null ? view : findViewById(android.R.id.content);
        snackbar = Snackbar.make(anchor, messageRes, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
}
