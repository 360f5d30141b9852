/*
 * Stand-in for the startup library that sets up lifecycle reporting (not served by any registry
 * here): every activity created from now on gets the report fragment android.arch.lifecycle.g.
 */
package vendor.library.android.startup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public final class StartupInitializer {
    private StartupInitializer() {
    }

    public static void init(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                android.arch.lifecycle.g.injectIfNeededIn(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
