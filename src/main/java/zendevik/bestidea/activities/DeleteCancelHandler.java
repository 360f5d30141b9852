/*
 * Provides the No button of the delete confirmation built by TrashClickListener. It is one shared,
 * stateless Kotlin Function1 whose invoke casts its argument to DialogInterface and returns Unit.
 */
package zendevik.bestidea.activities;

import android.content.DialogInterface;

import kotlin.jvm.internal.Lambda;

final class DeleteCancelHandler extends Lambda implements kotlin.jvm.functions.Function1 {
  public static final DeleteCancelHandler INSTANCE;

  DeleteCancelHandler() {
    super(1);
  }

  static {
    DeleteCancelHandler handler = new DeleteCancelHandler();
    INSTANCE = handler;
  }

  @Override
  public Object invoke(Object dialog) {
    this.onCancel((DialogInterface)dialog);
    return kotlin.Unit.INSTANCE;
  }

  // Cancelling only dismisses the dialog
  public final void onCancel(DialogInterface dialog) {
  }
}
