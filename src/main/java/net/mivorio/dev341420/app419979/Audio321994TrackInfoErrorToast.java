/*
 * Runnable posted when a track-info lookup cannot start or finds nothing. It closes the progress
 * dialog and reports the failure with a long toast.
 */
package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321994TrackInfoErrorToast implements Runnable {

	Audio321994TrackInfoErrorToast(Audio321994 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast; dialog 2 is not opened.
		activity.removeDialog(3);
		Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

	final Audio321994 activity;
}
