/*
 * Checks where the app lands after SplashActivity: LoginActivity when signed out and IdeasActivity
 * when signed in. It also checks that pausing and resuming the splash still moves on and finishes
 * it. Finally, it checks that resuming the ideas screen after sign-out starts LoginActivity. The
 * state is reset before each test.
 */
package zendevik.bestidea.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zendevik.bestidea.TestApp;
import zendevik.bestidea.activities.login.LoginActivity;

/** Start and the sign-in check on resume. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void reset() throws Exception {
        TestApp.reset();
    }

    @Test
    public void signedOutStartLandsOnLogin() throws Exception {
        assertTrue(TestApp.start() instanceof LoginActivity);
    }

    @Test
    public void signedInStartLandsOnIdeas() throws Exception {
        TestApp.signUp("ann@example.com");
        assertTrue(TestApp.start() instanceof IdeasActivity);
    }

    @Test
    public void leavingTheSplashWithinItsWaitStillMovesOn() throws Exception {
        // setup() takes the splash through create, start and resume; pause().resume() then leaves
        // it and returns before it moves on.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().resume();
        Activity next = TestApp.next();
        assertTrue(next instanceof LoginActivity);
        // Besides reaching LoginActivity, the splash finishes itself, so it does not stay on the
        // back stack.
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void resumeWhileSignedOutGoesToLogin() throws Exception {
        TestApp.signUp("ann@example.com");
        Activity ideas = TestApp.start();
        TestApp.idle();
        // Signing out while IdeasActivity is open; only the resume below should react.
        FirebaseAuth.getInstance().signOut();
        // onResume is driven directly on the already-running activity, and the activity it starts
        // is read from its shadow.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(ideas);
        Intent intent = org.robolectric.Shadows.shadowOf(ideas).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
    }
}
