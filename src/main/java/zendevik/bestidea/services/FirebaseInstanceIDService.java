/*
 * Handles instance ID token refreshes: onTokenRefresh reads the current token, logs only a fixed
 * message rather than the token itself, and passes the token to sendTokenToServer.
 */
package zendevik.bestidea.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public final class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final String logTag = "FirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String token = instanceId.getToken();
        String logTag = this.logTag;
        String message = "Refreshed token";
        Log.d(logTag, message);
        this.sendTokenToServer(token);
    }

    private final void sendTokenToServer(String token) {
    }
}
