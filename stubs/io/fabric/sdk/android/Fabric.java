/*
 * Stand-in for Fabric, the crash-reporting host (not served by any registry here): starting it only
 * logs the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "Started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
