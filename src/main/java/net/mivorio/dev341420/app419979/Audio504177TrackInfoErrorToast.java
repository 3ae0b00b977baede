/*
 * Runnable posted when a track-info lookup fails; it works only on the activity's dialogs and
 * shows the unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio504177TrackInfoErrorToast
		implements Runnable {
	final Audio504177 activity;

	Audio504177TrackInfoErrorToast(Audio504177 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is closed first so the message is not hidden behind it.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
