/*
 * Runnable that clears dialog 3 and the activity's pending task and item, then loads one AudioItem
 * into the trackInfo fields and shows dialog 2.
 */
package net.mivorio.dev341420.app419979;

final class Audio321995ShowTrackDialog implements Runnable {
    final Audio321995 activity;
    final AudioItem item;

    Audio321995ShowTrackDialog(Audio321995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio321995.clearTrackInfoTask(activity);
        Audio321995.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        // Only the title and description come from the item, so the other fields are blanked to
        // keep an earlier track's values from staying on screen.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio321995.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
