/*
 * Fills the activity's track-info fields from a bare AudioItem and opens dialog 2; it runs as a
 * Runnable. Dialog 3 is removed and the two static Audio321989 helpers run first. Then the fields
 * and showingTrackInfo are set, so all of them are in place before showDialog(2).
 */
package net.mivorio.dev341420.app419979;

final class Audio321989ShowTrackDialog implements Runnable {

	Audio321989ShowTrackDialog(Audio321989 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio321989 activity;
	final AudioItem item;

	@Override
	public final void run() {
		// This path has no track metadata, so only title and description come from the item and
		// every other field is blanked.
		this.activity.removeDialog(3);
		Audio321989.clearTrackInfoLookup(this.activity);
		// Here the scroll offset is reset before the fields are set.
		Audio321989.resetTrackInfoScroll(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
