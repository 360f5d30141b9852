package zendevik.bestidea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import zendevik.bestidea.host.AppHost;

/** Helpers shared by the tests: a fresh stand-in state per test, and the app's own start. */
public final class TestApp {
    private TestApp() {
    }

    /** The stand-ins keep their state in statics, which outlive a test: start each test afresh. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowLog.clear();
    }

    /** A fresh state with ann@example.com signed in; returns her user id. */
    public static String signIn() throws Exception {
        reset();
        signUp("ann@example.com");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Creates an email account, which also signs it in. */
    public static void signUp(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
    }

    public static Activity start() throws Exception {
        return AppHost.startApp();
    }

    /** The activity that the app starts next, started; null if none was started. */
    public static Activity next() throws Exception {
        return AppHost.next(5000);
    }

    /** Runs what is due on the main thread, frames included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item -> item.msg.contains(text));
    }

    public static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
