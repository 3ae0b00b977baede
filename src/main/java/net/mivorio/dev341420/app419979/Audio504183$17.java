package net.mivorio.dev341420.app419979;

final class Audio504183$17 implements TrackInfoCallback {
    final Audio504183 owner;
    final AudioItem item;

    Audio504183$17(Audio504183 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // With no track info the artist, album and genre are blanked, but the dialog is still
        // shown.
        owner.removeDialog(3);
        Audio504183.access$5400(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, whatever info arrived.
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio504183.access$5100(owner);
        owner.showingInfoDialog = true;
        Audio504183.access$5600(owner);
        owner.showDialog(2);
    }
}
