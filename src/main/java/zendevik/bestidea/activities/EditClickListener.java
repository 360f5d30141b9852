/*
 * Opens the create screen for an existing idea: a tap passes the idea's key to
 * IdeasActivity.openCreateIdea, which puts it in the IDEA_ID extra.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.model.Idea;

import android.view.View;

final class EditClickListener implements View.OnClickListener {
  final IdeasActivity activity;
  final Idea idea;

  @Override
  public final void onClick(View view) {
    this.activity.openCreateIdea(this.idea.getKey());
  }

  EditClickListener(IdeasActivity activity, Idea idea) {
    this.activity = activity;
    this.idea = idea;
  }
}
