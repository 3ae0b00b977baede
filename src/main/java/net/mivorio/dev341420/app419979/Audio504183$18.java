package net.mivorio.dev341420.app419979;

/**
 * Shows the info dialog with only title and URL when no track info is available.
 */
final class Audio504183$18 implements Runnable {
    final Audio504183 owner;
    final AudioItem item;

    Audio504183$18(Audio504183 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio504183.access$5400(owner);
        Audio504183.access$5600(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio504183.access$5100(owner);
        owner.showingInfoDialog = true;
        owner.showDialog(2);
    }
}
