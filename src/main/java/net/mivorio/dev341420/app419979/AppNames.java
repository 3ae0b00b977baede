/*
 * Resolves the app's display name in two steps. getNameResId reads the application's label
 * resource, and getName turns it into text, falling back to the package manager's label when the
 * id is 0.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;

/** The app's name for texts such as the share message. */
public final class AppNames {

    private AppNames() {
    }

    /** The string resource of the app's name, 0 when the app has none. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the app's label when the id is 0. */
    public static String getName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
