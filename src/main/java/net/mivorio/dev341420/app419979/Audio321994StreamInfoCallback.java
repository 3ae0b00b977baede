/*
 * Listener bound to one item for a stream-info lookup. A result is passed, together with that
 * item, to the activity's showTrackInfo. A neutral or positive dialog answer records the given url
 * as lastBadUrl.
 */
package net.mivorio.dev341420.app419979;

final class Audio321994StreamInfoCallback implements StreamInfoListener {

	Audio321994StreamInfoCallback(Audio321994 activity,AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onDialogResult(String url,int which) {
		// Only the neutral or positive button records the url. Any other result leaves
		// lastBadUrl unchanged.
		if (which == android.content.DialogInterface.BUTTON_NEUTRAL || which == android.content.DialogInterface.BUTTON_POSITIVE) {
			activity.lastBadUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item,streamInfo);
	}

	final Audio321994 activity;
	final AudioItem item;
}
