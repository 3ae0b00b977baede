/*
 * Listener given to a stream-info lookup for one item of the Audio504177 screen. A finished lookup
 * goes, with its item, to the activity's showTrackInfo, which builds and shows the dialog. A
 * dialog result can instead record the stream URL in the activity's lastBadUrl field.
 */
package net.mivorio.dev341420.app419979;

import android.content.DialogInterface;

final class Audio504177StreamInfoCallback
		implements StreamInfoListener {
	final Audio504177 activity;
	final AudioItem item;

	Audio504177StreamInfoCallback(Audio504177 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onDialogResult(String url, int which) {
		// Only the neutral or positive button stores the url; any other button leaves lastBadUrl
		// unchanged.
		if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		activity.lastBadUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}
}
