/*
 * Robolectric tests of the ideas screen's three tabs: Explore, Best and Mine. Each test seeds
 * ideas and their like records under the database root, starts the app and switches tabs through
 * the bottom navigation. It then compares the titles the activity holds, read through
 * IdeasActivity.getIdeas, with the expected order. Paging is driven by scrolling the RecyclerView
 * to its last row and is checked through adapter insert notifications. The @Before method signs in
 * and sets the shared ideas reference before every test.
 */
package zendevik.bestidea.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zendevik.bestidea.TestApp.idle;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendevik.bestidea.R;
import zendevik.bestidea.TestApp;
import zendevik.bestidea.model.Idea;
import zendevik.bestidea.model.Like;

/** Browsing the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class IdeasTest {
    /**
     * Milliseconds in one day, 24 × 3600 × 1000 = 86,400,000; the empty-state test uses it to
     * backdate an idea by three days.
     */
    static final long DAY = 24L * 3600 * 1000;
    private DatabaseReference ideas;

    @Before
    public void signIn() throws Exception {
        TestApp.signIn();
        ideas = FirebaseDatabase.getInstance().getReference().child("ideas");
    }

    /** Stores an idea with a pushed key, as the app does, and its likes; returns the key. */
    static String store(DatabaseReference ideas, String title, String authorUid, int likes, long age) {
        // push() makes the new key, and the key is written into the Idea itself, so the stored
        // record carries its own key.
        DatabaseReference ref = ideas.push();
        // The timestamp is now minus age, so age 0 makes the idea current and 3 * DAY makes it
        // three days old; likes fills the idea's count field.
        ref.setValue(new Idea(ref.getKey(), authorUid, System.currentTimeMillis() - age, "Someone", title,
                "description", "why", "business model", likes, 0));
        // Also writes one like record per counted like under likes/<key>/fan<i>, so likes = 7
        // writes fan0 to fan6 and the count matches the records.
        for (int i = 0; i < likes; i++) {
            FirebaseDatabase.getInstance().getReference().child("likes").child(ref.getKey()).child("fan" + i).setValue(new Like("fan" + i));
        }
        return ref.getKey();
    }

    /**
     * Returns the activity's loaded ideas in list order as titles; each element is cast to Idea
     * because it arrives as Object.
     */
    static List<String> titles(IdeasActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Object idea : IdeasActivity.getIdeas(activity)) {
            titles.add(((Idea) idea).getTitle());
        }
        return titles;
    }

    static void scrollToEnd(IdeasActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Targets the adapter's last index, count − 1, which is what makes the activity load its
        // next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        idle();
    }

    @Test
    public void exploreShowsNewestFirstInPagesOfFive() throws Exception {
        // Twelve ideas with equal age, stored in key order, so newest first means idea 11 leads
        // and idea 0 ends the list.
        for (int i = 0; i < 12; i++) {
            store(ideas, "idea " + i, "someone", 0, 0);
        }
        IdeasActivity activity = (IdeasActivity) TestApp.start();
        idle();
        assertEquals(List.of("idea 11", "idea 10", "idea 9", "idea 8", "idea 7"), titles(activity));
        final List<Integer> inserted = new ArrayList<>();
        IdeasActivity.getAdapter(activity).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
                inserted.add(count);
            }
        });
        scrollToEnd(activity);
        assertEquals(List.of("idea 11", "idea 10", "idea 9", "idea 8", "idea 7", "idea 6", "idea 5", "idea 4", "idea 3"), titles(activity));
        // The second page arrives as one insert of 4 rows at position 5, taking the list from 5 to
        // 9 titles rather than 10.
        assertEquals(List.of(5, 4), inserted);
        scrollToEnd(activity);
        scrollToEnd(activity);
        // The set size proves no title repeats across page boundaries, and the list size below
        // proves nothing else was added. With 9 loaded, only 3 ideas remain, so the extra scrolls
        // end at exactly 12.
        assertEquals(12, new HashSet<>(titles(activity)).size());
        assertEquals(12, titles(activity).size());
        assertEquals("idea 0", titles(activity).get(11));
    }

    @Test
    public void bestOrdersByLikesWithoutRepeatingTies() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Idea 3 gets 7 likes, idea 8 gets 2, and the rest get 0, so the ten untied-at-zero
            // ideas must fall back to newest first.
            store(ideas, "idea " + i, "someone", i == 3 ? 7 : i == 8 ? 2 : 0, 0);
        }
        IdeasActivity activity = (IdeasActivity) TestApp.start();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.action_best);
        idle();
        // Liked ideas come first, then the zero-like ideas newest first, skipping 8 and 3, which
        // are already shown. Across later pages, each tie must appear exactly once.
        assertEquals(List.of("idea 3", "idea 8", "idea 11", "idea 10", "idea 9"), titles(activity));
        scrollToEnd(activity);
        scrollToEnd(activity);
        scrollToEnd(activity);
        assertEquals(List.of("idea 3", "idea 8", "idea 11", "idea 10", "idea 9", "idea 7", "idea 6", "idea 5", "idea 4",
                "idea 2", "idea 1", "idea 0"), titles(activity));
    }

    @Test
    public void mineShowsOnlyTheUsersIdeas() throws Exception {
        // The signed-in user's uid marks two of the three ideas as the user's own.
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        store(ideas, "theirs", "someone", 0, 0);
        store(ideas, "mine 1", me, 0, 0);
        store(ideas, "mine 2", me, 0, 0);
        IdeasActivity activity = (IdeasActivity) TestApp.start();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.action_mine);
        idle();
        // Only the two own ideas are listed, newest first; the third is filtered out.
        assertEquals(List.of("mine 2", "mine 1"), titles(activity));
    }

    @Test
    public void emptyStateAndPullToRefresh() throws Exception {
        IdeasActivity activity = (IdeasActivity) TestApp.start();
        idle();
        // With nothing stored, the empty-state container and its text are both shown.
        assertTrue(TestApp.visible(activity.findViewById(R.id.emptyState)));
        assertTrue(TestApp.visible(activity.findViewById(R.id.emptyStateText)));

        store(ideas, "fresh", "someone", 0, 3 * DAY);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field so
        // onRefresh can be called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        assertEquals(List.of("fresh"), titles(activity));
        assertFalse(TestApp.visible(activity.findViewById(R.id.emptyState)));
        // After the reload, the list shows the new idea, the empty state hides, and the spinner is
        // off.
        assertFalse(refresh.isRefreshing());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TextView date = list.getChildAt(0).findViewById(R.id.browse_ideaDate);
        // The first row's date is the idea's age, 3 * DAY, formatted as relative time.
        assertEquals("3 days ago", date.getText().toString());
    }
}
