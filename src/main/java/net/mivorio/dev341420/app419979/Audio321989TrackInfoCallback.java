package net.mivorio.dev341420.app419979;

final class Audio321989TrackInfoCallback implements TrackInfoListener {

	Audio321989TrackInfoCallback	(Audio321989 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio321989 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio321989.clearTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		Audio321989.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
