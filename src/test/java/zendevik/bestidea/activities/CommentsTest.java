/*
 * Drives the comments dialog under Robolectric. Each test starts from a fresh signed-in state with
 * one idea by another author, may store comments straight into the database, then starts the app
 * and opens the dialog from the first idea row. Assertions check both the dialog's in-memory list,
 * through CommentsDialogFragment.getComments, and the stored comments/<ideaKey> node, through
 * IdeaActionsTest.read. Every action that starts database work is followed by idle, so queued
 * callbacks run before anything is checked.
 */
package zendevik.bestidea.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zendevik.bestidea.TestApp.idle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zendevik.bestidea.R;
import zendevik.bestidea.TestApp;
import zendevik.bestidea.model.Comment;

/** The comments dialog. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private DatabaseReference root;
    private String me;
    private String ideaKey;

    /**
     * TestApp.signIn clears the shared state first, so nothing carries over between tests, and
     * ideaKey is the single stored idea, shown in row 0.
     */
    @Before
    public void signIn() throws Exception {
        me = TestApp.signIn();
        root = FirebaseDatabase.getInstance().getReference();
        ideaKey = IdeasTest.store(root.child("ideas"), "idea", "someone", 0, 0);
    }

    /**
     * The comment's key property copies its push key, and its date lies age milliseconds in the
     * past. For example, storeComment("first", "someone", 2 * IdeasTest.DAY) is shown as "2 days
     * ago".
     */
    private void storeComment(String text, String authorUid, long age) {
        DatabaseReference ref = root.child("comments").child(ideaKey).push();
        ref.setValue(new Comment(ref.getKey(), text, System.currentTimeMillis() - age, authorUid, "Someone"));
    }

    /**
     * Opens the dialog the way a user does, by tapping row 0's comment button, then looks it up by
     * its fragment tag. The result is null if no fragment has that tag.
     */
    private CommentsDialogFragment open() throws Exception {
        IdeasActivity ideas = (IdeasActivity) TestApp.start();
        idle();
        IdeaActionsTest.row(ideas, 0).findViewById(R.id.comment_button).performClick();
        idle();
        return (CommentsDialogFragment) ideas.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
    }

    /**
     * Reads the dialog's backing list rather than its views, so comments scrolled out of sight
     * still count.
     */
    private static List<String> texts(CommentsDialogFragment dialog) {
        List<String> texts = new ArrayList<>();
        for (Object comment : CommentsDialogFragment.getComments(dialog)) {
            texts.add(((Comment) comment).getComment());
        }
        return texts;
    }

    /**
     * The position is a child index among the laid-out rows, which matches list order only while
     * the list sits at its top.
     */
    private static View row(CommentsDialogFragment dialog, int position) {
        return ((RecyclerView) dialog.getView().findViewById(R.id.commentsRecyclerView)).getChildAt(position);
    }

    /**
     * The idle after the click lets the write and the list update finish before the caller checks
     * them.
     */
    private void send(CommentsDialogFragment dialog, String text) {
        ((TextInputLayout) dialog.getView().findViewById(R.id.form_comment)).getEditText().setText(text);
        dialog.getView().findViewById(R.id.comment_send).performClick();
        idle();
    }

    /**
     * Returns a map from push key to comment properties, or null once no comment is stored under
     * the idea.
     */
    private Map<?, ?> stored() {
        return (Map<?, ?>) IdeaActionsTest.read(root.child("comments").child(ideaKey));
    }

    @Test
    public void listAndPost() throws Exception {
        storeComment("first", "someone", 2 * IdeasTest.DAY);
        storeComment("second", "someone", 0);
        CommentsDialogFragment dialog = open();
        // Comments are listed oldest first: "first" is two days older than "second".
        assertEquals(List.of("first", "second"), texts(dialog));
        assertEquals("2 days ago", ((TextView) row(dialog, 0).findViewById(R.id.browse_commentDate)).getText().toString());
        assertEquals("Someone", ((TextView) row(dialog, 0).findViewById(R.id.browse_commentAuthor)).getText().toString());

        send(dialog, "third");
        assertEquals(List.of("first", "second", "third"), texts(dialog));
        assertEquals("", ((TextInputLayout) dialog.getView().findViewById(R.id.form_comment)).getEditText().getText().toString());
        assertEquals(3, stored().size());
        // Each stored comment's key property must equal the name of the node it lives under.
        for (Map.Entry<?, ?> entry : stored().entrySet()) {
            assertEquals(entry.getKey(), ((Map<?, ?>) entry.getValue()).get("key"));
        }
        // The idea's counter matches the three comments now stored.
        assertEquals(3L, IdeaActionsTest.read(root.child("ideas").child(ideaKey).child("commentsCounter")));

        SwipeRefreshLayout refresh = dialog.getView().findViewById(R.id.swipeRefreshCommentsLayout);
        // No swipe gesture is simulated, so the refresh listener is taken from the layout's
        // private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        send(dialog, "fourth");
        // After a refresh and a new post the list holds four comments with none repeated, and the
        // refresh spinner is off.
        assertEquals(List.of("first", "second", "third", "fourth"), texts(dialog));
        assertFalse(refresh.isRefreshing());

        // Once dismissed, the dialog takes no more updates: a comment stored afterwards leaves its
        // list at four.
        dialog.dismiss();
        idle();
        storeComment("after closing", "someone", 0);
        idle();
        assertEquals(4, texts(dialog).size());
    }

    @Test
    public void emptyStateAndRefusedComments() throws Exception {
        CommentsDialogFragment dialog = open();
        assertTrue(TestApp.visible(dialog.getView().findViewById(R.id.emptyStateComments)));
        TextInputLayout form = dialog.getView().findViewById(R.id.form_comment);
        // Tries an empty text and a text of x characters one longer than the counter's maximum, n
        // + 1 for a maximum of n. Both are refused with the required-field error, and nothing is
        // stored.
        for (String text : new String[]{"", new String(new char[form.getCounterMaxLength() + 1]).replace('\0', 'x')}) {
            send(dialog, text);
            assertEquals(dialog.getString(R.string.error_field_required), form.getError());
            assertNull(stored());
        }
        send(dialog, "fine");
        assertNull(form.getError());
        // An accepted comment clears the error and hides the empty-state view.
        assertFalse(TestApp.visible(dialog.getView().findViewById(R.id.emptyStateComments)));

        // Deleting the only comment brings back the empty state and leaves no comments node at
        // all.
        row(dialog, 0).findViewById(R.id.trashButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(TestApp.visible(dialog.getView().findViewById(R.id.emptyStateComments)));
        assertNull(stored());
    }

    @Test
    public void authorEditsOrDeletesOwnComment() throws Exception {
        storeComment("theirs", "someone", 1000);
        storeComment("mine", me, 0);
        CommentsDialogFragment dialog = open();
        // Edit and remove controls show only on the signed-in user's own comment. "mine" is the
        // newer comment, so it sits in row 1.
        assertFalse(TestApp.visible(row(dialog, 0).findViewById(R.id.editRemoveContainer)));
        assertTrue(TestApp.visible(row(dialog, 1).findViewById(R.id.editRemoveContainer)));

        row(dialog, 1).findViewById(R.id.editButton).performClick();
        // The edit button shows a "Coming soon" toast instead of opening an editor.
        assertEquals("Coming soon", TestApp.toast());

        row(dialog, 1).findViewById(R.id.trashButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, stored().size());

        row(dialog, 1).findViewById(R.id.trashButton).performClick();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Two confirmation dialogs are opened for the same comment and both are accepted. The
        // result is one deletion: "theirs" is left in the list and in the store, and the counter
        // reads 1.
        row(dialog, 1).findViewById(R.id.trashButton).performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("theirs"), texts(dialog));
        assertEquals(1, stored().size());
        assertEquals(1L, IdeaActionsTest.read(root.child("ideas").child(ideaKey).child("commentsCounter")));
    }
}
