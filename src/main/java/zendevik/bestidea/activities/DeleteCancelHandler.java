package zendevik.bestidea.activities;

import android.content.DialogInterface;

import c.a.b.d_2;

/**
 * No-op handler for the delete dialog's cancel button. It holds no state, so one shared instance
 * serves every dialog.
 */
final class DeleteCancelHandler extends d_2 implements c.a.a.a_2 {
  public static final DeleteCancelHandler INSTANCE;

  DeleteCancelHandler() {
    super(1);
  }

  static {
    DeleteCancelHandler handler = new DeleteCancelHandler();
    INSTANCE = handler;
  }

  @Override
  public Object a(Object dialog) {
    this.onCancel((DialogInterface)dialog);
    return c.d_2.a;
  }

  // Cancelling only dismisses the dialog
  public final void onCancel(DialogInterface dialog) {
  }
}
