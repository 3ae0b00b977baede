package net.mivorio.dev341420.app419979;

final class Audio504179TrackInfoCallback implements TrackInfoListener
{
    final Audio504179 activity;
    final AudioItem item;

    Audio504179TrackInfoCallback(Audio504179 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // A lookup cancelled from its progress dialog or by onDestroy has had currentTask cleared
        // already; its result is dropped.
        if (this.activity.currentTask == null)
        {
            return;
        }
        this.activity.removeDialog(3);
        Audio504179.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are blanked. Dialog 2 is shown either way,
        // with title and description from the item.
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
            // Shoutcast is always cleared, even when track info is present.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio504179.resetTrackInfoScroll(this.activity);
            this.activity.showingTrackInfo = true;
            Audio504179.clearPendingItem(this.activity);
            this.activity.showDialog(2);
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio504179.resetTrackInfoScroll(this.activity);
            this.activity.showingTrackInfo = true;
            Audio504179.clearPendingItem(this.activity);
            this.activity.showDialog(2);
        }
    }
}
