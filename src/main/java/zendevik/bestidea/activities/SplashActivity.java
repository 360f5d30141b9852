package zendevik.bestidea.activities;

import zendevik.bestidea.R;

import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that waits, then navigates according to the authentication state.
 */
public final class SplashActivity extends BaseAuthActivity {
    private Timer timer;

    private HashMap viewCache;

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View)viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void checkAuthentication() {
        // After 3000 ms the splash closes and navigation follows the authentication state. This
        // runs on the timer's thread, not the main thread. Each resume gets a new Timer, because
        // onPause cancels the last one.
        this.timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SplashActivity.this.finish();
                SplashActivity.this.navigateByAuthState();
            }
        }, 3000L);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any pending navigation once the screen leaves the foreground. A cancelled Timer
        // accepts no new tasks; the next resume schedules on a new one.
        this.timer.cancel();
    }
}
