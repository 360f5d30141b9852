/*
 * Robolectric tests of SignupActivity, reached from the login screen's signup link. They cover
 * account creation through to the ideas screen, field errors, an email that is already taken, and
 * the privacy and login links. A final check shows that a destroyed signup screen starts nothing
 * when a sign-in happens later.
 */
package zendevik.bestidea.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zendevik.bestidea.TestApp.click;
import static zendevik.bestidea.TestApp.type;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendevik.bestidea.R;
import zendevik.bestidea.TestApp;
import zendevik.bestidea.activities.IdeasActivity;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private Activity signup;

    /**
     * Each test resets state, then goes from the login screen to SignupActivity.
     */
    @Before
    public void openSignup() throws Exception {
        TestApp.reset();
        Activity login = TestApp.start();
        click(login, R.id.link_signup);
        signup = TestApp.next();
        assertTrue(signup instanceof SignupActivity);
    }

    /**
     * Types email, password and confirmation, then presses signup.
     */
    private void fill(String email, String password, String again) {
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, password);
        type(signup, R.id.input_reEnterPassword, again);
        click(signup, R.id.btn_signup);
    }

    /**
     * Reads the error set on the given EditText, or null when none is set.
     */
    private CharSequence error(int id) {
        return ((EditText) signup.findViewById(id)).getError();
    }

    @Test
    public void newAccountReachesIdeas() throws Exception {
        fill("ann@example.com", "secret1", "secret1");
        // The account is created and signed in before the ideas screen opens, and the signup
        // screen finishes.
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(TestApp.next() instanceof IdeasActivity);
        assertTrue(signup.isFinishing());
        assertTrue(TestApp.logged("bestidea_signup_status=success"));
    }

    @Test
    public void badFieldsAreMarked() throws Exception {
        // "ann@" fails the email check and "abc" fails the password check.
        fill("ann@", "abc", "abc");
        assertEquals(signup.getString(R.string.enter_valid_email), error(R.id.input_email));
        assertEquals(signup.getString(R.string.enter_password), error(R.id.input_password));
        assertEquals(signup.getString(R.string.login_failed), TestApp.toast());

        // The passwords differ only in case, so only the confirmation field is marked and no
        // account is made.
        fill("ann@example.com", "secret1", "Secret1");
        assertNull(error(R.id.input_email));
        assertNull(error(R.id.input_password));
        assertEquals(signup.getString(R.string.password_do_not_match), error(R.id.input_reEnterPassword));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void takenEmailFails() throws Exception {
        TestApp.signUp("ann@example.com");
        FirebaseAuth.getInstance().signOut();
        TestApp.idle();
        // Drains any start recorded during the setup sign-up, so the null check at the end covers
        // only this attempt.
        shadowOf(signup).getNextStartedActivity();
        fill("ann@example.com", "secret1", "secret1");
        assertEquals(signup.getString(R.string.login_failed), TestApp.toast());
        // The signup button is enabled again after the failure.
        assertTrue(signup.findViewById(R.id.btn_signup).isEnabled());
        assertTrue(TestApp.logged("bestidea_signup_status=failed"));
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void privacyAndLoginLinks() throws Exception {
        TextView privacy = signup.findViewById(R.id.link_privacy_register);
        assertEquals("By registering I accept the privacy policy", privacy.getText().toString());
        privacy.performClick();
        Intent intent = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(signup.getString(R.string.link_privacy_policy), intent.getDataString());

        signup.onBackPressed();
        assertFalse(signup.isFinishing());
        click(signup, R.id.link_login);
        assertTrue(TestApp.next() instanceof LoginActivity);
        assertTrue(signup.isFinishing());

        // After the signup screen is destroyed, a sign-in elsewhere must not make it start an
        // activity.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(signup);
        TestApp.signUp("ann@example.com");
        TestApp.idle();
        assertNull(shadowOf(signup).getNextStartedActivity());
    }
}
