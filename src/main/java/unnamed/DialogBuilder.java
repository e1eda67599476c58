/*
 * Wraps an AlertDialog.Builder together with a context, so that titles, messages and buttons can
 * come either from string resources or from text passed in. Callers create one, set its parts
 * through the static methods, which all write into the one shared builder, and call show last.
 * show builds and displays the dialog from whatever was set before it. For each argument, the
 * defaults mask decides whether the value passed in or the resource is used.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds and shows an android.app.AlertDialog. The last argument of the constructor and of each static method
 * is a mask of the arguments left at their default, null: bit 0 stands for the first argument (after the
 * dialog, for a static method), bit 1 for the second, and so on. A text, when given, takes the place of the
 * string resource.
 */
public final class DialogBuilder {
    private final Context context;
    private final AlertDialog.Builder builder;

    public DialogBuilder(Context context, Integer themeResId, int defaults) {
        this.context = context;
        // Bit 1 marks themeResId as defaulted: defaults 2 builds with the context's default theme
        // even when a theme id is passed.
        builder = (defaults & 2) != 0 || themeResId == null
                ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeResId);
    }

    public static void title(DialogBuilder dialog, int res, CharSequence text, int defaults) {
        dialog.builder.setTitle(dialog.text(res, text, defaults));
    }

    /** With formatArgs, the message is the string resource formatted with them. */
    public static void message(DialogBuilder dialog, int res, CharSequence text, Object[] formatArgs, int defaults) {
        // Here bit 2 is formatArgs, the third argument after the dialog: defaults 4 ignores
        // formatArgs and falls back to text or the plain resource.
        dialog.builder.setMessage((defaults & 4) != 0 || formatArgs == null
                ? dialog.text(res, text, defaults) : dialog.context.getString(res, formatArgs));
    }

    /** A button without a listener only closes the dialog. */
    public static void positiveButton(DialogBuilder dialog, int res, CharSequence text,
            DialogInterface.OnClickListener listener, int defaults) {
        dialog.builder.setPositiveButton(dialog.text(res, text, defaults), (defaults & 4) != 0 ? null : listener);
    }

    public static void negativeButton(DialogBuilder dialog, int res, CharSequence text,
            DialogInterface.OnClickListener listener, int defaults) {
        dialog.builder.setNegativeButton(dialog.text(res, text, defaults), (defaults & 4) != 0 ? null : listener);
    }

    public void cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void show() {
        builder.show();
    }

    private CharSequence text(int res, CharSequence text, int defaults) {
        return (defaults & 2) != 0 || text == null ? context.getText(res) : text;
    }
}
