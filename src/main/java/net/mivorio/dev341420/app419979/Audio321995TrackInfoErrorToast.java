/*
 * Runnable that removes dialog 3 from the given Audio321995 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321995TrackInfoErrorToast implements Runnable {
    final Audio321995 activity;

    Audio321995TrackInfoErrorToast(Audio321995 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
