/*
 * Ties one AudioItem to the activity for a stream-info lookup. onStreamInfo passes the result
 * unchanged, null or not, to activity.showTrackInfo with that item. onDialogResult may store a URL
 * in the activity's lastBadUrl.
 */
package net.mivorio.dev341420.app419979;

import android.content.DialogInterface;

final class Audio321989StreamInfoCallback implements StreamInfoListener {

	Audio321989StreamInfoCallback(Audio321989 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio321989 activity;
	final AudioItem item;

	public final void onDialogResult(String url, int which) {
		// Only the neutral or positive button records the url; any other result leaves lastBadUrl as
		// it was.
		if ((which == DialogInterface.BUTTON_NEUTRAL) || (which == DialogInterface.BUTTON_POSITIVE)) {
			this.activity.lastBadUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}
}
