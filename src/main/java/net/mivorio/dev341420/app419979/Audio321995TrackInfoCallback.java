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
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The shoutcast field is always cleared here, whatever info holds.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio321995.resetTrackInfoScroll(activity);
        activity.trackInfoShowing = true;
        Audio321995.clearPendingItem(activity);
        activity.showDialog(2);
    }
}
