/*
 * Handles the trash button on an idea row. A tap opens a yes/no dialog. On Yes, the idea is
 * removed from the on-screen list first, then ideas/<key> is deleted from the database, followed
 * on success by comments/<key> and likes/<key>. DeleteDialog configures the builder, and its
 * nested DeleteConfirmListener does the removal. No runs DeleteCancelHandler, which does nothing.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.model.Idea;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.internal.Lambda;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

final class TrashClickListener implements View.OnClickListener {
  final IdeasActivity activity;
  final Idea idea;

  @Override
  public final void onClick(View view) {
    // alert builds the dialog from the message and DeleteDialog; show displays it.
    Context context = (Context)this.activity;
    String message = this.activity.getString(zendevik.bestidea.R.string.delete_idea_confirmation);
    org.jetbrains.anko.AndroidDialogsKt.alert(context, message, null, new DeleteDialog()).show();
  }

  final class DeleteDialog extends Lambda implements kotlin.jvm.functions.Function1 {

    DeleteDialog() {
      super(1);
    }

    @Override
    public Object invoke(Object builder) {
      this.configure((org.jetbrains.anko.AlertBuilder)builder);
      return kotlin.Unit.INSTANCE;
    }

    /**
     * Called by alert with the builder; it sets the title and both buttons.
     */
    public final void configure(org.jetbrains.anko.AlertBuilder<? extends DialogInterface> builder) {
      String title = TrashClickListener.this.activity.getString(zendevik.bestidea.R.string.confirmation_dialog_title);
      builder.setTitle(title);
      final class DeleteConfirmListener extends Lambda implements kotlin.jvm.functions.Function1 {

        DeleteConfirmListener() {
          super(1);
        }

        @Override
        public Object invoke(Object dialog) {
          this.onConfirm((DialogInterface) dialog);
          return kotlin.Unit.INSTANCE;
        }

        public final void onConfirm(DialogInterface dialog) {
          IdeasActivity.getFirebaseAnalytics(TrashClickListener.this.activity).logEvent("bestidea_delete_idea", new Bundle());
          // Finds the row with indexOf, which uses Idea's equals, in the adapter's list, the same
          // object the activity holds. The same index then goes to remove and to
          // notifyItemRemoved, so the list and the screen stay aligned. For example, removing
          // index 2 shifts the later rows up by one.
          int ideaPosition = IdeasActivity.IdeaAdapter.getIdeas(IdeasActivity.getAdapter(TrashClickListener.this.activity)).indexOf(TrashClickListener.this.idea);
          IdeasActivity.IdeaAdapter.getIdeas(IdeasActivity.getAdapter(TrashClickListener.this.activity)).remove(ideaPosition);
          IdeasActivity.getAdapter(TrashClickListener.this.activity).notifyItemRemoved(ideaPosition);
          // The database delete starts after the local removal, so the row is gone before the
          // result is known.
          DatabaseReference ideasReference = IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).child("ideas");
          // Once the idea is gone, drop its comments and likes as well
          ideasReference.child(TrashClickListener.this.idea.getKey()).removeValue((DatabaseReference.CompletionListener)(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference reference) {
              // A failed delete keeps all three and says so; the idea's row comes back on the next load.
              if (error != null) {
                Toast.makeText(TrashClickListener.this.activity, zendevik.bestidea.R.string.error_delete_idea, Toast.LENGTH_SHORT).show();
                return;
              }
              // These two removals have no completion listener, so their results go unchecked.
              IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).child("comments").child(TrashClickListener.this.idea.getKey()).removeValue();
              IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).child("likes").child(TrashClickListener.this.idea.getKey()).removeValue();
            }
          }));
        }

      }

      builder.positiveButton(android.R.string.yes, new DeleteConfirmListener());
      builder.negativeButton(android.R.string.no, DeleteCancelHandler.INSTANCE);
    }
  }

  TrashClickListener(IdeasActivity activity, Idea idea) {
    this.activity = activity;
    this.idea = idea;
  }
}
