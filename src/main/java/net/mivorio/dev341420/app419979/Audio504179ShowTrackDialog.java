package net.mivorio.dev341420.app419979;

final class Audio504179ShowTrackDialog
        implements Runnable
{
    final Audio504179 activity;
    final AudioItem item;

    Audio504179ShowTrackDialog(Audio504179 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio504179.clearTrackInfoTask(this.activity);
        Audio504179.clearPendingItem(this.activity);
        // Fields are cleared so no values from a previously shown track appear in dialog 2. Only
        // title and description come from the item.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio504179.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
