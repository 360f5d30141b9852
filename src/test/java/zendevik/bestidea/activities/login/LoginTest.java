/*
 * Robolectric tests of LoginActivity covering email and password sign-in, field checks that stop a
 * request before it is made, password reset, and Google and Facebook sign-in. Google and Facebook
 * results are fed back through the shadow's receiveResult. Each test starts signed out on the
 * login screen. The Google and Facebook cases also post an idea from the ideas screen and read
 * back the stored author name, showing which display name the sign-in produced. Analytics are
 * checked through TestApp.logged lines.
 */
package zendevik.bestidea.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zendevik.bestidea.TestApp.click;
import static zendevik.bestidea.TestApp.idle;
import static zendevik.bestidea.TestApp.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import zendevik.bestidea.R;
import zendevik.bestidea.TestApp;
import zendevik.bestidea.activities.IdeaActionsTest;
import zendevik.bestidea.activities.IdeasActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The LoginActivity shown at start, set anew before each test.
     */
    private Activity login;

    @Before
    public void startSignedOut() throws Exception {
        TestApp.reset();
        login = TestApp.start();
        assertTrue(login instanceof LoginActivity);
    }

    /**
     * Types both fields and presses the login button; the tests then read errors, toasts or the
     * next activity.
     */
    private void signIn(String email, String password) {
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login, R.id.btn_login);
    }

    /** From the ideas screen, the signed-in user posts an idea from the FAB; returns its stored author name. */
    private static Object postIdea(Activity ideas) throws Exception {
        // Opens the idea form from the FAB, fills and saves it with the IdeaActionsTest helpers,
        // then reads the ideas node back as a map.
        assertTrue(ideas instanceof IdeasActivity);
        ideas.findViewById(R.id.fab).performClick();
        Activity form = TestApp.next();
        IdeaActionsTest.fill(form, "Solar kettle", "d", "w", "m");
        IdeaActionsTest.save(form);
        Map<?, ?> stored = (Map<?, ?>) IdeaActionsTest.read(FirebaseDatabase.getInstance().getReference().child("ideas"));
        // Takes the first stored idea's authorFullName; the calling tests have stored only this
        // one idea.
        return ((Map<?, ?>) stored.values().iterator().next()).get("authorFullName");
    }

    @Test
    public void emailSignInReachesIdeas() throws Exception {
        TestApp.signUp("ann@example.com");
        FirebaseAuth.getInstance().signOut();
        // The credentials are those the test expects TestApp.signUp to register, since success is
        // asserted on them.
        signIn("ann@example.com", "secret1");
        assertTrue(TestApp.next() instanceof IdeasActivity);
        assertTrue(TestApp.logged("bestidea_login_status=success"));
    }

    @Test
    public void badFieldsFailWithoutAskingTheService() throws Exception {
        // Both an invalid email and the three-character password are rejected, and both fields get
        // their errors.
        signIn("not-an-email", "abc");
        assertEquals(login.getString(R.string.fill_in_email_error), ((EditText) login.findViewById(R.id.input_email)).getError());
        assertEquals(login.getString(R.string.password_error), ((EditText) login.findViewById(R.id.input_password)).getError());
        assertEquals(login.getString(R.string.login_failed), TestApp.toast());
        assertTrue(TestApp.logged("bestidea_login_status=failed"));

        // The valid email clears its error, but the eleven-character password is still rejected,
        // and no user is signed in.
        signIn("ann@example.com", "12345678901");
        assertNull(((EditText) login.findViewById(R.id.input_email)).getError());
        assertEquals(login.getString(R.string.password_error), ((EditText) login.findViewById(R.id.input_password)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordOrUnknownAccountFails() throws Exception {
        TestApp.signUp("ann@example.com");
        FirebaseAuth.getInstance().signOut();
        // Two failures: a wrong password for a known account, and an unknown account with the
        // right password.
        for (String[] attempt : new String[][]{{"ann@example.com", "wrong1"}, {"bob@example.com", "secret1"}}) {
            ShadowActivity shadow = shadowOf(login);
            signIn(attempt[0], attempt[1]);
            assertEquals(login.getString(R.string.login_failed), TestApp.toast());
            // The login button is enabled again after a failed attempt, and no activity was
            // started.
            assertTrue(login.findViewById(R.id.btn_login).isEnabled());
            assertNull(shadow.getNextStartedActivity());
        }
    }

    @Test
    public void passwordReset() throws Exception {
        TestApp.signUp("ann@example.com");
        FirebaseAuth.getInstance().signOut();

        // An invalid email stops the reset before any dialog opens and marks the email field.
        type(login, R.id.input_email, "bad");
        click(login, R.id.link_forgot);
        assertNotNull(((EditText) login.findViewById(R.id.input_email)).getError());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Each case pairs an email with the toast expected after confirming the dialog: a known
        // account gets the sent message, an unknown one gets the failed message.
        String[][] cases = {{"ann@example.com", "forgot_email_sent"}, {"bob@example.com", "forgot_email_failed"}};
        for (String[] c : cases) {
            type(login, R.id.input_email, c[0]);
            click(login, R.id.link_forgot);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            int expected = c[1].equals("forgot_email_sent") ? R.string.forgot_email_sent : R.string.forgot_email_failed;
            assertEquals(login.getString(expected), TestApp.toast());
        }

        // The field still holds the last loop email; pressing the negative button also shows the
        // failed toast.
        click(login, R.id.link_forgot);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(login.getString(R.string.forgot_email_failed), TestApp.toast());
    }

    @Test
    public void googleSignIn() throws Exception {
        click(login, R.id.googleLoginButton);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The Google sign-in screen is started for result with request code 9001.
        assertEquals(9001, request.requestCode);

        // A canceled result carrying status 12501 must end in the failed toast.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        idle();
        assertEquals(login.getString(R.string.login_failed), TestApp.toast());

        String claims = "{\"name\":\"Yuki Tan\",\"email\":\"yuki@example.com\"}";
        // The ID token is three dot-separated parts; the middle one is the claims JSON,
        // base64url-encoded without padding, so the name and email can be read from it.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.create("42", idToken, "yuki@example.com", "Yuki Tan",
                null, Long.MAX_VALUE / 2000, "42", Collections.emptySet());
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        idle();
        // The Google account's display name becomes the stored author name of the posted idea.
        assertEquals("Yuki Tan", postIdea(TestApp.next()));
        assertTrue(TestApp.logged("bestidea_login_method=google"));
    }

    @Test
    public void facebookSignIn() throws Exception {
        click(login, R.id.fbLoginButton);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The login button launches Facebook's own activity for result.
        assertEquals("com.facebook.FacebookActivity", request.intent.getComponent().getClassName());

        // A canceled result with no data intent fails with the toast and leaves no user signed in.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(login.getString(R.string.login_failed), TestApp.toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        click(login, R.id.fbLoginButton);
        request = shadowOf(login).getNextStartedActivityForResult();
        // The request bundle the login started with is passed back in the result, so the two
        // correspond.
        Bundle loginRequest = request.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        AccessToken token = new AccessToken("facebook-token", "1234567890", "7", Collections.singleton("email"),
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), new Date());
        // The result is built field by field in a Parcel: the SUCCESS code, the token, two null
        // strings, the original request and a null map. The parcel is rewound with
        // setDataPosition(0) and read back through the class's CREATOR.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(token, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(loginRequest.getParcelable("request"), 0);
        Utility.writeStringMapToParcel(parcel, null);
        parcel.setDataPosition(0);
        // The Facebook activity's result, LoginClient.Result, is a package-private Parcelable
        Field creator = Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR");
        creator.setAccessible(true);
        Parcelable result = (Parcelable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(parcel);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        idle();
        // Facebook sign-in is expected to store "facebook.com" as the author name.
        assertEquals("facebook.com", postIdea(TestApp.next()));
        assertTrue(TestApp.logged("bestidea_login_method=facebook"));
    }

    @Test
    public void privacyLinkOpensThePolicy() throws Exception {
        TextView link = login.findViewById(R.id.link_privacy_login);
        // The privacy link's visible text is checked as shown.
        assertEquals("By logging in I accept the privacy policy", link.getText().toString());
        link.performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Clicking the link opens a view intent for the policy address held in the
        // link_privacy_policy string.
        assertEquals(login.getString(R.string.link_privacy_policy), intent.getDataString());
    }

    @Test
    public void signupLinkAndBack() throws Exception {
        // Back on the login screen does not finish it.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        click(login, R.id.link_signup);
        assertTrue(TestApp.next() instanceof SignupActivity);
        // The signup link opens SignupActivity and finishes the login screen.
        assertTrue(login.isFinishing());
    }
}
