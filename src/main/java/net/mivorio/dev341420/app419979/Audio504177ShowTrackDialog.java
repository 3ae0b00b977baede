package net.mivorio.dev341420.app419979;

final class Audio504177ShowTrackDialog
		implements Runnable {
	final Audio504177 audio;
	final AudioItem item;

	Audio504177ShowTrackDialog(Audio504177 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but with no track: every field other than title
		// and description is blank.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
