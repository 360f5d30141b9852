/*
 * Stand-in for a showcase (feature tour) sequence, under the shrunk name its callers use (not
 * served by any registry here). Each item is shown in turn as a dark overlay with its text below its
 * view; a tap on the dismiss text moves on. A sequence whose id has run to its end is not shown
 * again, and one already showing is not started twice.
 */
package e.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class f {
    private final Activity activity;
    private final String id;
    private final List<Object[]> items = new ArrayList<>();
    private j config = new j();

    public f(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void a(j config) {
        this.config = config;
    }

    public void a(View target, String content, String dismissText) {
        items.add(new Object[]{target, content, dismissText});
    }

    public void b() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (items.isEmpty() || activity.getSharedPreferences("showcase", Context.MODE_PRIVATE).getBoolean(id, false)
                || decor.findViewWithTag(id) != null) {
            return;
        }
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(id);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setClickable(true);
        overlay.setVisibility(View.INVISIBLE);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(decor, overlay, 0);
            }
        }, config.delay);
    }

    private void show(final ViewGroup decor, final FrameLayout overlay, final int index) {
        if (index == items.size()) {
            decor.removeView(overlay);
            activity.getSharedPreferences("showcase", Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
            return;
        }
        Object[] item = items.get(index);
        View target = (View) item[0];
        int[] location = new int[2];
        target.getLocationInWindow(location);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 32, 32, 32);
        box.setY(location[1] + target.getHeight());
        TextView content = new TextView(activity);
        content.setText((String) item[1]);
        content.setTextColor(Color.WHITE);
        TextView dismiss = new TextView(activity);
        dismiss.setText((String) item[2]);
        dismiss.setTextColor(Color.YELLOW);
        dismiss.setTypeface(Typeface.DEFAULT_BOLD);
        dismiss.setPadding(0, 24, 0, 0);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(decor, overlay, index + 1);
            }
        });
        box.addView(content);
        box.addView(dismiss);
        overlay.removeAllViews();
        overlay.addView(box);
        overlay.setVisibility(View.VISIBLE);
    }
}
