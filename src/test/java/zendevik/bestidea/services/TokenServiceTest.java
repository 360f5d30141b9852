/*
 * Finds the service the manifest registers for the INSTANCE_ID_EVENT action within the app's own
 * package and expects exactly one match. It then creates and starts that service by class name and
 * checks that it logs one "Refreshed token" line under its tag. The log is cleared first, so only
 * this start's lines are counted.
 */
package zendevik.bestidea.services;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The token refresh service, found and started as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    @Test
    public void refreshLogsItsLine() throws Exception {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        ShadowLog.clear();
        Robolectric.buildService(type, event).create().startCommand(0, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseIIDService");
        assertEquals(1, logs.size());
        assertEquals("Refreshed token", logs.get(0).msg);
    }
}
