/*
 * Listener bound to one item for a track-info lookup. When a result arrives it closes progress
 * dialog 3 and clears the running task. It then takes the title and description from the item and
 * the artist, album and year from the result, and opens dialog 2.
 */
package net.mivorio.dev341420.app419979;

final class Audio321994TrackInfoCallback implements TrackInfoListener {

	Audio321994TrackInfoCallback(Audio321994 activity,AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A file or asset lookup carries no stream data, so this section is always emptied on this
		// path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		// Dialog 2 is shown last, after every field is set, so it reads the current values.
		activity.showDialog(2);
	}

	final Audio321994 activity;
	final AudioItem item;
}
