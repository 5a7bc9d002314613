package ui.dialog;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.x_2;

import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;

import app.rx.schedulers.DebugLogger;

/**
 * Base dialog fragment with helpers that show, dismiss and remove dialogs by fragment tag.
 */
public class BaseDialogFragment extends d_2 {
    public static void dismissByTag(m_2 fragmentManager, String tag) {
        Fragment fragment;
        // Does nothing when the manager or tag is missing, or when the tag resolves to something
        // that is not a d_2 dialog.
        if (fragmentManager == null || TextUtils.isEmpty(tag) || (fragment = fragmentManager.j0(tag)) == null || !(fragment instanceof d_2)) {
            return;
        }
        ((d_2) fragment).dismiss();
    }

    protected void removeFragment(String tag) {
        if (getActivity() == null || tag == null) {
            return;
        }
        m_2 supportFragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.j0(tag);
        if (fragment != null) {
            // Removes the fragment in a new transaction. Nothing happens if the tag is no longer
            // registered.
            supportFragmentManager.m().p(fragment).i();
        }
    }

    /**
     * An empty or null tag means nothing is shown. IllegalStateException from the transaction is
     * only logged, so a failed show is silent to the caller.
     */
    public void showWithTransaction(m_2 fragmentManager, String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        try {
            x_2 transaction = fragmentManager.m();
            transaction.e(this, tag);
            // Adds the transaction to the back stack with no name.
            transaction.g(null);
            transaction.i();
        } catch (IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    /**
     * Shows the dialog right away only when the activity is resumed and the manager's two state
     * checks are false. Otherwise the dialog is queued on the activity. With a null activity
     * nothing happens at all.
     */
    public void showSafely(m_2 fragmentManager, String tag, DialogsActivity dialogsActivity) {
        if (dialogsActivity != null) {
            if (dialogsActivity.isResumed() && !fragmentManager.G0() && !fragmentManager.M0()) {
                super.show(fragmentManager, tag);
            } else {
                dialogsActivity.enqueueDialog(this);
            }
        }
    }
}
