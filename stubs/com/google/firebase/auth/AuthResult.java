/*
 * Part of the Firebase Auth stand-in: the result of a sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
