package net.mivorio.dev341420.app419979;

final class Audio504183$16 implements TrackDialog.DialogCallback {
    final Audio504183 owner;
    final AudioItem item;

    Audio504183$16(Audio504183 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onClick(String s, int i) {
        // -3 is the neutral button, -1 the positive button
        if (i == -3 || i == -1) {
            // Any other button leaves the previous dialogResult in place.
            owner.dialogResult = s;
        }
    }

    @Override
    public final void onTrackSelected(AudioTrack audiotrack) {
        Audio504183.access$3300(owner, item, audiotrack);
    }
}
