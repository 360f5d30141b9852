/*
 * Static helpers for display text. fromHtml turns an HTML string into styled text using the API
 * that matches the device's Android version. getTimeAgo renders the time elapsed since a date as a
 * single count followed by a unit label taken from string resources.
 */
package zendevik.bestidea.util;

import zendevik.bestidea.R;

import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Date;

import org.joda.time.Period;

/**
 * Format utility to include common methods for formatting
 */
public class FormatUtils {


    /**
     * Android N and later use the overload that takes a mode, here legacy mode; older versions
     * only have the single-argument form.
     */
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Reports only the largest non-zero field of the elapsed Period, checked from years down to
     * seconds. Example: a date 10 days and 3 hours ago gives 1 week and 3 days, so the result is
     * "1", a space and the weeks label. Under one second it returns an empty string, and a future
     * date gives negative counts.
     */
    public static String getTimeAgo(Date date, Resources resources) {
        org.joda.time.DateTime current = org.joda.time.DateTime.now();
        org.joda.time.DateTime time = new org.joda.time.DateTime(date);
        Period dif = new Period(time, current);

        StringBuilder sb = new StringBuilder();
        if (dif.getYears() != 0)
            return sb.append(dif.getYears()).append(" ").append(resources.getString(R.string.value_years)).toString();

        if (dif.getMonths() != 0)
            return sb.append(dif.getMonths()).append(" ").append(resources.getString(R.string.value_months)).toString();

        if (dif.getWeeks() != 0)
            return sb.append(dif.getWeeks()).append(" ").append(resources.getString(R.string.value_weeks)).toString();

        if (dif.getDays() != 0)
            return sb.append(dif.getDays()).append(" ").append(resources.getString(R.string.value_days)).toString();

        if (dif.getHours() != 0)
            return sb.append(dif.getHours()).append(" ").append(resources.getString(R.string.value_hours)).toString();

        if (dif.getMinutes() != 0)
            return sb.append(dif.getMinutes()).append(" ").append(resources.getString(R.string.value_minutes)).toString();

        if (dif.getSeconds() != 0)
            return sb.append(dif.getSeconds()).append(" ").append(resources.getString(R.string.value_seconds)).toString();

        return "";
    }
}
