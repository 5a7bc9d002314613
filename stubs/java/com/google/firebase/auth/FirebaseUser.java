// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser
// (com.google.firebase:firebase-auth is not served by the registries here).
package com.google.firebase.auth;

/** A signed-in user; the stand-in FirebaseAuth never has one. */
public abstract class FirebaseUser {
}
