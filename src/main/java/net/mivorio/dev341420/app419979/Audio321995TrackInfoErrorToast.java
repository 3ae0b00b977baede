package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321995TrackInfoErrorToast implements Runnable {
    final Audio321995 audio;

    Audio321995TrackInfoErrorToast(Audio321995 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
