package zendevik.bestidea.activities.login;

import android.content.DialogInterface;

import c.a.a.a_2;
import c.a.b.d_2;

/**
 * A single shared, stateless instance serves as the negative button action in the reset dialog.
 * Picking it sends nothing.
 */
final class CancelResetAction extends d_2 implements a_2 {
    public static final CancelResetAction INSTANCE;

    public Object a(Object dialog) {
        this.a((DialogInterface)dialog);
        return c.d_2.a;
    }

    // Declining the password reset needs no further action.
    public final void a(DialogInterface it) {
    }

    CancelResetAction() {
        super(1);
    }

    static {
        CancelResetAction instance = new CancelResetAction();
        INSTANCE = instance;
    }
}
