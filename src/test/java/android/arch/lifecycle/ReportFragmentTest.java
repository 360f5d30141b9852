/*
 * Checks with Robolectric that an activity's LifecycleRegistry follows the activity through its
 * lifecycle once start-up has placed a fragment of type g under TAG. The first test drives one
 * activity through setup, pause, stop and destroy. It also checks that a further injectIfNeededIn
 * call adds no second fragment. The second test checks that an activity implementing c_2 also
 * reaches RESUMED.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lifecycle report fragment g, added by the app's start-up. */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {
    static final String TAG = "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag";

    /** As a library caller hands one in: an activity that owns a LifecycleRegistry. */
    public static class OwnerActivity extends Activity implements LifecycleRegistryOwner {
        /**
         * The activity itself is handed to the registry as its owner.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public LifecycleRegistry getLifecycle() {
            return registry;
        }
    }

    /** A c_2 owner whose lifecycle is a LifecycleRegistry. */
    public static class RegistryHolderActivity extends Activity implements c_2 {
        /**
         * The owner handed to the registry is a lambda that returns the registry itself.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(() -> this.registry);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /**
     * Counts the fragments of type g in the activity's framework fragment manager, so that
     * duplicates show up as a count above 1.
     */
    private static int reportFragments(Activity activity) {
        int count = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            count += fragment instanceof g ? 1 : 0;
        }
        return count;
    }

    @Test
    public void ownerFollowsItsActivityThroughTheReportFragment() {
        ActivityController<OwnerActivity> controller = Robolectric.buildActivity(OwnerActivity.class).setup();
        OwnerActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentByTag(TAG) instanceof g);
        // Calling injectIfNeededIn again after start-up must leave the count at 1.
        g.injectIfNeededIn(activity);
        assertEquals(1, reportFragments(activity));
        assertEquals(Lifecycle.State.RESUMED, activity.registry.getCurrentState());
        // Pausing and then stopping moves the registry down to CREATED, and destroying moves it to
        // DESTROYED.
        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, activity.registry.getCurrentState());
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.registry.getCurrentState());
    }

    @Test
    public void lifecycleOwnerWithARegistryGetsTheEventsToo() {
        RegistryHolderActivity activity = Robolectric.buildActivity(RegistryHolderActivity.class).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.registry.getCurrentState());
    }
}
