package zendevik.bestidea.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zendevik.bestidea.TestApp.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zendevik.bestidea.R;
import zendevik.bestidea.TestApp;

/** Create, edit, delete, like, log out, the rate prompt and the tour. */
@RunWith(RobolectricTestRunner.class)
public class IdeaActionsTest {
    private DatabaseReference root;
    private String me;

    /**
     * Each test starts signed in with an empty database. me is the signed-in user's id, used as
     * author or liker.
     */
    @Before
    public void signIn() throws Exception {
        me = TestApp.signIn();
        root = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Turns the asynchronous single-value read into a return value. The listener writes the
     * snapshot's value into a one-slot array, which the anonymous class can write to although the
     * array itself is final. idle then runs the callback before the slot is returned. A missing
     * node gives null.
     */
    public static Object read(DatabaseReference ref) {
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            // A cancelled read leaves the slot null, so it cannot be told apart from an empty
            // node.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * A child index among the laid-out rows, which equals the list position only while the list
     * sits at its top.
     */
    static View row(IdeasActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(position);
    }

    /**
     * ids and texts are parallel arrays: texts[i] goes into the field with id ids[i].
     */
    public static void fill(Activity form, String title, String description, String why, String model) {
        int[] ids = {R.id.form_ideaTitle, R.id.form_ideaDesc, R.id.form_ideaWhy, R.id.form_ideaBusinessModel};
        String[] texts = {title, description, why, model};
        for (int i = 0; i < ids.length; i++) {
            ((TextInputLayout) form.findViewById(ids[i])).getEditText().setText(texts[i]);
        }
    }

    /**
     * Taps the form's validate menu item. The idle lets the save and any finish of the form run
     * before the caller checks.
     */
    public static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.create_idea_action_validate);
        idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void createFromTheFab() throws Exception {
        // The launcher activity is the ideas list. The floating button starts the create form,
        // which TestApp.next picks up and starts.
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        ideas.findViewById(R.id.fab).performClick();
        Activity form = TestApp.next();
        assertTrue(form instanceof CreateIdeaActivity);

        // An empty title is refused with the required-field error, and focus moves to the title
        // field.
        fill(form, "", "d", "w", "m");
        save(form);
        TextInputLayout title = form.findViewById(R.id.form_ideaTitle);
        assertEquals(form.getString(R.string.error_field_required), title.getError());
        assertTrue(title.hasFocus());

        // A 301-character business model is refused too. The title, now filled, has its error
        // cleared, nothing is stored, and the form stays open.
        fill(form, "t", "d", "w", new String(new char[301]).replace('\0', 'x'));
        save(form);
        TextInputLayout model = form.findViewById(R.id.form_ideaBusinessModel);
        assertEquals(form.getString(R.string.error_field_required), model.getError());
        assertNull(title.getError());
        assertNull(read(root.child("ideas")));
        assertFalse(form.isFinishing());

        // A valid form saves, finishes, and logs the new-idea analytics event.
        fill(form, "Solar kettle", "d", "w", "m");
        save(form);
        assertTrue(form.isFinishing());
        assertTrue(TestApp.logged("bestidea_new_idea"));
        // The single stored idea keeps its push key in its key property and the signed-in user as
        // its author. The author name stored is her email address.
        java.util.Map<?, ?> stored = (java.util.Map<?, ?>) read(root.child("ideas"));
        assertEquals(1, stored.size());
        String key = (String) stored.keySet().iterator().next();
        java.util.Map<?, ?> idea = (java.util.Map<?, ?>) stored.get(key);
        assertEquals(key, idea.get("key"));
        assertEquals(me, idea.get("authorUid"));
        assertEquals("ann@example.com", idea.get("authorFullName"));

        // The list is resumed by hand, as happens on returning from the form. After that the new
        // title heads the list.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(ideas);
        idle();
        assertEquals("Solar kettle", IdeasTest.titles(ideas).get(0));
    }

    @Test
    public void authorEditsAnIdea() throws Exception {
        // "mine", stored last, shows in row 0, the only row with edit and remove controls.
        IdeasTest.store(root.child("ideas"), "other's", "someone", 0, 0);
        String key = IdeasTest.store(root.child("ideas"), "mine", me, 0, 0);
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        idle();
        assertTrue(TestApp.visible(row(ideas, 0).findViewById(R.id.editRemoveContainer)));
        assertFalse(TestApp.visible(row(ideas, 1).findViewById(R.id.editRemoveContainer)));

        row(ideas, 0).findViewById(R.id.editButton).performClick();
        Activity form = TestApp.next();
        assertEquals("mine", ((TextInputLayout) form.findViewById(R.id.form_ideaTitle)).getEditText().getText().toString());
        // A progress dialog was shown while the form loaded the idea and is closed once the title
        // is filled in.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));

        ((TextInputLayout) form.findViewById(R.id.form_ideaTitle)).getEditText().setText("mine, better");
        save(form);
        assertTrue(form.isFinishing());
        assertTrue(TestApp.logged("bestidea_edit_idea"));
        // Saving writes the new title into the same node, and no second idea is created.
        assertEquals("mine, better", read(root.child("ideas").child(key).child("title")));
        assertEquals(2, ((java.util.Map<?, ?>) read(root.child("ideas"))).size());

        // With deny set on the idea's path, opening the form again ends with the progress dialog
        // closed and the fetch-error toast shown.
        FirebaseDatabase.getInstance().deny("ideas/" + key);
        row(ideas, 0).findViewById(R.id.editButton).performClick();
        form = TestApp.next();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(form.getString(R.string.error_fetch_ideas), TestApp.toast());
    }

    @Test
    public void trashAsksThenDeletesTheIdeaItsCommentsAndLikes() throws Exception {
        // The idea gets one comment and one like, so the removal of both can be checked.
        String key = IdeasTest.store(root.child("ideas"), "mine", me, 0, 0);
        root.child("comments").child(key).push().setValue("a comment");
        root.child("likes").child(key).child(me).setValue(true);
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        idle();

        row(ideas, 0).findViewById(R.id.trashButton).performClick();
        // Answering no keeps the idea both in the list and in the store.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, IdeasActivity.getIdeas(ideas).size());
        assertNotNull(read(root.child("ideas").child(key)));

        row(ideas, 0).findViewById(R.id.trashButton).performClick();
        // Answering yes removes the idea from the list and removes its ideas, comments and likes
        // nodes.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, IdeasActivity.getIdeas(ideas).size());
        assertNull(read(root.child("ideas").child(key)));
        assertNull(read(root.child("comments").child(key)));
        assertNull(read(root.child("likes").child(key)));
    }

    @Test
    public void failedTrashKeepsCommentsAndLikes() throws Exception {
        String key = IdeasTest.store(root.child("ideas"), "mine", me, 0, 0);
        root.child("comments").child(key).push().setValue("a comment");
        root.child("likes").child(key).child(me).setValue(true);
        FirebaseDatabase.getInstance().deny("ideas/" + key);
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        idle();

        row(ideas, 0).findViewById(R.id.trashButton).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With deny set on the idea's path, the removal fails and the delete-error toast shows.
        // The comments and likes stay, so they are not removed when the idea's own removal fails.
        assertEquals(ideas.getString(R.string.error_delete_idea), TestApp.toast());
        assertNotNull(read(root.child("comments").child(key)));
        assertNotNull(read(root.child("likes").child(key)));
    }

    @Test
    public void likeAndUnlike() throws Exception {
        String key = IdeasTest.store(root.child("ideas"), "idea", "someone", 0, 0);
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        idle();
        // One tap records a like under the signed-in user, shows a visible count of 1, and sets
        // likesNumber to 1.
        LottieAnimationView like = row(ideas, 0).findViewById(R.id.like_button);
        like.performClick();
        idle();
        assertNotNull(read(root.child("likes").child(key).child(me)));
        TextView count = row(ideas, 0).findViewById(R.id.browse_likes);
        assertEquals("1", count.getText().toString());
        assertTrue(TestApp.visible(count));
        assertEquals(1L, read(root.child("ideas").child(key).child("likesNumber")));

        // A second tap removes the like. With no other likes, the idea's whole likes node is gone.
        like.performClick();
        idle();
        assertNull(read(root.child("likes").child(key)));
    }

    @Test
    public void logOutAfterConfirming() throws Exception {
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        // A Facebook access token is set so the test can see logout clear it as well.
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token", "1234567890", "7", null, null, null, null, null));
        shadowOf(ideas).clickMenuItem(R.id.action_logout);
        // Answering no keeps the user signed in and the activity open.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(ideas.isFinishing());

        shadowOf(ideas).clickMenuItem(R.id.action_logout);
        // Answering yes signs out of Firebase, clears the Facebook token, shows the goodbye toast
        // and finishes the activity.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(ideas.getString(R.string.see_you_later_msg), TestApp.toast());
        assertTrue(ideas.isFinishing());
    }

    @Test
    public void ratePromptAfterThreeDaysAndFiveLaunches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.start();
        // The install date is 60000 ms short of three days. This holds the prompt back:
        // TestApp.start plus three builds make four IdeasActivity creations, and neither the
        // fourth nor the fifth creation shows the prompt.
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 3 * IdeasTest.DAY + 60000).apply();
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(IdeasActivity.class).setup();
        }
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(IdeasActivity.class).setup();
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());

        // An install date exactly three days back lets the next creation show the prompt.
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 3 * IdeasTest.DAY).apply();
        // 0 stands for no button: that round cancels the dialog instead. Each round must log its
        // own result: No, Cancel, then Yes.
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE};
        String[] logged = {"bestidea_result=No", "bestidea_result=Cancel", "bestidea_result=Yes"};
        for (int i = 0; i < answers.length; i++) {
            // Removing "answered" lets the prompt show again in each round.
            app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit().remove("answered").apply();
            Robolectric.buildActivity(IdeasActivity.class).setup();
            AlertDialog prompt = latestAlert();
            assertTrue(prompt.isShowing());
            if (answers[i] == 0) {
                prompt.cancel();
            } else {
                prompt.getButton(answers[i]).performClick();
            }
            idle();
            assertTrue(TestApp.logged(logged[i]));
        }
        // The last round left "answered" set, so a further creation shows no prompt.
        Robolectric.buildActivity(IdeasActivity.class).setup();
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void tourRunsOnceOverTheFirstRow() throws Exception {
        IdeasTest.store(root.child("ideas"), "idea", "someone", 0, 0);
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        // One second of main-looper time lets the tour appear over the first row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) ideas.getWindow().getDecorView();
        int[] texts = {R.string.showcase_author, R.string.showcase_idea, R.string.showcase_like,
                R.string.showcase_comment, R.string.showcase_create};
        // The tour's box holds the step text as child 0 and the button that moves on as child 1.
        // The five steps run in the order of texts.
        for (int text : texts) {
            ViewGroup box = (ViewGroup) ((ViewGroup) decor.findViewWithTag("IDEA_PRESENTATION")).getChildAt(0);
            assertEquals(ideas.getString(text), ((TextView) box.getChildAt(0)).getText().toString());
            box.getChildAt(1).performClick();
        }
        // After the last step, the view tagged IDEA_PRESENTATION is removed.
        assertNull(decor.findViewWithTag("IDEA_PRESENTATION"));

        // A later IdeasActivity shows the same single idea but no tour, so the tour runs only
        // once.
        IdeasActivity again = Robolectric.buildActivity(IdeasActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, IdeasActivity.getIdeas(again).size());
        assertNull(again.getWindow().getDecorView().findViewWithTag("IDEA_PRESENTATION"));
    }
}
