/*
 * Drives the login screen, where email and password, Facebook and Google sign-in each end in a
 * Firebase Auth sign-in whose completion calls onLoginSuccess or onLoginFailure with a method
 * label. Those two log a bestidea_login analytics event and then either open IdeasActivity or
 * re-enable the login button. Google and Facebook results come back through onActivityResult,
 * which routes them by request code to the Google handler or to the Facebook CallbackManager.
 * onCreate has to run first, because it sets the Google client, FirebaseAuth and FirebaseAnalytics
 * fields that the sign-in handlers read, and it wires every click listener. Views are fetched
 * through a lazily built id-to-view cache.
 */
package zendevik.bestidea.activities.login;

import zendevik.bestidea.R;
import zendevik.bestidea.ResourceIds;
import zendevik.bestidea.activities.IdeasActivity;
import zendevik.bestidea.util.FormatUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.HashMap;

public final class LoginActivity extends AppCompatActivity {
    /**
     * Request code for SignupActivity, set to 0 in the static block; when that request returns
     * RESULT_OK, onActivityResult finishes this screen and opens IdeasActivity.
     */
    private static final int SIGNUP_REQUEST_CODE;
    private static final String TAG;
    public static final LoginActivity.Companion companion;
    /**
     * Replaced by a new dialog on every showProgressDialog call, so dismissProgressDialog closes
     * the one shown most recently; first assigned when a sign-in starts.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and shared by the hidden Facebook LoginButton and by onActivityResult,
     * which forwards Facebook login results to it.
     */
    private CallbackManager fbCallbackManager;
    private GoogleSignInClient googleSignInClient;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Request code 9001 tags the Google sign-in Intent so onActivityResult can pick out its
     * result.
     */
    private final int googleSignInRequestCode = 9001;
    /**
     * Maps a view id to the View found for it; created on first use by findCachedViewById.
     */
    private HashMap viewCache;

    /**
     * Checks the email field alone, for the forgot-password link. An empty string, or one that
     * fails Patterns.EMAIL_ADDRESS, puts the fill_in_email_error message on the field and returns
     * false; otherwise the field error is cleared.
     */
    private final boolean validateEmail() {
        boolean valid = true;

        String message;
        EditText emailInput = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
        String email = emailInput.getText().toString();
        CharSequence emailText = (CharSequence)email;
        if (((CharSequence)email).length() == 0) {
            valid = false;
        }

        if (!valid || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            emailInput = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
            message = this.getString(R.string.fill_in_email_error);
            emailInput.setError((CharSequence)message);
            valid = false;
        } else {
            emailInput = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
            emailInput.setError((CharSequence)null);
        }

        return valid;
    }

