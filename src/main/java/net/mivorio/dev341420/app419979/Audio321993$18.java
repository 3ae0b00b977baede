package net.mivorio.dev341420.app419979;

final class Audio321993$18 implements Runnable {
	final Audio321993 audio;
	final AudioItem item;
	
	Audio321993$18(Audio321993 audio321993, AudioItem audioitem) {
		super();
		this.audio = audio321993;
		this.item = audioitem;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.dismissLoadingDialog();
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
