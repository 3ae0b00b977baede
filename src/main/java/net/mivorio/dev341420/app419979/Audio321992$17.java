package net.mivorio.dev341420.app419979;

final class Audio321992$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio321992 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio321992.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio321992.fillTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio321992.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio321992$17(Audio321992 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
