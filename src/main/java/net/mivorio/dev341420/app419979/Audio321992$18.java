package net.mivorio.dev341420.app419979;

final class Audio321992$18 implements Runnable {
	final AudioItem val$item;
	final Audio321992 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed, then dialog 2 is shown with only the item's title and description;
        // artist, album, year and Shoutcast stay empty.
        this$0.removeDialog(3);
        Audio321992.clearTrackInfo(this$0);
        Audio321992.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio321992.fillTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio321992$18(Audio321992 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
