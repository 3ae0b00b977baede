package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321989TrackInfoErrorToast implements Runnable {

	Audio321989TrackInfoErrorToast(Audio321989 outer) {
		this.outer = outer;
	}

	final Audio321989 outer;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
