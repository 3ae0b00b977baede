package net.mivorio.dev341420.app419979;

final class Audio321994TrackInfoCallback implements TrackInfoListener {

	Audio321994TrackInfoCallback(Audio321994 a321994,AudioItem item) {
		outer = a321994;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		// Dialog 2 is shown last, after every field is set, so it reads the current values.
		outer.showDialog(2);
	}

	final Audio321994 outer;
	final AudioItem item;
}
