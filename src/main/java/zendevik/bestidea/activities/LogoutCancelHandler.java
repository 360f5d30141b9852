/*
 * Provides the No button of the logout confirmation in IdeasActivity. It is one shared, stateless
 * Kotlin Function1 whose invoke casts its argument to DialogInterface and returns Unit.
 */
package zendevik.bestidea.activities;

import android.content.DialogInterface;

import kotlin.jvm.internal.Lambda;

final class LogoutCancelHandler extends Lambda implements kotlin.jvm.functions.Function1 {
  public static final LogoutCancelHandler INSTANCE;

  LogoutCancelHandler() {
    super(1);
  }

  static {
    LogoutCancelHandler handler = new LogoutCancelHandler();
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
