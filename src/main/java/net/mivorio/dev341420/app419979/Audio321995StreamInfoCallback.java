/*
 * Routes the outcome of a stream-info lookup back to the Audio321995 instance and the AudioItem
 * captured at construction. onStreamInfo passes both, with the result, to the static
 * Audio321995.showStreamInfo, and onDialogResult may store the given URL in the activity's
 * lastBadUrl.
 */
package net.mivorio.dev341420.app419979;

import android.content.DialogInterface;

/**
 * Callback bound to the Audio321995 and the item it was created for.
 */
final class Audio321995StreamInfoCallback implements StreamInfoListener {
    final Audio321995 activity;
    final AudioItem item;

    Audio321995StreamInfoCallback(Audio321995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onDialogResult(String url, int which) {
        // Only the neutral or positive button stores url in lastBadUrl; any other result leaves it
        // unchanged.
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE)
            activity.lastBadUrl = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio321995.showStreamInfo(activity, item, info);
    }
}
