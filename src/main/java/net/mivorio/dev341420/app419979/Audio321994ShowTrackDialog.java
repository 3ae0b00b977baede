package net.mivorio.dev341420.app419979;

final class Audio321994ShowTrackDialog implements Runnable {

	Audio321994ShowTrackDialog(Audio321994 a321994,AudioItem item) {
		outer = a321994;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the track-info path, with no metadata. Here the pending item is cleared before
		// the fields are set.
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio321994 outer;
	final AudioItem item;
}
