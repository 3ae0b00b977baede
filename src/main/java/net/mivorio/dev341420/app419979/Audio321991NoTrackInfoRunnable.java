package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321991NoTrackInfoRunnable implements Runnable {
	final Audio321991 audio;
	Audio321991NoTrackInfoRunnable(Audio321991 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
