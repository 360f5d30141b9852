/*
 * Part of the Firebase Auth stand-in: what a sign-in provider knows of a user.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getDisplayName();
}
