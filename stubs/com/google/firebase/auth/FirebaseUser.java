/*
 * Part of the Firebase Auth stand-in: a signed-in account. Email accounts have no display name,
 * so the app shows their email.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.emptyList();
    }
}
