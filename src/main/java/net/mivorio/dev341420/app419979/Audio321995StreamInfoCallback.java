package net.mivorio.dev341420.app419979;

/**
 * Callback bound to the Audio321995 and the item it was created for.
 */
final class Audio321995StreamInfoCallback implements net.mivorio.dev341420.app419979.StreamInfoListener {
    final Audio321995 audio;
    final net.mivorio.dev341420.app419979.AudioItem item;

    Audio321995StreamInfoCallback(Audio321995 audio, net.mivorio.dev341420.app419979.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void onFolderChosen(String s, int i) {
        // Only codes -3 and -1 store s in lastHtml; any other code leaves it unchanged.
        if (i == -3 || i == -1)
            audio.lastHtml = s;
    }

    @Override
    public final void onStreamInfo(net.mivorio.dev341420.app419979.StreamInfo info) {
        Audio321995.showStreamInfo(audio, item, info);
    }
}
