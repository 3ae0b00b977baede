package net.mivorio.dev341420.app419979;

import android.widget.Toast;

final class Audio504175$19 implements Runnable
{
    private final Audio504175 audio;

    Audio504175$19(Audio504175 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
