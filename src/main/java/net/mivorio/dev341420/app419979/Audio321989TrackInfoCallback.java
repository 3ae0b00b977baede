/*
 * Turns the tag lookup result for one AudioItem into the activity's track-info dialog. The item
 * gives the title and description, the TrackInfo gives artist, album and year, and the shoutcast
 * text is always blanked. Dialog 3 is removed first, and showingTrackInfo and the scroll reset are
 * set before showDialog(2) runs.
 */
package net.mivorio.dev341420.app419979;

final class Audio321989TrackInfoCallback implements TrackInfoListener {

	Audio321989TrackInfoCallback(Audio321989 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio321989 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio321989.clearTrackInfoLookup(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		Audio321989.resetTrackInfoScroll(this.activity);
		this.activity.showDialog(2);
	}
}
