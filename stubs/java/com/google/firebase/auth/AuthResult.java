// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult
// (com.google.firebase:firebase-auth is not served by the registries here).
package com.google.firebase.auth;

/** The outcome of a sign-in. */
public interface AuthResult {
    FirebaseUser getUser();
}
