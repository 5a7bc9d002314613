/*
 * Base DialogFragment with tag-based helpers: dismissing or removing a fragment by tag, adding
 * this dialog in a back-stack transaction, and showing it only when a DialogsActivity can take it,
 * queuing it there otherwise.
 */
package ui.dialog;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;

import app.rx.schedulers.DebugLogger;

public class BaseDialogFragment extends DialogFragment {
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        Fragment fragment;
        // No-op when the manager is null, the tag is null or empty, no fragment has the tag, or
        // that fragment is not a DialogFragment.
        if (fragmentManager == null || TextUtils.isEmpty(tag) || (fragment = fragmentManager.findFragmentByTag(tag)) == null || !(fragment instanceof DialogFragment)) {
            return;
        }
        ((DialogFragment) fragment).dismiss();
    }

    protected void removeFragment(String tag) {
        if (getActivity() == null || tag == null) {
            return;
        }
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    public void showWithTransaction(FragmentManager fragmentManager, String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            // A back press pops the dialog through this back stack entry.
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    public void showSafely(FragmentManager fragmentManager, String tag, DialogsActivity dialogsActivity) {
        // A null activity does nothing. Otherwise the dialog is shown now only when the screen is
        // resumed and the manager is neither destroyed nor state-saved, and is queued on the
        // activity in every other case.
        if (dialogsActivity != null) {
            if (dialogsActivity.isScreenResumed() && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
                super.show(fragmentManager, tag);
            } else {
                dialogsActivity.enqueueDialog(this);
            }
        }
    }
}
