/*
 * Stand-in for Anko's dialogs (not served by any registry here): alert builds an android AlertDialog
 * with the message, the title and the buttons that init adds.
 */
package org.jetbrains.anko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AndroidDialogsKt {
    private AndroidDialogsKt() {
    }

    public static AlertBuilder<DialogInterface> alert(Context context, CharSequence message, CharSequence title,
                                                      Function1<? super AlertBuilder<? extends DialogInterface>, Unit> init) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        AlertBuilder<DialogInterface> alert = new AlertBuilder<DialogInterface>() {
            @Override
            public void setTitle(CharSequence title) {
                builder.setTitle(title);
            }

            @Override
            public void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
                builder.setPositiveButton(buttonTextResource, listener(onClicked));
            }

            @Override
            public void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
                builder.setNegativeButton(buttonTextResource, listener(onClicked));
            }

            @Override
            public DialogInterface show() {
                return builder.show();
            }
        };
        if (title != null) {
            alert.setTitle(title);
        }
        if (init != null) {
            init.invoke(alert);
        }
        return alert;
    }

    private static DialogInterface.OnClickListener listener(final Function1<? super DialogInterface, Unit> onClicked) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClicked.invoke(dialog);
            }
        };
    }
}
