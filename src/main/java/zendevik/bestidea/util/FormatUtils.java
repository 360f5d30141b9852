package zendevik.bestidea.util;

import zendevik.bestidea.R;

import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Date;

import org.b.a.o;

/**
 * Format utility to include common methods for formatting
 */
public class FormatUtils {


    /**
     * The flags overload exists from API 24 (N) on. Older versions have only the one-argument
     * form, which is deprecated from 24.
     */
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Only the first non-zero field is reported, with its unit label; if every field is zero the
     * result is an empty string. For example, with zero in the first two fields and 3 in the
     * third, the result is "3 " plus the weeks label.
     */
    public static String getTimeAgo(Date date, Resources resources) {
        org.b.a.b_2 current = org.b.a.b_2.a();
        org.b.a.b_2 time = new org.b.a.b_2(date);
        o dif = new o(time, current);

        StringBuilder sb = new StringBuilder();
        if (dif.a() != 0)
            return sb.append(dif.a()).append(" ").append(resources.getString(R.string.value_years)).toString();

        if (dif.b() != 0)
            return sb.append(dif.b()).append(" ").append(resources.getString(R.string.value_months)).toString();

        if (dif.c() != 0)
            return sb.append(dif.c()).append(" ").append(resources.getString(R.string.value_weeks)).toString();

        if (dif.d() != 0)
            return sb.append(dif.d()).append(" ").append(resources.getString(R.string.value_days)).toString();

        if (dif.e() != 0)
            return sb.append(dif.e()).append(" ").append(resources.getString(R.string.value_hours)).toString();

        if (dif.f() != 0)
            return sb.append(dif.f()).append(" ").append(resources.getString(R.string.value_minutes)).toString();

        if (dif.g() != 0)
            return sb.append(dif.g()).append(" ").append(resources.getString(R.string.value_seconds)).toString();

        return "";
    }
}
