/*
 * Removes the activity's dialog 3 and shows a long toast with the unable-to-get-track-info string;
 * it runs as a Runnable.
 */
package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321989TrackInfoErrorToast implements Runnable {

	Audio321989TrackInfoErrorToast(Audio321989 activity) {
		this.activity = activity;
	}

	final Audio321989 activity;

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
