package ru.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

public class FragmentsActivity extends KeyboardControlActivity {

    /**
     * Without back stack the commit allows state loss. With back stack it commits that way when
     * the state is already saved, then runs pending transactions at once.
     */
    protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit)
                .replace(containerId, fragment);
        if (!addToBackStack) {
            transaction.commitNowAllowingStateLoss();
        } else {
            transaction.addToBackStack(null);
            try {
                if (getSupportFragmentManager().isStateSaved()) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            } catch (IllegalStateException ex){
                transaction.commitAllowingStateLoss();
            }
            getSupportFragmentManager().executePendingTransactions();
        }
    }

}
