/*
 * Stand-in for the rate-this-app prompt library, under the shrunk names its callers use (not served
 * by any registry here). It counts launches and keeps the install date in shared preferences, and
 * shows the rate dialog once the condition is met, until it is answered.
 */
package com.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class b_2 {
    private static final String PREFERENCES = "rate_prompt";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static b_3 condition = new b_3(10, 10);
    private static a_2 callback;

    private b_2() {
    }

    /** The callback of the dialog's answers: a() yes, b() no, c() cancel. */
    public interface a_2 {
        void a();

        void b();

        void c();
    }

    /** The condition: installed at least days days ago and launched at least launches times. */
    public static final class b_3 {
        final int days;
        final int launches;

        public b_3(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    /** Counts a launch; the first call stores the install date. */
    public static void a(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("install_date")) {
            editor.putLong("install_date", System.currentTimeMillis());
        }
        editor.putInt("launches", preferences.getInt("launches", 0) + 1).apply();
    }

    public static void a(b_3 newCondition) {
        condition = newCondition;
    }

    public static void a(a_2 newCallback) {
        callback = newCallback;
    }

    public static void b(final Context context) {
        SharedPreferences preferences = preferences(context);
        long installedFor = System.currentTimeMillis() - preferences.getLong("install_date", System.currentTimeMillis());
        if (preferences.getBoolean("answered", false) || installedFor < condition.days * DAY_MILLIS
                || preferences.getInt("launches", 0) < condition.launches) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered(context);
                        if (callback != null) {
                            callback.a();
                        }
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered(context);
                        if (callback != null) {
                            callback.b();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.c();
                        }
                    }
                })
                .show();
    }

    private static void answered(Context context) {
        preferences(context).edit().putBoolean("answered", true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
