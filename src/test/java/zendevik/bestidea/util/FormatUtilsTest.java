/*
 * Checks getTimeAgo on dates backdated from now: 800 days gives 2 years, 22 days gives 3 weeks,
 * and 5 hours 2 minutes gives 5 hours, so smaller units are dropped. No elapsed time gives an
 * empty string.
 */
package zendevik.bestidea.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Only the largest non-zero unit of the time since a date is shown. */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    /**
     * Turns an elapsed time into a date that far before now and formats it with the app's
     * resources.
     */
    private static String ago(long millis) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        return FormatUtils.getTimeAgo(new Date(System.currentTimeMillis() - millis), resources);
    }

    @Test
    public void largestUnitWins() {
        long day = 24L * 3600 * 1000;
        assertEquals("2 years ago", ago(800 * day));
        assertEquals("3 weeks ago", ago(22 * day));
        assertEquals("5 hours ago", ago(5 * 3600 * 1000 + 120000));
        assertEquals("", ago(0));
    }
}
