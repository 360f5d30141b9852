/*
 * Part of the Firebase Auth stand-in: a signed-in account. Email accounts have no display name,
 * so the app shows their email; Google and Facebook accounts take the name that their token
 * gives, else their provider's id.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.emptyList();
    }
}
