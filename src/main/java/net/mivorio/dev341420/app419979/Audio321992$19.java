package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio321992$19 implements Runnable {
	final Audio321992 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio321992$19(Audio321992 audio)
    {
        this$0 = audio;
    }
}
