package net.mivorio.dev341420.app419979;

final class Audio321989ShowTrackDialog implements Runnable {

	Audio321989ShowTrackDialog	(Audio321989 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio321989 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// This path has no track metadata, so only title and description come from the item and
		// every other field is blanked.
		this.outer.removeDialog(3);
		Audio321989.clearTrackInfo(this.outer);
		// Here the dialog is prepared before the fields are set.
		Audio321989.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
