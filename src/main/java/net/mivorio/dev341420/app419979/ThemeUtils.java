/*
 * Reads attribute values through a context's theme. getThemeContext wraps a context in an overlay,
 * and the colour getters read through whatever theme the context they are given carries.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of the app theme and of the toolbar theme that the audio controls follow. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute refers to, or 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so when the attribute points at a resource, data is that resource
        // id rather than the value it resolves to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The colour of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // An unset attribute gives 0, which is fully transparent black.
        int color = array.getColor(0, 0);
        // recycle returns the array to a shared pool, so it must not be read after this.
        array.recycle();
        return color;
    }

    /** A context styled by the theme overlay, such as the toolbar theme. */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the primary colour when it has none. */
    public static int getSecondaryColor(Context themeContext, int primaryColor) {
        TypedArray array = themeContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // The primary colour the caller passes is the fallback when the theme lacks the attribute.
        int color = array.getColor(0, primaryColor);
        array.recycle();
        return color;
    }
}
