/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio504179TrackInfoErrorToast
        implements Runnable
{
    final Audio504179 activity;

    Audio504179TrackInfoErrorToast(Audio504179 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
