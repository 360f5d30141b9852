/*
 * A fragment with no view, added to an activity under a fixed tag, turns the activity's lifecycle
 * callbacks into Lifecycle events for that activity's LifecycleRegistry. injectIfNeededIn installs
 * it, and dispatch picks the registry from the host. The create, start and resume callbacks first
 * notify an optional listener and then dispatch the event. Each dispatch happens after the
 * matching super call.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Headless fragment that forwards the lifecycle events of its host activity.
 */
public class g extends Fragment {
    private ActivityInitializationListener processListener;
    /**
     * The fragment is added only when the tag is not yet present, so repeated calls for the same
     * activity keep a single instance. executePendingTransactions runs the add at once instead of
     * leaving it queued.
     */
    public static void injectIfNeededIn(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            g reportFragment = new g();
            manager.beginTransaction().add(reportFragment, "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            manager.executePendingTransactions();
        }
    }

    /**
     * Each dispatchX helper skips a null listener, so the Lifecycle event is still dispatched when
     * no listener is set.
     */
    private void dispatchCreate(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onCreate();
        }
    }

    private void dispatchStart(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    private void dispatchResume(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onResume();
        }
    }

    /**
     * A LifecycleRegistryOwner host is handled first and returns, so the c_2 path is skipped for it.
     * A c_2 lifecycle that is not a LifecycleRegistry gets no event.
     */
    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof c_2) {
            Lifecycle lifecycle = ((c_2) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener hears about creation before the registry receives ON_CREATE; start and
        // resume use the same order.
        dispatchCreate(this.processListener);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
        // The listener reference is cleared only after the final ON_DESTROY event has been
        // dispatched.
        this.processListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchResume(this.processListener);
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatchStart(this.processListener);
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }

    /**
     * Only create, start and resume reach this listener; pause, stop and destroy go to the
     * Lifecycle alone.
     */
    interface ActivityInitializationListener {
        void onCreate();
        void onStart();
        void onResume();
    }
}
