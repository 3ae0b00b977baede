/*
 * Runnable that ends a track-info lookup without any fetched metadata. It closes progress dialog
 * 3, clears the activity's running task and pending item, fills the title and description from the
 * item, blanks every other field and opens dialog 2.
 */
package net.mivorio.dev341420.app419979;

final class Audio321994ShowTrackDialog implements Runnable {

	Audio321994ShowTrackDialog(Audio321994 activity,AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the track-info path, with no metadata. Here the pending item is cleared before
		// the fields are set.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio321994 activity;
	final AudioItem item;
}
