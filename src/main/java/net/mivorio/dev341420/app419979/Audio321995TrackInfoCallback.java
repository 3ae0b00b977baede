/*
 * Receives the result of a track-info lookup for one AudioItem, writes it into the Audio321995
 * activity's trackInfo fields and then opens dialog 2. A result that arrives after currentTask was
 * cleared is dropped. Otherwise dialog 3 is removed, and the task, scroll offset and pending item
 * are reset through Audio321995's static helpers before the dialog shows.
 */
package net.mivorio.dev341420.app419979;

final class Audio321995TrackInfoCallback implements TrackInfoListener {
    final Audio321995 activity;
    final AudioItem item;

    Audio321995TrackInfoCallback(Audio321995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // A lookup cancelled from its progress dialog or by onDestroy has had currentTask cleared
        // already; its result is dropped.
        if (activity.currentTask == null)
            return;
        activity.removeDialog(3);
        Audio321995.clearTrackInfoTask(activity);
        // Title and description always come from the item; only artist, album and year come from
        // the lookup.
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever info holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio321995.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio321995.clearPendingItem(activity);
        activity.showDialog(2);
    }
}
