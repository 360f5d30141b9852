/*
 * Opens the comments dialog for one idea. A tap logs bestidea_try_comment, then fills a new
 * CommentsDialogFragment with the current user's id, their display name and the idea's key. It
 * then shows the dialog through a fragment transaction, tagged with the fragment's log tag.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.model.Idea;

import android.os.Bundle;
import android.view.View;

final class CommentClickListener implements View.OnClickListener {
  final IdeasActivity activity;
  final Idea idea;

  @Override
  public final void onClick(View view) {
    IdeasActivity.getFirebaseAnalytics(this.activity).logEvent("bestidea_try_comment", new Bundle());
    CommentsDialogFragment dialog = new CommentsDialogFragment();
    String value = this.activity.getCurrentUserId();
    // If the user id or display name is missing, NullPointerException is thrown before the dialog
    // is shown.
    if(value == null) {
      throw new NullPointerException();
    }

    dialog.setUserId(value);
    value = this.activity.getDisplayName();
    if(value == null) {
      throw new NullPointerException();
    }

    dialog.setUserName(value);
    dialog.setIdeaKey(this.idea.getKey());
    dialog.show(this.activity.getSupportFragmentManager().beginTransaction(), CommentsDialogFragment.Companion.getLogTag());
  }

  CommentClickListener(IdeasActivity activity, Idea idea) {
    this.activity = activity;
    this.idea = idea;
  }
}
