/*
 * Runnable posted to open the track-info dialog using only the item's own title and description.
 * It closes progress dialog 3 and ends the pending lookup and item. It then fills the activity's
 * track-info fields and opens dialog 2 scrolled to the top.
 */
package net.mivorio.dev341420.app419979;

final class Audio504177ShowTrackDialog
		implements Runnable {
	final Audio504177 activity;
	final AudioItem item;

	Audio504177ShowTrackDialog(Audio504177 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but with no track: every field other than title
		// and description is blank.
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
}
