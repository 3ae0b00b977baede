package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio504183$19 implements Runnable {
    final Audio504183 owner;

    Audio504183$19(Audio504183 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
