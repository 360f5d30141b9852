package zendevik.bestidea;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public final class BestIdeaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this;

        // This call comes ahead of Fabric.with, so it runs before crash reporting is set up.
        vendor.library.android.startup.StartupInitializer.init(context);
        // Set the app up to use Fabric - error reporting tool.
        Fabric.with(context, new Crashlytics());
    }

}
