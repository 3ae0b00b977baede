package net.mivorio.dev341420.app419979;

final class Audio504175$17 implements TrackInfoListener
{
    private final Audio504175 audio;
    private final AudioItem item;

    Audio504175$17(Audio504175 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null){
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else{
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This listener always clears the shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateRefreshMenu();
        audio.showingTrackInfo = true;
        audio.refreshList();
        audio.showDialog(2);
    }
}
