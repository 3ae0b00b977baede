package net.mivorio.dev341420.app419979;

final class Audio504177TrackInfoCallback
		implements TrackInfoListener {
	final Audio504177 audio;
	final AudioItem item;

	Audio504177TrackInfoCallback(Audio504177 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// With no track, artist, album and year are blank rather than left from the last track.
		// Shoutcast is always cleared.
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}
}
