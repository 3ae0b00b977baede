package net.mivorio.dev341420.app419979;

final class Audio321995$17 implements
    net.mivorio.dev341420.app419979.TrackInfoCallback {
    final Audio321995 audio;
    final net.mivorio.dev341420.app419979.AudioItem item;

    Audio321995$17(Audio321995 audio, net.mivorio.dev341420.app419979.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final net.mivorio.dev341420.app419979.TrackInfo info) {
        audio.removeDialog(3);
        Audio321995.access$5400(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is always cleared here, whatever info holds.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio321995.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio321995.access$5600(audio);
        audio.showDialog(2);
    }
}
