/*
 * Ad loading calls whose only effect is removing every child view from the given container.
 */
package net.mivorio.dev341420.app419979;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: loading an ad leaves its layout
 * empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        // The two-argument form passes the CONTENT placement.
        loadAd(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /** Restarts the ad interval; nothing to restart without an ad network. */
    public static void reset() {
    }
}
