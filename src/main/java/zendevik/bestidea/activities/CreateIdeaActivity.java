/*
 * Form screen that creates a new idea record or edits an existing one in the Firebase Realtime
 * Database under the "ideas" node. When the launching intent carries an IDEA_ID extra, onCreate
 * reads that record once, fills the four text fields from it and keeps the loaded object in the
 * idea field. The menu's validate action runs validateForm, then submit, which passes the result
 * of buildIdea to saveIdea. A successful write logs an analytics event and closes the activity,
 * while a failed one shows the database error message. All form lookups go through
 * findCachedViewById.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.R;
import zendevik.bestidea.ResourceIds;
import zendevik.bestidea.model.Idea;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CreateIdeaActivity extends BaseAuthActivity {

    /**
     * Root reference of the database, assigned in onCreate before any load or save uses it.
     */
    private DatabaseReference databaseReference;
    /**
     * Idea loaded for editing. It stays null when no IDEA_ID was given or while the load is still
     * pending, and buildIdea then creates a new idea instead of updating this one.
     */
    private Idea idea;
    /**
     * Analytics instance from onCreate; saveIdea logs one event per successful write.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Writes the idea to ideas/<key> and reports the outcome asynchronously through the completion
     * listener. The key is chosen before the write, so an existing idea overwrites its own node
     * while a new one gets a fresh child.
     */
    private final void saveIdea(final Idea idea) {
        DatabaseReference ideaRef = null;
        // Ideas from buildIdea's create path carry an empty key, so they take the new-idea branch.
        String ideaKey = idea != null ? idea.getKey() : null;
        // An idea without a key is new and gets a generated one
        final boolean isNewIdea = ideaKey == null || ideaKey.length() == 0;
        if (isNewIdea) {
            // push() makes a child with a generated unique key without writing anything yet.
            ideaRef = databaseReference.child("ideas").push();

            if (idea != null) {
                // The generated key is copied into the idea before setValue, so the stored record
                // contains its own key and a later edit finds the same node.
                String key = ideaRef.getKey();
                Intrinsics.checkExpressionValueIsNotNull(key, "ideaRef.key");
                idea.setKey(key);
            }
        } else {
            // Editing rewrites the whole node at the idea's existing key; setValue replaces every
            // stored field, not just the changed ones.
            ideaRef = databaseReference.child("ideas").child( idea != null ? idea.getKey() : null);
        }

        if (ideaRef != null) {
            // setValue returns at once; the outcome arrives later in onComplete.
            ideaRef.setValue(idea, new DatabaseReference.CompletionListener() {
                @Override
                public final void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                    // On failure the activity stays open with the form still filled, so the user
                    // can try again.
                    if (databaseError != null) {
                        String message = databaseError.getMessage();
                        Intrinsics.checkExpressionValueIsNotNull(message, "databaseError.message");
                        showError(message);
                    } else {
                        // isNewIdea was captured before the write, so the event name reflects
                        // create versus edit even though a new idea's key has since been set.
                        if (isNewIdea) {
                            firebaseAnalytics.logEvent("bestidea_new_idea", new Bundle());
                        } else {
                            firebaseAnalytics.logEvent("bestidea_edit_idea", new Bundle());
                        }
                        // Closing only after a successful write keeps the form available when
                        // saving fails.
                        CreateIdeaActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Called only after validateForm succeeds; the write and the closing of the screen happen
     * asynchronously in saveIdea.
     */
    private final void submit() {
        Idea idea = buildIdea();
        saveIdea(idea);
    }

    /**
     * Returns the idea to save. In edit mode this is the loaded object with its four text fields
     * replaced by the form's contents, so its key, author and date are kept; otherwise it is a new
     * Idea built from the form, the signed-in user and the current time.
     */
    private final Idea buildIdea() {
        if (idea != null) {
            if (idea != null) {
                // getEditText is null only when the layout holds no EditText; this code throws in
                // that case.
                EditText titleEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaTitle)).getEditText();
                if (titleEditText == null) {
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(titleEditText, "form_ideaTitle.editText!!");
                String title = titleEditText.getText().toString();
                idea.setTitle(title);
            }

            if (idea != null) {
                EditText descEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaDesc)).getEditText();
                if (descEditText == null) {
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(descEditText, "form_ideaDesc.editText!!");
                String description = descEditText.getText().toString();
                idea.setDescription(description);
            }

            if (idea != null) {
                EditText whyEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaWhy)).getEditText();
                if (whyEditText == null) {
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(whyEditText, "form_ideaWhy.editText!!");
                String whyText = whyEditText.getText().toString();
                idea.setWhyText(whyText);
            }

            if (idea != null) {
                EditText businessModelEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).getEditText();
                if (businessModelEditText == null) {
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(businessModelEditText, "form_ideaBusinessModel.editText!!");
                String businessModelText = businessModelEditText.getText().toString();
                idea.setBusinessModelText(businessModelText);
            }

            // The same instance held in the idea field is returned, so the field itself now
            // carries the edited text.
            return idea;
        } else {
            // A missing user id or display name throws instead of producing an idea without an
            // author.
            String userId = getCurrentUserId();
            if (userId == null) {
                Intrinsics.throwNpe();
            }

            // Creation time in milliseconds since the epoch.
            long date = System.currentTimeMillis();
            String userName = getDisplayName();
            if (userName == null) {
                Intrinsics.throwNpe();
            }

            EditText titleEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaTitle)).getEditText();
            if (titleEditText == null) {
                throw null;
            }

            Intrinsics.checkExpressionValueIsNotNull(titleEditText, "form_ideaTitle.editText!!");
            String title = titleEditText.getText().toString();
            EditText descEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaDesc)).getEditText();
            if (descEditText == null) {
                throw null;
            }

            Intrinsics.checkExpressionValueIsNotNull(descEditText, "form_ideaDesc.editText!!");
            String description = descEditText.getText().toString();
            EditText whyEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaWhy)).getEditText();
            if (whyEditText == null) {
                throw null;
            }

            Intrinsics.checkExpressionValueIsNotNull(whyEditText, "form_ideaWhy.editText!!");
            String ideaWhyText = whyEditText.getText().toString();
            EditText businessModelEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).getEditText();
            if (businessModelEditText == null) {
                throw null;
            }

            Intrinsics.checkExpressionValueIsNotNull(businessModelEditText, "form_ideaBusinessModel.editText!!");
            String businessModelText = businessModelEditText.getText().toString();
            // The empty key makes saveIdea treat this as new and generate a key; the trailing
            // arguments are passed as they stand.
            return new Idea("", userId, date, userName, title, description, ideaWhyText, businessModelText, 0, 0, 768, null);
        }
    }

    /**
     * Errors from an earlier attempt are cleared first, so only the field failing this time shows
     * one. The fields are checked in the order title, description, why and business model; each
     * must be non-empty and no longer than its layout's counter maximum. The first failing field
     * gets the required-field error and focus, and the method returns false without checking the
     * rest. Example: a filled title with an empty description marks only the description and
     * returns false.
     */
    private final boolean validateForm() {
        ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaTitle)).setError((CharSequence)null);
        ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaDesc)).setError((CharSequence)null);
        ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaWhy)).setError((CharSequence)null);
        ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).setError((CharSequence)null);
        EditText titleEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaTitle)).getEditText();
        if (titleEditText == null) {
            throw null;
        } else {
            Intrinsics.checkExpressionValueIsNotNull(titleEditText, "form_ideaTitle.editText!!");
            String ideaTitle = titleEditText.getText().toString();
            EditText descEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaDesc)).getEditText();
            if (descEditText == null) {
                throw null;
            } else {
                Intrinsics.checkExpressionValueIsNotNull(descEditText, "form_ideaDesc.editText!!");
                String ideaDesc = descEditText.getText().toString();
                EditText whyEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaWhy)).getEditText();
                if (whyEditText == null) {
                    throw null;
                } else {
                    Intrinsics.checkExpressionValueIsNotNull(whyEditText, "form_ideaWhy.editText!!");
                    String ideaWhy = whyEditText.getText().toString();
                    EditText businessModelEditText = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).getEditText();
                    if (businessModelEditText == null) {
                        throw null;
                    } else {
                        Intrinsics.checkExpressionValueIsNotNull(businessModelEditText, "form_ideaBusinessModel.editText!!");
                        String ideaBusinessModel = businessModelEditText.getText().toString();
                        // Each failing branch sets cancel and focusView and then returns, so at
                        // most one field is flagged per call.
                        boolean cancel = false;
                        TextInputLayout focusView = null;
                        // Length is compared to the counter maximum set on the layout; for
                        // example, with a maximum of 50, a 51-character title fails with the same
                        // required-field message as an empty one.
                        if (!TextUtils.isEmpty(ideaTitle) && ideaTitle.length() <= ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaTitle)).getCounterMaxLength()) {
                            if (!TextUtils.isEmpty(ideaDesc) && ideaDesc.length() <= ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaDesc)).getCounterMaxLength()) {
                                if (!TextUtils.isEmpty(ideaWhy) && ideaWhy.length() <= ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaWhy)).getCounterMaxLength()) {
                                    if (!TextUtils.isEmpty(ideaBusinessModel) && ideaBusinessModel.length() <= ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).getCounterMaxLength()) {
                                        // All four fields passed and cancel is still false, so
                                        // this returns true.
                                        return !cancel;
                                    }

                                    ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).setError((CharSequence)this.getString(R.string.error_field_required));
                                    focusView = (TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaBusinessModel);
                                    cancel = true;
                                    if (cancel) {
                                        if (focusView == null) {
                                            Intrinsics.throwNpe();
                                        }

                                        focusView.requestFocus();
                                    }

                                    return !cancel;
                                }

                                ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaWhy)).setError((CharSequence)this.getString(R.string.error_field_required));
                                focusView = (TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaWhy);
                                cancel = true;
                                if (cancel) {
                                    if (focusView == null) {
                                        Intrinsics.throwNpe();
                                    }

                                    focusView.requestFocus();
                                }

                                return !cancel;
                            }

                            ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaDesc)).setError((CharSequence)this.getString(R.string.error_field_required));
                            focusView = (TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaDesc);
                            cancel = true;
                            if (cancel) {
                                if (focusView == null) {
                                    Intrinsics.throwNpe();
                                }

                                focusView.requestFocus();
                            }

                            return !cancel;
                        } else {
                            ((TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaTitle)).setError((CharSequence)this.getString(R.string.error_field_required));
                            focusView = (TextInputLayout) this.findCachedViewById(ResourceIds.Id.form_ideaTitle);
                            cancel = true;
                            if (cancel) {
                                if (focusView == null) {
                                    Intrinsics.throwNpe();
                                }

                                focusView.requestFocus();
                            }

                            return !cancel;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily created map from view id to the looked-up View, so each id is searched in the layout
     * only once.
     */
    private HashMap viewCache;

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View)viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DatabaseReference reference;
        FirebaseAnalytics analytics;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_idea);
        reference = FirebaseDatabase.getInstance().getReference();
        Intrinsics.checkExpressionValueIsNotNull(reference, "FirebaseDatabase.getInstance().reference");
        this.databaseReference = reference;
        analytics = FirebaseAnalytics.getInstance((Context)this);
        Intrinsics.checkExpressionValueIsNotNull(analytics, "FirebaseAnalytics.getInstance(this)");
        this.firebaseAnalytics = analytics;
        // Key of an existing idea passed by the caller; when it is absent the screen works in
        // create mode.
        String ideaId = this.getIntent().getStringExtra("IDEA_ID");
        if (ideaId != null) {
            // The indeterminate progress dialog covers the form until the record is read or the
            // read fails.
            final ProgressDialog progressDialog = new ProgressDialog((Context)this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(this.getString(R.string.loading_idea_info));
            progressDialog.show();
            // Re-read from the field assigned just above, so the uninitialized check does not
            // trigger.
            reference = this.databaseReference;
            if (reference == null) {
                Intrinsics.throwUninitializedPropertyAccessException("databaseReference");
            }

            // addListenerForSingleValueEvent reads the node once and then stops listening, so
            // later remote changes do not overwrite what the user types.
            reference.child("ideas").child(ideaId).addListenerForSingleValueEvent((ValueEventListener)(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue returns null when the node does not exist, leaving idea null. The
                    // fields are then set to null, which empties them, and saving creates a new
                    // idea.
                    CreateIdeaActivity.this.idea = dataSnapshot != null ? (Idea)dataSnapshot.getValue(Idea.class) : null;
                    EditText text = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaTitle)).getEditText();
                    if (text == null) {
                        throw null;
                    } else {
                        text.setText(idea != null ? idea.getTitle() : null);
                        text = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaDesc)).getEditText();
                        if (text == null) {
                            throw null;
                        } else {
                            text.setText(idea != null ? idea.getDescription() : null);
                            text = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaWhy)).getEditText();
                            if (text == null) {
                                throw null;
                            } else {
                                text.setText(idea != null ? idea.getWhyText() : null);
                                text = ((TextInputLayout) findCachedViewById(ResourceIds.Id.form_ideaBusinessModel)).getEditText();
                                if (text == null) {
                                    throw null;
                                } else {
                                    text.setText(idea != null ? idea.getBusinessModelText() : null);
                                    // The dialog is dismissed only after all four fields are
                                    // filled.
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The form is freed with a message; as with no stored idea, saving creates one.
                    progressDialog.dismiss();
                    Toast.makeText(CreateIdeaActivity.this, R.string.error_fetch_ideas, Toast.LENGTH_SHORT).show();
                }
            }));
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) {
            Intrinsics.throwNpe();
        }

        // The up button shows the platform's close icon. getSupportActionBar returns null when
        // there is no action bar, and the code throws in that case.
        actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        this.getMenuInflater().inflate(R.menu.menu_create_idea, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Because of &&, validateForm runs only for the validate item, and submit only when
        // validation passes.
        if (item.getItemId() == R.id.create_idea_action_validate && validateForm()) {
            this.submit();
        }

        // Every item, handled here or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The creation prompt appears on every resume, including a return from another screen.
        Toast.makeText((Context)this, R.string.prompt_idea_creation, Toast.LENGTH_LONG).show();
    }
}
