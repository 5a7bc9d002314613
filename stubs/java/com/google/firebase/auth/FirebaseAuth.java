// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth
// (com.google.firebase:firebase-auth is not served by the registries here). There is no sign-in
// service behind it: nobody is ever signed in, and an anonymous sign-in completes without a user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user: none, since nothing here can sign one in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Completes successfully with a result that holds the current user, that is none. */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.forResult(this::getCurrentUser);
    }
}
