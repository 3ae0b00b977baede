package net.mivorio.dev341420.app419979;

final class Audio321991ResetRunnable implements Runnable {
	final Audio321991 audio;
	final AudioItem item;
	Audio321991ResetRunnable(Audio321991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();
		audio.setTrackInfoVolumeActions();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoCurrentVolume();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
