/*
 * Base activity that reads the signed-in Firebase user on each resume and routes the screen by
 * that state. With no user it opens the login screen. With a user it opens the ideas list, unless
 * it is already on the ideas or create-idea screen. onCreate must run before onResume, because
 * onResume reads the FirebaseAuth instance that onCreate stores. The user cached in onResume also
 * feeds the display-name and user-id lookups.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.activities.login.LoginActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.HashMap;
import java.util.List;

public abstract class BaseAuthActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    /**
     * Null until the first onResume, and only refreshed there, so a sign-in or sign-out made
     * meanwhile is seen at the next resume.
     */
    private FirebaseUser currentUser;
    private HashMap<Integer, View> viewCache;

    /**
     * Runs findViewById once per id and reuses the result. A null result is stored too, but get
     * then returns null for it, so that id is looked up again on the next call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Falls back in three steps: the user's own name, then the last non-empty provider name, then
     * the email. Example: an empty user name with providers named "A", "" and "B" gives "B".
     * Returns null when no user is cached.
     */
    public final String getDisplayName() {
        String name = null;
        if (currentUser != null) {
            name = currentUser.getDisplayName();
        }
        if (name == null || name.length() == 0) {
            if (currentUser != null) {
                List<? extends UserInfo> providerData = currentUser.getProviderData();
                if (providerData != null) {
                    // The last provider with a non-empty display name wins
                    for (UserInfo it : providerData) {
                        String providerName = it.getDisplayName();
                        if (providerName != null && providerName.length() != 0) {
                            name = it.getDisplayName();
                        }
                    }
                }
            }
        }
        if (name == null || name.length() == 0) {
            if (currentUser != null) {
                return currentUser.getEmail();
            }
        }
        return name;
    }

    /**
     * The title is fixed. The OK button has no listener, so it only dismisses the dialog.
     */
    protected final void showError(String message) {

        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Called from onResume on every resume. Subclasses may override it to change or skip the
     * routing.
     */
    public void checkAuthentication() {
        navigateByAuthState();
    }

    public final String getCurrentUserId() {
        FirebaseUser firebaseUser = currentUser;
        if (firebaseUser != null) {
            return firebaseUser.getUid();
        }
        return null;
    }

    /**
     * The calling activity is not finished, so it stays on the back stack under the one started
     * here.
     */
    public final void navigateByAuthState() {
        Intent intent;
        if (currentUser == null) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            if ((this instanceof IdeasActivity) || (this instanceof CreateIdeaActivity)) {
                return;
            }
            intent = new Intent(this, IdeasActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        this.firebaseAuth = firebaseAuth;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAuth it = this.firebaseAuth;
        // Refreshes the cached user before routing, so checkAuthentication sees the current
        // sign-in state.
        currentUser = it.getCurrentUser();
        checkAuthentication();
    }
}
