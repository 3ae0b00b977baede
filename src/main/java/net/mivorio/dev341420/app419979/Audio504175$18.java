package net.mivorio.dev341420.app419979;

final class Audio504175$18 implements Runnable
{
    private final Audio504175 audio;
    private final AudioItem item;

    Audio504175$18(Audio504175 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.refreshList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateRefreshMenu();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
