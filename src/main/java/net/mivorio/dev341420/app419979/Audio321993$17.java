package net.mivorio.dev341420.app419979;

final class Audio321993$17 implements TrackInfoListener {
	final Audio321993 audio;
	final AudioItem item;
	
	Audio321993$17(Audio321993 audio321993, AudioItem audioitem) {
		super();
		this.audio = audio321993;
		this.item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.audio.removeDialog(3);
		this.audio.dismissLoadingDialog();
		this.audio.trackInfoTitle = this.item.title;
		if (trackinfo != null) {
			this.audio.trackInfoArtist = trackinfo.artist;
			this.audio.trackInfoAlbum = trackinfo.album;
			this.audio.trackInfoYear = trackinfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfo();
		this.audio.showDialog(2);
	}
}
