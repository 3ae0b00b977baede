package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio504177TrackInfoErrorToast
		implements Runnable {
	final Audio504177 audio;

	Audio504177TrackInfoErrorToast(Audio504177 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the message is not
		// hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
