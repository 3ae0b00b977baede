package net.mivorio.dev341420.app419979;

final class Audio321991TrackInfoCallback implements TrackInfoCallback {
	final Audio321991 audio;
	final AudioItem item;

	Audio321991TrackInfoCallback(Audio321991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();

		audio.trackInfoTitle = item.title;
		if (info != null) {
	    	audio.trackInfoArtist = info.artist;
	    	audio.trackInfoAlbum = info.album;
	    	audio.trackInfoYear = info.year;
	    }
	    else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
	    }
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoCurrentVolume();
		audio.showingTrackInfo = true;
		audio.setTrackInfoVolumeActions();
		audio.showDialog(2);
	}

}
