/*
 * Callback bound to one screen and one track. Stream info goes to the screen's showTrackInfo along
 * with that track, and a dialog result may store its url as the screen's lastBadUrl.
 */
package net.mivorio.dev341420.app419979;

import android.content.DialogInterface;

final class Audio504179StreamInfoCallback implements StreamInfoListener
{
    final Audio504179 activity;
    final AudioItem item;

    Audio504179StreamInfoCallback(Audio504179 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    public final void onDialogResult(String url, int which)
    {
        // Only the neutral or positive button records the url. Other values leave lastBadUrl
        // unchanged.
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE)
        {
            this.activity.lastBadUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // The item fixed at construction travels with the info, so the screen knows which track
        // the info describes.
        this.activity.showTrackInfo(this.item, info);
    }
}
