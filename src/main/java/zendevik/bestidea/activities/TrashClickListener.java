package zendevik.bestidea.activities;

import zendevik.bestidea.model.Idea;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import c.a.b.d_2;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/**
 * Deletes an idea after confirmation. The cancel button uses the shared no-op DeleteCancelHandler.
 */
final class TrashClickListener implements View.OnClickListener {
  final IdeasActivity activity;
  final Idea idea;

  @Override
  public final void onClick(View view) {
    Context context = (Context)this.activity;
    String message = this.activity.getString(zendevik.bestidea.R.string.delete_idea_confirmation);
    org.a.a.c_2.a(context, (CharSequence)message, null, (c.a.a.a_2)(new DeleteDialog()), 2, null).a();
  }

  final class DeleteDialog extends d_2 implements c.a.a.a_2 {

    DeleteDialog() {
      super(1);
    }

    @Override
    public Object a(Object builder) {
      this.configure((org.a.a.a_2)builder);
      return c.d_2.a;
    }

    public final void configure(org.a.a.a_2<? extends DialogInterface> builder) {
      String title = TrashClickListener.this.activity.getString(zendevik.bestidea.R.string.confirmation_dialog_title);
      builder.a((CharSequence)title);
      final class DeleteConfirmListener extends d_2 implements c.a.a.a_2 {

        DeleteConfirmListener() {
          super(1);
        }

        @Override
        public Object a(Object dialog) {
          this.onConfirm((DialogInterface) dialog);
          return c.d_2.a;
        }

        public final void onConfirm(DialogInterface dialog) {
          IdeasActivity.getFirebaseAnalytics(TrashClickListener.this.activity).logEvent("bestidea_delete_idea", new Bundle());
          // The row is removed from the shared list and from the adapter before the database
          // delete finishes, so it disappears at once. Both steps use the index found here, before
          // removal.
          int ideaPosition = IdeasActivity.IdeaAdapter.getIdeas(IdeasActivity.getAdapter(TrashClickListener.this.activity)).indexOf(TrashClickListener.this.idea);
          IdeasActivity.IdeaAdapter.getIdeas(IdeasActivity.getAdapter(TrashClickListener.this.activity)).remove(ideaPosition);
          IdeasActivity.getAdapter(TrashClickListener.this.activity).d(ideaPosition);
          // The idea lives at ideas/<key>, and its comments and likes live at comments/<key> and
          // likes/<key>.
          DatabaseReference ideasReference = IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).a("ideas");
          // Once the idea is gone, drop its comments and likes as well
          ideasReference.a(TrashClickListener.this.idea.getKey()).a((DatabaseReference.CompletionListener)(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference reference) {
              IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).a("comments").a(TrashClickListener.this.idea.getKey()).b();
              IdeasActivity.getDatabaseReference(TrashClickListener.this.activity).a("likes").a(TrashClickListener.this.idea.getKey()).b();
            }
          }));
        }

      }

      builder.a(android.R.string.yes, (c.a.a.a_2)(new DeleteConfirmListener()));
      builder.b(android.R.string.no, (c.a.a.a_2)(DeleteCancelHandler.INSTANCE));
    }
  }

  TrashClickListener(IdeasActivity activity, Idea idea) {
    this.activity = activity;
    this.idea = idea;
  }
}
