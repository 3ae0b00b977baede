package net.mivorio.dev341420.app419979;

final class Audio321995ShowTrackDialog implements Runnable {
    final Audio321995 audio;
    final net.mivorio.dev341420.app419979.AudioItem item;

    Audio321995ShowTrackDialog(Audio321995 audio, net.mivorio.dev341420.app419979.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio321995.clearTrackInfoTask(audio);
        Audio321995.clearPendingItem(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio321995.resetTrackInfoScroll(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
