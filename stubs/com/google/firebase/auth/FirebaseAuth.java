/*
 * Stand-in for Firebase Auth, the sign-in service (not served by any registry here). Accounts live
 * in memory: sign-up creates one and signs it in; email sign-in and password reset answer from
 * them; a Google or Facebook credential signs in the user of that token, named by the token's
 * claims when it is a JWT (a Google ID token; no signature check), else after its provider. Returns
 * real Tasks, and tells auth state listeners on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        passwords.put(email, password);
        users.put(email, new FirebaseUser(UUID.randomUUID().toString(), email, null));
        return signIn(users.get(email));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!passwords.containsKey(email) || !passwords.get(email).equals(password)) {
            return Tasks.forException(new IllegalStateException("The email or the password is wrong."));
        }
        return signIn(users.get(email));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new IllegalStateException("There is no user with this email."));
        }
        return Tasks.forResult(null);
    }

    /** The first sign-in with a provider's token creates the user of that token. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null) {
            return Tasks.forException(new IllegalArgumentException("The credential has no token."));
        }
        String account = credential.provider + ":" + credential.token;
        if (!users.containsKey(account)) {
            String name = credential.provider;
            String email = null;
            String[] parts = credential.token.split("\\.");
            if (parts.length == 3) {
                try {
                    JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                    name = claims.optString("name", name);
                    email = claims.optString("email", null);
                } catch (IllegalArgumentException | JSONException notJson) {
                    // A token that only looks like a JWT carries no name
                }
            }
            users.put(account, new FirebaseUser(UUID.randomUUID().toString(), email, name));
        }
        return signIn(users.get(account));
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        setCurrentUser(user);
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            notify(listener);
        }
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
