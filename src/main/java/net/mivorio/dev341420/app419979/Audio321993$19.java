package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321993$19 implements Runnable {
	final Audio321993 audio;
	
	Audio321993$19(Audio321993 audio321993) {
		super();
		this.audio = audio321993;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
