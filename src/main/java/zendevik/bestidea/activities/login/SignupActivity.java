/*
 * A sign-up screen that validates an email and two password fields, creates an account through
 * FirebaseAuth, and logs the outcome to FirebaseAnalytics. onCreate obtains the auth and analytics
 * instances, registers an auth state listener and wires the sign-up button, login link and privacy
 * link. A click runs attemptSignup, which validates, disables the button and shows a progress
 * dialog until the request completes. Moving on to IdeasActivity happens in onSignedIn, which the
 * auth listener calls once a current user exists, not in the completion callback. Views are read
 * through findViewCached.
 */
package zendevik.bestidea.activities.login;

import zendevik.bestidea.R;
import zendevik.bestidea.ResourceIds;
import zendevik.bestidea.activities.IdeasActivity;
import zendevik.bestidea.util.FormatUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SignupActivity extends AppCompatActivity {

    private static final String tag = SignupActivity.class.getSimpleName();

    public static final SignupCompanion Companion = new SignupCompanion(null);
    /**
     * A lazily created map from boxed view id to View, owned by this activity.
     */
    private HashMap viewCache;

    /**
     * These three fields are set only in onCreate; every method that reads them relies on onCreate
     * having run first.
     */
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseAnalytics analytics;

    /**
     * Gives the anonymous completion listener access to the analytics field; it returns null if
     * onCreate has not run.
     */
    public static final FirebaseAnalytics getFirebaseAnalytics(final SignupActivity activity) {
        FirebaseAnalytics analytics = activity.analytics;
        return analytics;
    }

    // Looks up a view by id once and caches it for later calls.
    public View findViewCached(int id) {
        if(this.viewCache == null){
            this.viewCache = new HashMap();
        }

        View view2 = (View)this.viewCache.get(Integer.valueOf(id));
        View view = view2;
        // A missing id stores null, which the next call treats as a miss and looks up again.
        if(view2 == null){
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public final void attemptSignup() {
        Log.d(tag, "Signup");
        // On failed validation, the toast is shown and the button re-enabled without any network
        // request.
        if (!this.validateInputs()) {
            this.onSignupFailed();
        } else {
            AppCompatButton signupButton = (AppCompatButton)this.findViewCached(ResourceIds.Id.btn_signup);
            // The button stays disabled while the request is pending, which blocks a second
            // submission. Either branch of the callback enables it again.
            signupButton.setEnabled(false);
            final ProgressDialog progressDialog = new ProgressDialog((Context)this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage((CharSequence)this.getString(R.string.creating_account));
            progressDialog.show();
            EditText input = (EditText)this.findViewCached(ResourceIds.Id.input_email);
            String email = input.getText().toString();
            input = (EditText)this.findViewCached(ResourceIds.Id.input_password);
            String password = input.getText().toString();
            input = (EditText)this.findViewCached(ResourceIds.Id.input_reEnterPassword);
            input.getText().toString();
            FirebaseAuth firebaseAuth = this.auth;

            // Passing the activity scopes the completion listener to it, so Tasks drops the
            // listener when the activity stops.
            firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, (OnCompleteListener<AuthResult>)(new OnCompleteListener<AuthResult>() {
                @Override
                public final void onComplete(Task<AuthResult> task) {
                    // Both branches log the same event with status failed or success and method
                    // email. Only the failure branch shows the toast.
                    if (!task.isSuccessful()) {
                        Bundle signupParams = new Bundle();
                        signupParams.putString("bestidea_signup_status", "failed");
                        signupParams.putString("bestidea_signup_method", "email");
                        SignupActivity.getFirebaseAnalytics(SignupActivity.this).logEvent("bestidea_signup", signupParams);
                        SignupActivity.this.onSignupFailed();
                    } else {
                        Bundle signupParams = new Bundle();
                        signupParams.putString("bestidea_signup_status", "success");
                        signupParams.putString("bestidea_signup_method", "email");
                        SignupActivity.getFirebaseAnalytics(SignupActivity.this).logEvent("bestidea_signup", signupParams);
                        // A successful account creation does not navigate here; the auth state
                        // listener handles that when the new user becomes current.
                        SignupActivity.this.enableSignupButton();
                    }

                    // The dialog is dismissed after either outcome.
                    progressDialog.dismiss();
                }
            }));
        }
    }

    /**
     * Logs a login event with the given method, then finishes this screen and starts IdeasActivity
     * in a new task.
     */
    public final void onSignedIn(String method) {
        Bundle signupParams = new Bundle();
        signupParams.putString("quizzapp_login_status", "success");
        signupParams.putString("quizzapp_login_method", method);
        FirebaseAnalytics firebaseAnalytics = this.analytics;

        firebaseAnalytics.logEvent("quizzapp_login", signupParams);
        this.finish();
        Intent intent = new Intent((Context)this, IdeasActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    public final void enableSignupButton() {
        AppCompatButton signupButton = (AppCompatButton)this.findViewCached(ResourceIds.Id.btn_signup);
        signupButton.setEnabled(true);
    }

    public final void onSignupFailed() {
        // Re-enabling the button allows a retry after either a
        // validation failure or a request failure.
        Toast.makeText(this.getBaseContext(), this.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
        AppCompatButton signupButton = (AppCompatButton)this.findViewCached(ResourceIds.Id.btn_signup);
        signupButton.setEnabled(true);
    }

    // Marks every invalid field with an error and reports whether all fields are valid.
    public final boolean validateInputs() {
        // result starts true and any failed check clears it. All three checks always run, so each
        // field's error is set or cleared in one pass.
        boolean result = true;
        EditText input = (EditText)this.findViewCached(ResourceIds.Id.input_email);
        String email = input.getText().toString();
        input = (EditText)this.findViewCached(ResourceIds.Id.input_password);
        String password = input.getText().toString();
        input = (EditText)this.findViewCached(ResourceIds.Id.input_reEnterPassword);
        String rePassword = input.getText().toString();
        if (((CharSequence)email).length() == 0 ? true : !Patterns.EMAIL_ADDRESS.matcher((CharSequence)email).matches()) {
            input = (EditText)this.findViewCached(ResourceIds.Id.input_email);
            input.setError((CharSequence)this.getString(R.string.enter_valid_email));
            result = false;
        } else {
            input = (EditText)this.findViewCached(ResourceIds.Id.input_email);
            input.setError((CharSequence)null);
        }

        // Valid lengths are 4 to 10 inclusive: "abc" (3) fails, "abcd" passes, and an 11-character
        // value fails.
        if (!(((CharSequence)password).length() == 0) && password.length() >= 4 && password.length() <= 10) {
           input = (EditText)this.findViewCached(ResourceIds.Id.input_password);
           input.setError((CharSequence)null);
        } else {
            input = (EditText)this.findViewCached(ResourceIds.Id.input_password);
            input.setError((CharSequence)this.getString(R.string.enter_password));
            result = false;
        }
        // The re-entry needs the same length range and must equal password. Password "abcd" with
        // re-entry "abce" fails, and so does a 3-character re-entry, both showing the mismatch
        // message.
        if ((((CharSequence)rePassword).length() == 0 ? true : rePassword.length() < 4 || rePassword.length() > 10 || !rePassword.equals(password))) {
            result = false;
            input = (EditText)this.findViewCached(ResourceIds.Id.input_reEnterPassword);
            input.setError((CharSequence)this.getString(R.string.password_do_not_match));
        } else {
            input = (EditText)this.findViewCached(ResourceIds.Id.input_reEnterPassword);
            input.setError((CharSequence)null);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen.
        this.moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_signup);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        this.auth = firebaseAuth;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance((Context)this);
        this.analytics = firebaseAnalytics;
        // FirebaseAuth also calls the listener right after it is added, so a user already signed
        // in moves straight on to IdeasActivity.
        this.authListener = (FirebaseAuth.AuthStateListener)(new FirebaseAuth.AuthStateListener() {
            @Override
            public final void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // This runs on every auth state change until onDestroy removes the listener.
                // onSignedIn runs whenever firebaseAuth.getCurrentUser() is non-null.
                if (firebaseAuth.getCurrentUser()!=null) {
                    SignupActivity.this.onSignedIn("email");
                }

            }
        });
        FirebaseAuth currentAuth = this.auth;
        FirebaseAuth.AuthStateListener listener = this.authListener;
        currentAuth.addAuthStateListener(listener);
        AppCompatButton signupButton = (AppCompatButton)this.findViewCached(ResourceIds.Id.btn_signup);
        signupButton.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SignupActivity.this.attemptSignup();
            }
        }));
        TextView loginLink = (TextView)this.findViewCached(ResourceIds.Id.link_login);
        loginLink.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Switches to LoginActivity and finishes this screen; overridePendingTransition,
                // called after both, sets the slide animation for that switch.
                Intent intent = new Intent(SignupActivity.this.getApplicationContext(), LoginActivity.class);
                SignupActivity.this.startActivity(intent);
                SignupActivity.this.finish();
                SignupActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }));
        TextView privacyLink = (TextView)this.findViewCached(ResourceIds.Id.link_privacy_register);
        // The text is built from an HTML string resource by FormatUtils, and the cached view is
        // then fetched again to attach the click handler.
        privacyLink.setText((CharSequence)FormatUtils.fromHtml(getString(R.string.by_registering_i_accept_the_privacy_policy)));
        privacyLink = (TextView)this.findViewCached(ResourceIds.Id.link_privacy_register);
        privacyLink.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens the privacy policy address from a string resource with the generic view
                // action.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(SignupActivity.this.getString(R.string.link_privacy_policy)));
                SignupActivity.this.startActivity(intent);
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished sign-up screen no longer moves on when the user signs in elsewhere
        this.auth.removeAuthStateListener(this.authListener);
    }

    /**
     * Holds no state; the public constructor takes a marker argument and delegates to the private
     * one, and Companion is built with null.
     */
    public static final class SignupCompanion {
        private SignupCompanion() {
        }

        public SignupCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
