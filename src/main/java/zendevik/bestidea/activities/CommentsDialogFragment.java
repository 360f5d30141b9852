/*
 * Full-screen dialog that shows, adds and deletes the comments of one idea, stored in Firebase
 * Realtime Database under comments/<ideaKey>. onCreateView loads with ideaKey straight away, so
 * setIdeaKey, setUserId and setUserName must be called before the view is created. A value
 * listener rebuilds the shared comments list from the database. The adapter holds that same list
 * object, so the send button and the delete dialog change it first for instant display, then write
 * to the database. Both also write the list size to the idea's commentsCounter. The listener is
 * replaced on each refresh and removed in onDestroyView.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.R;
import zendevik.bestidea.model.Comment;
import zendevik.bestidea.util.FormatUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.anko.AlertBuilder;
import org.jetbrains.anko.AndroidDialogsKt;

public final class CommentsDialogFragment extends DialogFragment
{
    private HashMap viewCache;

    /**
     * This one list is shared with the adapter and is only cleared or changed in place, never
     * reassigned. Reassigning it would leave the adapter showing a stale list.
     */
    private List<Comment> comments = (List<Comment>)new ArrayList();
    private DatabaseReference databaseReference;
    private LinearLayoutManager linearLayoutManager;
    private CommentsDialogFragment.CommentsAdapter adapter;
    /**
     * Kept so the listener can be detached from comments/<ideaKey> later. That path must still use
     * the same ideaKey when it is removed.
     */
    private ValueEventListener commentsListener;
    private String userId = "";
    private String userName = "";
    private String ideaKey = "";
    public static final CommentsDialogFragment.Companion Companion = new CommentsDialogFragment.Companion();
    private static final String TAG = "CommentsDialog";

    public CommentsDialogFragment()
    {
    }

    /**
     * Lets the view holder's delete handler reach the fragment's adapter, and through it the
     * shared list.
     */
    @NotNull
    public static final CommentsAdapter getAdapter(CommentsDialogFragment fragment)
    {
        return fragment.adapter;
    }

    @NotNull
    public static final DatabaseReference getDatabaseReference(CommentsDialogFragment fragment)
    {
        return fragment.databaseReference;
    }

    // Loads the comments of the current idea into the list
    private final void loadComments(View view)
    {
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshCommentsLayout);
        // The spinner is turned off again in onDataChange or onCancelled.
        swipeRefreshLayout.setRefreshing(true);

        // onDataChange fires with the whole snapshot and again on every later change. Each time,
        // it rebuilds comments from the snapshot, so the list equals what is stored.
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                comments.clear();
                for (DataSnapshot ds: dataSnapshot.getChildren()) {
                    // A child that cannot be mapped to a Comment yields null and is skipped.
                    Comment comment = ds.getValue(Comment.class);
                    if (comment != null) {
                        comments.add(comment);
                    }
                }
                adapter.notifyDataSetChanged();
                // With comments present, the empty-state layout is hidden and the list scrolls to
                // its last item. An empty snapshot shows the empty state instead.
                if(comments.size() != 0) {
                    view.findViewById(R.id.emptyStateComments).setVisibility(View.INVISIBLE);
                    RecyclerView recyclerView = view.findViewById(R.id.commentsRecyclerView);
                    recyclerView.smoothScrollToPosition(comments.size() - 1);
                } else {
                    RelativeLayout emptyComments = view.findViewById(R.id.emptyStateComments);
                    emptyComments.setVisibility(View.VISIBLE);
                }
                SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshCommentsLayout);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshCommentsLayout)).setRefreshing(false);
                // The activity is null once the fragment is detached. In that case the toast is
                // skipped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    String error_fetch_ideas = getString(R.string.error_fetch_ideas);
                    Toast toast = Toast.makeText(activity, error_fetch_ideas, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        // A refresh replaces the listener of the previous load, and onDestroyView removes it.
        removeCommentsListener();
        commentsListener = valueEventListener;
        // addValueEventListener fires first with the current data and then on every later change
        // until removed.
        databaseReference.child("comments").child(ideaKey).addValueEventListener(valueEventListener);
    }

    private final void removeCommentsListener()
    {
        if (commentsListener != null) {
            databaseReference.child("comments").child(ideaKey).removeEventListener(commentsListener);
        }
    }

    @NotNull
    public static final List getComments(CommentsDialogFragment fragment)
    {
        return fragment.comments;
    }

    @NotNull
    public static final String getLogTag()
    {
        return TAG;
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container. The fragment manager adds the returned view
        // itself.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_comments, container, false);
        // Root of the database. Every path used here is built from it with child().
        databaseReference = FirebaseDatabase.getInstance().getReference();
        linearLayoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.commentsRecyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Passing the fragment lets each row compare its author with userId and reach the adapter
        // on delete.
        adapter = new CommentsAdapter(this, comments);
        RecyclerView commentsRecyclerView = view.findViewById(R.id.commentsRecyclerView);
        commentsRecyclerView.setAdapter(adapter);
        loadComments(view);
        SwipeRefreshLayout refreshViewListener = view.findViewById(R.id.swipeRefreshCommentsLayout);
        refreshViewListener.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the list right away, so only the spinner shows until the new snapshot
                // arrives.
                comments.clear();
                adapter.notifyDataSetChanged();
                loadComments(view);
            }
        } );
        ImageButton imageButton = view.findViewById(R.id.comment_send);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Rejects empty text and text longer than the layout's counter maximum. Example:
                // with a maximum of 200, 201 characters are refused. Both cases show the same
                // required-field error.
                TextInputLayout formComment = view.findViewById(R.id.form_comment);
                formComment.setError(null);
                final String str = formComment.getEditText().getText().toString();
                boolean hasText = !TextUtils.isEmpty(str);
                boolean validLength = false;
                if(hasText)
                {
                    int len = str.length();
                    int maxLength = formComment.getCounterMaxLength();
                    if(len <= maxLength)
                    {
                        validLength = true;
                    }
                }
                if(!validLength)
                {
                    formComment.setError(getString(R.string.error_field_required));
                    return;
                }

                // Starts with an empty key, which is replaced at push below before the write. The
                // time is in epoch milliseconds.
                Comment comment = new Comment("", str, System.currentTimeMillis(), getUserId(), getUserName());
                // Added locally first so it shows at once. The listener's next snapshot then
                // rebuilds the list from the stored data.
                comments.add(comment);
                adapter.notifyItemInserted(comments.size() - 1);
                RelativeLayout emptyLayout = view.findViewById(R.id.emptyStateComments);
                emptyLayout.setVisibility(View.INVISIBLE);
                RecyclerView commentsRecyclerView = view.findViewById(R.id.commentsRecyclerView);
                commentsRecyclerView.smoothScrollToPosition(comments.size() - 1);
                TextInputLayout form_comment = view.findViewById(R.id.form_comment);
                EditText editText = form_comment.getEditText();
                editText.setText("");
                DatabaseReference refNewCommentsCounter  = databaseReference.child("ideas").child(ideaKey).child("commentsCounter");
                // The counter takes the local list size. Example: 3 loaded comments plus this one
                // writes 4.
                refNewCommentsCounter.setValue(comments.size());
                // push creates a new unique child key on the client. The key is also kept inside
                // the comment, because delete uses it to find the stored node.
                DatabaseReference refNewComment = databaseReference.child("comments").child(ideaKey).push();
                String newKey = refNewComment.getKey();
                comment.setKey(newKey);
                refNewComment.setValue(comment);
            }
        });
        return view;
    }

    @NotNull
    public final String getUserId()
    {
        return this.userId;
    }

    public final void setUserId(@NotNull String uid)
    {
        this.userId = uid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        // The normal style with a custom theme. onStart then widens the window to full screen.
        setStyle(style, R.style.FullScreenDialogStyle);
    }

    @NotNull
    public final String getUserName()
    {
        return this.userName;
    }

    public final void setUserName(@NotNull String name)
    {
        this.userName = name;
    }

    @NotNull
    public final String getIdeaKey()
    {
        return this.ideaKey;
    }

    public final void setIdeaKey(@NotNull String key)
    {
        this.ideaKey = key;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog. The
        // window is sized in onStart, when the dialog exists.
        Dialog dialog = getDialog();
        if(dialog != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void clearViewCache()
    {
        if(this.viewCache != null)
        {
            this.viewCache.clear();
        }
    }

    /**
     * Renders the shared comments list. Each row gets the fragment so it can decide on edit and
     * delete controls.
     */
    public static final class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
        private final CommentsDialogFragment dialog;
        private final List<Comment> comments;

        @Override
        public int getItemCount() {
            return this.comments.size();
        }

        @Override
        public CommentViewHolder onCreateViewHolder(@NotNull ViewGroup containerParent,     int i)
        {
            View v = LayoutInflater.from(containerParent.getContext())
                    .inflate(R.layout.comment_view_item, containerParent, false);
            return new CommentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NotNull final CommentsDialogFragment.CommentsAdapter.CommentViewHolder holder, final int index)
        {
            // The position always points into the shared list, because every change to the list is
            // followed by a notify call.
            final Comment com = this.comments.get(index);

            holder.bind(this.dialog, com);
        }

        public CommentsAdapter(@NotNull CommentsDialogFragment dialog,     @NotNull List<Comment> comments)
        {
            super();
            this.dialog = dialog;
            this.comments = comments;
        }

        @NotNull
        public static final List getComments(CommentsDialogFragment.CommentsAdapter adapter)
        {
            return adapter.comments;
        }

        public static final class CommentViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Fills one row. The controls are shown or hidden on every bind, because recycled rows
             * keep the visibility of the comment they showed before.
             */
            public final void bind(@NotNull final CommentsDialogFragment dialog, @NotNull final Comment comment) {

                final View itemView = CommentViewHolder.this.itemView;

                TextView text  = (TextView) itemView.findViewById(R.id.browse_comment);
                text.setText((CharSequence) comment.getComment());

                TextView formattedDate = itemView.findViewById(R.id.browse_commentDate);

                // creationDate holds epoch milliseconds, as written by the send button.
                Date commentDate = new Date(comment.getCreationDate());
                String date = FormatUtils.getTimeAgo(commentDate, itemView.getResources());
                formattedDate.setText(date);

                TextView authorText = itemView.findViewById(R.id.browse_commentAuthor);
                String authorName = comment.getAuthorFullName();
                authorText.setText((CharSequence) authorName);

                // Only the author may edit or delete a comment
                if (Intrinsics.areEqual((Object)dialog.getUserId(), (Object)comment.getAuthorUid())) {
                    RelativeLayout editRemoveContainer = itemView.findViewById(R.id.editRemoveContainer);
                    editRemoveContainer.setVisibility(View.VISIBLE);
                    ImageButton editButton = itemView.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            Context localContext = itemView.getContext();
                            String str = "Coming soon";
                            Toast toast = Toast.makeText(localContext, str, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });

                    ImageButton trashButton = itemView.findViewById(R.id.trashButton);
                    // Asks for confirmation first. Only the positive button removes the comment.
                    trashButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            Context localContext = itemView.getContext();
                            String messageConfirmation = itemView.getContext().getString(R.string.delete_comment_confirmation);


                            final Function1<DialogInterface, Unit> yesListener = new Function1<DialogInterface, Unit>() {
                                @Override
                                public Unit invoke(DialogInterface dialogInterface) {
                                    // The index is looked up when "yes" is pressed, not taken from
                                    // the bound position, because earlier removals shift
                                    // positions. indexOf matches with Comment.equals, and gives -1
                                    // for a comment already removed, which then only goes from the
                                    // database.
                                    int index = CommentsAdapter.getComments(CommentsDialogFragment.getAdapter(dialog)).indexOf(comment);
                                    if (index != -1) {
                                        CommentsAdapter.getComments(CommentsDialogFragment.getAdapter(dialog)).remove(index);
                                        CommentsDialogFragment.getAdapter(dialog).notifyItemRemoved(index);
                                    }
                                    // The empty state is shown after the last comment goes,
                                    // whether or not this press removed one.
                                    if(CommentsAdapter.getComments(CommentsDialogFragment.getAdapter(dialog)).size() == 0) {
                                        View localView = dialog.getView();
                                        if (localView != null) {
                                            RelativeLayout emptyStateComments = localView.findViewById(R.id.emptyStateComments);
                                            if (emptyStateComments != null) {
                                                emptyStateComments.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                    // Written after the local removal. Example: 4 comments minus
                                    // this one writes 3.
                                    DatabaseReference refNewCommentsCounter = CommentsDialogFragment.getDatabaseReference(dialog).child("ideas").child(dialog.getIdeaKey()).child("commentsCounter");
                                    int size = CommentsAdapter.getComments(CommentsDialogFragment.getAdapter(dialog)).size();
                                    int nrComments = size;
                                    refNewCommentsCounter.setValue(nrComments);
                                    CommentsDialogFragment.getDatabaseReference(dialog).child("comments")
                                            .child(dialog.getIdeaKey()).child(comment.getKey()).removeValue();
                                    return Unit.INSTANCE;
                                }
                            };

                            final int titleId = R.string.confirmation_dialog_title;
                            Function1<AlertBuilder<? extends DialogInterface>, Unit> init = new Function1<AlertBuilder<? extends DialogInterface>, Unit>() {
                                @Override
                                public Unit invoke(AlertBuilder<? extends DialogInterface> builder) {
                                    String title = itemView.getContext().getString(titleId);
                                    builder.setTitle(title);
                                    builder.positiveButton(android.R.string.yes, yesListener);
                                    // The shared no-op handler, so "no" just closes the dialog.
                                    builder.negativeButton(android.R.string.no, NegativeClickHandler.INSTANCE);
                                    return Unit.INSTANCE;
                                }
                            };
                            // The title argument is null here because the init block sets the
                            // title itself.
                            AndroidDialogsKt.alert(localContext, messageConfirmation, null, init).show();
                        }
                    });

                } else {
                    RelativeLayout editRemoveContainer = itemView.findViewById(R.id.editRemoveContainer);
                    editRemoveContainer.setVisibility(View.INVISIBLE);
                }
            }

            public CommentViewHolder(@NotNull View itemView)
            {
                super(itemView);
            }

        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views once the fragment's view is gone, so they are not reused with a new
        // view. The comments listener stops with the view.
        this.clearViewCache();
        removeCommentsListener();
    }

    /**
     * Gives static access to the log tag through the Companion field.
     */
    public static final class Companion {

        private Companion() {
        }

        public final String getLogTag()
        {
            return CommentsDialogFragment.getLogTag();
        }
    }
}
