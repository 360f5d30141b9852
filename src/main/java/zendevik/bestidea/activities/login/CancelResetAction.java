/*
 * A single shared Function1 for the No button of the LoginActivity password-reset dialog; invoke
 * casts its argument to DialogInterface, calls the empty onCancel and returns Unit.
 */
package zendevik.bestidea.activities.login;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class CancelResetAction extends Lambda implements Function1 {
    public static final CancelResetAction INSTANCE;

    public Object invoke(Object dialog) {
        this.onCancel((DialogInterface)dialog);
        return kotlin.Unit.INSTANCE;
    }

    // Declining the password reset needs no further action.
    public final void onCancel(DialogInterface it) {
    }

    CancelResetAction() {
        // Arity 1 given to Lambda matches the one DialogInterface argument that invoke takes.
        super(1);
    }

    static {
        CancelResetAction instance = new CancelResetAction();
        INSTANCE = instance;
    }
}
