package net.mivorio.dev341420.app419979;

final class Audio321990$18 implements Runnable {

	Audio321990$18	(Audio321990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio321990 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// This path has no track metadata, so only title and description come from the item and
		// every other field is blanked.
		this.outer.removeDialog(3);
		Audio321990.clearTrackInfo(this.outer);
		// Here the dialog is prepared before the fields are set.
		Audio321990.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio321990.refreshTrackInfoFields(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