    /**
     * Builds a fresh indeterminate dialog on each call, showing the authenticating message until
     * the sign-in completion listener dismisses it.
     */
    private final void showProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(this.getString(R.string.authenticating));
        this.progressDialog.show();
    }

    private final void dismissProgressDialog() {
        this.progressDialog.dismiss();
    }

    /**
     * Looks the id up in the cache and falls back to findViewById on a miss, storing what it
     * finds. A null result is stored as well, but it still reads as a miss, so the view is
     * searched for again on the next call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Runs when the login button is clicked. Invalid input reports a failure with method email and
     * never contacts Firebase. Valid input disables the button, so a second click cannot start
     * another sign-in, and then signs in with the typed credentials.
     */
    public final void attemptLogin() {
        Log.d(LoginActivity.TAG, "Login");
        if (!this.validateInput()) {
            this.onLoginFailure("email");
        } else {
            AppCompatButton loginButton = (AppCompatButton)this.findCachedViewById(ResourceIds.Id.btn_login);
            loginButton.setEnabled(false);
            this.showProgressDialog();
            EditText input = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
            String email = input.getText().toString();
            input = (EditText)this.findCachedViewById(ResourceIds.Id.input_password);
            String password = input.getText().toString();
            FirebaseAuth auth = this.firebaseAuth;

            // Passing this activity ties the listener to the activity's lifecycle; on completion
            // the outcome is reported first, and the progress dialog is dismissed after that.
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, (com.google.android.gms.tasks.OnCompleteListener)(new com.google.android.gms.tasks.OnCompleteListener() {
                public final void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        LoginActivity.this.onLoginSuccess("email");
                    } else {
                        LoginActivity.this.onLoginFailure("email");
                    }

                    LoginActivity.this.dismissProgressDialog();
                }
            }));
        }
    }

    /**
     * Logs before finishing. The Intent flag FLAG_ACTIVITY_NEW_TASK starts
     * IdeasActivity in a new task.
     */
    public final void onLoginSuccess(String loginMethod) {
        // The bestidea_login event carries status success and the method label the caller passes
        // in: email, facebook or google.
        Bundle bundle = new Bundle();
        bundle.putString("bestidea_login_status", "success");
        bundle.putString("bestidea_login_method", loginMethod);
        FirebaseAnalytics analytics = this.firebaseAnalytics;

        analytics.logEvent("bestidea_login", bundle);
        AppCompatButton loginButton = (AppCompatButton)this.findCachedViewById(ResourceIds.Id.btn_login);
        loginButton.setEnabled(true);
        // finish only schedules the end of this activity, so the startActivity call below still
        // runs.
        this.finish();
        Intent intent = new Intent((Context)this, IdeasActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * The failure toast is a short one. The button is enabled again
     * so the user can retry.
     */
    public final void onLoginFailure(String loginMethod) {
        // Logs the same bestidea_login event as onLoginSuccess, with status failed.
        Bundle bundle = new Bundle();
        bundle.putString("bestidea_login_status", "failed");
        bundle.putString("bestidea_login_method", loginMethod);
        FirebaseAnalytics analytics = this.firebaseAnalytics;

        analytics.logEvent("bestidea_login", bundle);
        String message = this.getString(R.string.login_failed);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
        AppCompatButton loginButton = (AppCompatButton)this.findCachedViewById(ResourceIds.Id.btn_login);
        loginButton.setEnabled(true);
    }

    /**
     * Validates both fields and sets or clears an error on each one, so both messages can show at
     * once; returns false if either field fails.
     */
    public final boolean validateInput() {
        boolean valid = true;
        EditText input = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
        String email = input.getText().toString();
        input = (EditText)this.findCachedViewById(ResourceIds.Id.input_password);
        String password = input.getText().toString();
        CharSequence emailText = (CharSequence)email;
        if (((CharSequence)email).length() == 0) {
            valid = false;
        }

        String message;
        if (valid && Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            input = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
            input.setError((CharSequence)null);
        } else {
            input = (EditText)this.findCachedViewById(ResourceIds.Id.input_email);
            message = this.getString(R.string.fill_in_email_error);
            input.setError((CharSequence)message);
            valid = false;
        }

        // Accepts 4 to 10 characters inclusive. For example, abc (3 characters) fails, abcd (4)
        // passes and an 11-character password fails; the lower bound also rejects an empty field.
        if (((CharSequence)password).length() != 0 && password.length() >= 4 && password.length() <= 10) {
            input = (EditText)this.findCachedViewById(ResourceIds.Id.input_password);
            input.setError((CharSequence)null);
        } else {
            input = (EditText)this.findCachedViewById(ResourceIds.Id.input_password);
            message = this.getString(R.string.password_error);
            input.setError((CharSequence)message);
            valid = false;
        }

        return valid;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message;
        Intent intent;
        // Signup result, request code 0.
        if (requestCode == SIGNUP_REQUEST_CODE) {
            // Other results from signup leave this screen open.
            if (resultCode == Activity.RESULT_OK) {
                this.finish();
                intent = new Intent((Context)this, IdeasActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (requestCode == com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            // Hands Facebook results to the CallbackManager, which calls the FacebookCallback
            // registered in onCreate.
            CallbackManager callbackManager = this.fbCallbackManager;

            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Checked apart from the chain above; the Google request code is 9001, not the signup code
        // 0.
        if (requestCode == this.googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when Google sign-in did not succeed; the catch
                // then shows the login_failed toast without logging an analytics event.
                GoogleSignInAccount account = (GoogleSignInAccount)task.getResult(ApiException.class);
                this.firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                message = this.getString(R.string.login_failed);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    public void onBackPressed() {
        // Back moves the whole task to the background rather than finishing this activity, so the
        // login screen is kept as it was.
        this.moveTaskToBack(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        // Requesting the ID token is what lets firebaseAuthWithGoogle read account.getIdToken();
        // the default_web_client_id string names the server client the token is issued for.
        GoogleSignInOptions gso = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestIdToken(this.getString(R.string.default_web_client_id)).requestEmail().build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient((Activity)this, gso);
        this.googleSignInClient = signInClient;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        this.firebaseAuth = auth;
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance((Context)this);
        this.firebaseAnalytics = analytics;
        ((AppCompatButton)this.findCachedViewById(ResourceIds.Id.btn_login)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View it) {
                LoginActivity.this.attemptLogin();
            }
        }));
        ((TextView)this.findCachedViewById(ResourceIds.Id.link_signup)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View it) {
                // Starts signup for a result under SIGNUP_REQUEST_CODE, then finishes this
                // activity and swaps the default transition for the push-left animation.
                Intent login_intent = new Intent(LoginActivity.this.getApplicationContext(), SignupActivity.class);
                LoginActivity.this.startActivityForResult(login_intent, LoginActivity.SIGNUP_REQUEST_CODE);
                LoginActivity.this.finish();
                LoginActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }));
        TextView privacyLink = (TextView)this.findCachedViewById(ResourceIds.Id.link_privacy_login);
        // The privacy-policy sentence is a string resource passed through FormatUtils.fromHtml
        // before it is set on the link.
        privacyLink.setText((CharSequence)FormatUtils.fromHtml(this.getString(R.string.by_logging_in_i_accept_the_privacy_policy)));
        ((TextView)this.findCachedViewById(ResourceIds.Id.link_privacy_login)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View it) {
                // ACTION_VIEW on the policy URI lets the system choose an app to open it.
                Intent privacy_intent = new Intent("android.intent.action.VIEW", Uri.parse(LoginActivity.this.getString(R.string.link_privacy_policy)));
                LoginActivity.this.startActivity(privacy_intent);
            }
        }));
        ((TextView)this.findCachedViewById(ResourceIds.Id.link_forgot)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View it) {
                // Checks only the email here, so the password may be blank. An invalid email shows
                // the field error and no dialog appears.
                boolean emailValid = LoginActivity.this.validateEmail();
                if (emailValid) {
                    String question = LoginActivity.this.getString(R.string.do_you_want_reset_password);
                    // Anko alert with the reset question as its message and an empty title; Yes
                    // sends the reset email and No does nothing.
                    org.jetbrains.anko.AndroidDialogsKt.alert(LoginActivity.this, question, "", (kotlin.jvm.functions.Function1)(new kotlin.jvm.functions.Function1() {
                        public Object invoke(Object receiver) {
                            this.configure((org.jetbrains.anko.AlertBuilder)receiver);
                            return kotlin.Unit.INSTANCE;
                        }

                        public final void configure(org.jetbrains.anko.AlertBuilder builder) {
                            builder.positiveButton(android.R.string.yes, (kotlin.jvm.functions.Function1)(new kotlin.jvm.functions.Function1() {
                                public Object invoke(Object dialog) {
                                    this.onConfirm((DialogInterface)dialog);
                                    return kotlin.Unit.INSTANCE;
                                }

                                public final void onConfirm(DialogInterface it) {
                                    // The sending toast shows at once, before Firebase answers; a
                                    // second toast then reports the outcome.
                                    String sendingMessage = LoginActivity.this.getString(R.string.sending_reset_email);
                                    Toast toast = Toast.makeText(LoginActivity.this, sendingMessage, Toast.LENGTH_SHORT);
                                    toast.show();
                                    FirebaseAuth auth = FirebaseAuth.getInstance();
                                    EditText emailInput = (EditText)LoginActivity.this.findCachedViewById(ResourceIds.Id.input_email);
                                    // Reads the email from the field again at the moment Yes is
                                    // pressed.
                                    auth.sendPasswordResetEmail(emailInput.getText().toString()).addOnCompleteListener((com.google.android.gms.tasks.OnCompleteListener)(new com.google.android.gms.tasks.OnCompleteListener() {
                                        public final void onComplete(Task task) {
                                            LoginActivity activity;
                                            String message;
                                            if (task.isSuccessful()) {
                                                Bundle bundle = new Bundle();
                                                FirebaseAnalytics analytics = LoginActivity.this.firebaseAnalytics;
                                                // Only a successful reset logs an event, named
                                                // quizzapp_reset_password, and its bundle is empty.
                                                analytics.logEvent("quizzapp_reset_password", bundle);
                                                activity = LoginActivity.this;
                                                message = LoginActivity.this.getString(R.string.forgot_email_sent);
                                            } else {
                                                activity = LoginActivity.this;
                                                message = LoginActivity.this.getString(R.string.forgot_email_failed);
                                            }

                                            Toast resultToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                                            resultToast.show();
                                        }
                                    }));
                                }
                            }));
                            // No is handled by the shared CancelResetAction singleton, whose
                            // handler is empty.
                            builder.negativeButton(android.R.string.no, CancelResetAction.INSTANCE);
                        }
                    })).show();
                }

            }
        }));
        // The manager has to exist before the LoginButton registers with it, and it is kept in the
        // field for onActivityResult.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        this.fbCallbackManager = callbackManager;
        // On success, the Facebook access token is exchanged for a Firebase sign-in. Error and
        // cancel both show the login_failed toast, log no analytics and show no progress dialog.
        final FacebookCallback<LoginResult> facebookCallback = (FacebookCallback<LoginResult>)(new FacebookCallback<LoginResult>() {
            public void onError(FacebookException error) {
                String message = LoginActivity.this.getString(R.string.login_failed);
                Toast toast = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }

            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                LoginActivity.this.firebaseAuthWithFacebook(accessToken);
            }

            public void onCancel() {
                String message = LoginActivity.this.getString(R.string.login_failed);
                Toast toast = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        // The SDK login button is never shown; the layout's image button forwards its clicks to it.
        final com.facebook.login.widget.LoginButton fbLoginButton = new com.facebook.login.widget.LoginButton(this);
        // Asks Facebook for the email and public_profile read permissions.
        fbLoginButton.setReadPermissions("email", "public_profile");
        callbackManager = this.fbCallbackManager;

        fbLoginButton.registerCallback(callbackManager, facebookCallback);
        ((ImageButton)this.findCachedViewById(ResourceIds.Id.fbLoginButton)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View it) {
                // The visible image button simulates a click on the SDK button, and that click
                // starts the Facebook login flow.
                fbLoginButton.performClick();
            }
        }));
        ((ImageButton)this.findCachedViewById(ResourceIds.Id.googleLoginButton)).setOnClickListener((OnClickListener)(new OnClickListener() {
            public final void onClick(View view) {
                LoginActivity.this.startGoogleSignIn();
            }
        }));
    }

    private final void startGoogleSignIn() {
        GoogleSignInClient signInClient = this.googleSignInClient;

        Intent signInIntent = signInClient.getSignInIntent();
        // The chosen account comes back through onActivityResult under request code 9001, which
        // passes it to firebaseAuthWithGoogle.
        this.startActivityForResult(signInIntent, this.googleSignInRequestCode);
    }

    private final void firebaseAuthWithFacebook(final AccessToken token) {
        this.showProgressDialog();
        // Wraps the Facebook token string as a Firebase credential; onLoginSuccess or
        // onLoginFailure runs before the dialog is dismissed.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth auth = this.firebaseAuth;

        auth.signInWithCredential(credential).addOnCompleteListener(this, (com.google.android.gms.tasks.OnCompleteListener)(new com.google.android.gms.tasks.OnCompleteListener() {
            public final void onComplete(Task task) {
                if (task.isSuccessful()) {
                    LoginActivity.this.firebaseAuth.getCurrentUser();
                    LoginActivity.this.onLoginSuccess("facebook");
                } else {
                    LoginActivity.this.onLoginFailure("facebook");
                }

                LoginActivity.this.dismissProgressDialog();
            }
        }));
    }

    private final void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        this.showProgressDialog();
        // The credential is built from the Google ID token alone, with null as the access-token
        // argument.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        FirebaseAuth auth = this.firebaseAuth;

        // Follows the same path as the Facebook sign-in, reporting method google.
        auth.signInWithCredential(credential).addOnCompleteListener(this, (com.google.android.gms.tasks.OnCompleteListener)(new com.google.android.gms.tasks.OnCompleteListener() {
            public final void onComplete(Task task) {
                if (task.isSuccessful()) {
                    LoginActivity.this.onLoginSuccess("google");
                } else {
                    LoginActivity.this.onLoginFailure("google");
                }

                LoginActivity.this.dismissProgressDialog();
            }
        }));
    }

    static {
        companion = new LoginActivity.Companion((kotlin.jvm.internal.DefaultConstructorMarker)null);
        // TAG is the simple class name, LoginActivity, and the Log call in attemptLogin uses it.
        TAG = LoginActivity.class.getSimpleName();
        SIGNUP_REQUEST_CODE = 0;
    }

    /**
     * Holder with no members; the constructor that takes a DefaultConstructorMarker only delegates
     * to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
