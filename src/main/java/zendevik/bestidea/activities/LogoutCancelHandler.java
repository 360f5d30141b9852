package zendevik.bestidea.activities;

import android.content.DialogInterface;

import c.a.b.d_2;

/**
 * No-op handler for the logout dialog's cancel button. It holds no state, so one shared instance
 * serves every dialog.
 */
final class LogoutCancelHandler extends d_2 implements c.a.a.a_2 {
  public static final LogoutCancelHandler INSTANCE;

  LogoutCancelHandler() {
    super(1);
  }

  static {
    LogoutCancelHandler handler = new LogoutCancelHandler();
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
