/*
 * Listener for a track-info lookup of one item. When the track arrives, it closes progress dialog
 * 3 and ends the lookup. It then puts the item's title and description, plus the track's artist,
 * album and year, into the activity's track-info fields, and opens dialog 2 scrolled to the top.
 */
package net.mivorio.dev341420.app419979;

final class Audio504177TrackInfoCallback
		implements TrackInfoListener {
	final Audio504177 activity;
	final AudioItem item;

	Audio504177TrackInfoCallback(Audio504177 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// With no track, artist, album and year are blank rather than left from the last track.
		// Shoutcast is always cleared.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The pending item is dropped only after every field is set, just before dialog 2 is
		// requested.
		activity.clearPendingItem();
		activity.showDialog(2);
	}
}
