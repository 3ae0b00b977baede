package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321988$19 implements Runnable {
   final Audio321988 activity;

   Audio321988$19(Audio321988 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
