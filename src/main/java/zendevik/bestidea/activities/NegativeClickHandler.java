/*
 * Shared do-nothing handler for the "no" button of the delete confirmation. It is written as a
 * Kotlin one-argument function so that Anko's alert builder can take it.
 */
package zendevik.bestidea.activities;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class NegativeClickHandler extends Lambda implements Function1
{
    public static final NegativeClickHandler INSTANCE = new NegativeClickHandler();

    NegativeClickHandler()
    {
        super(1);
    }

    /**
     * The generic entry point Kotlin calls: it casts the argument, delegates to the typed invoke
     * and always returns Unit.
     */
    public Object invoke(Object dialog)
    {
        this.invoke((DialogInterface)dialog);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull DialogInterface it)
    {
        // Cancel: the comment is left as it is
    }
}
