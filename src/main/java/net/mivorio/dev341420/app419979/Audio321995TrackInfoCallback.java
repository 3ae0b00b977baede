package net.mivorio.dev341420.app419979;

final class Audio321995TrackInfoCallback implements
    net.mivorio.dev341420.app419979.TrackInfoListener {
    final Audio321995 audio;
    final net.mivorio.dev341420.app419979.AudioItem item;

    Audio321995TrackInfoCallback(Audio321995 audio, net.mivorio.dev341420.app419979.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final net.mivorio.dev341420.app419979.TrackInfo info) {
        // A lookup cancelled from its progress dialog or by onDestroy has had currentTask cleared
        // already; its result is dropped.
        if (audio.currentTask == null)
            return;
        audio.removeDialog(3);
        Audio321995.clearTrackInfoTask(audio);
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
        Audio321995.resetTrackInfoScroll(audio);
        audio.trackInfoShowing = true;
        Audio321995.clearPendingItem(audio);
        audio.showDialog(2);
    }
}
