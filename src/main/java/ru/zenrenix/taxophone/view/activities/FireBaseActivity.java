/*
 * Signs the user in to Firebase anonymously when no user is signed in. Once sign-in completes, it
 * either sends or flushes the pending analytics events, depending on whether AuthManager already
 * holds an access token.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import app.analytics.Analytics;
import auth.AuthManager;
import app.rx.schedulers.DebugLogger;

public abstract class FireBaseActivity extends GooglePayBaseActivity {

    /**
     * Failures are only logged: an unsuccessful task logs its own exception, and a successful task
     * with no current user logs a constructed one. Pending events are left untouched in both
     * cases.
     */
    private static void onSignInComplete(FirebaseAuth firebaseAuth, AuthManager authManager, Task task) {
        if (task.isSuccessful()) {
            if (firebaseAuth.getCurrentUser() != null) {
                if (authManager.hasAccessToken()) {
                    Analytics.getInstance().sendPendingEvents();
                } else {
                    Analytics.getInstance().flushPendingEvents();
                }
            } else {
                Exception error = new Exception("Anonymous user authorization error");
                DebugLogger.getInstance().logException(error);
            }
        } else {
            DebugLogger.getInstance().logException(task.getException());
        }
    }


    protected void signInAnonymouslyIfNeeded() {
        AuthManager authManager = AuthManager.getInstance();
        FirebaseAuth firebaseAuth = authManager.getFirebaseAuth();

        if (firebaseAuth.getCurrentUser() == null) {
            // Not tied to this activity, so the listener still runs if the activity stops before
            // sign-in completes.
            firebaseAuth.signInAnonymously().addOnCompleteListener(task -> {
                onSignInComplete(firebaseAuth, authManager, task);
            });
        }
    }

}
