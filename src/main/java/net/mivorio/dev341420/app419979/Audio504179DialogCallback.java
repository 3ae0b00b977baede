package net.mivorio.dev341420.app419979;

final class Audio504179DialogCallback implements DialogCallbacks.DialogCallback
{
    final Audio504179 activity;
    final AudioItem item;

    Audio504179DialogCallback(Audio504179 audio504179, AudioItem audioItem)
    {
        this.activity = audio504179;
        this.item = audioItem;
    }

    @Override
    public final void onDialogResult(String tag, int which)
    {
        // Only these two results record the tag. Other values leave selectedDialogTag unchanged.
        if (which == -3 || which == -1)
        {
            this.activity.selectedDialogTag = tag;
        }
    }

    @Override
    public final void onTrackSelected(AudioTrack track)
    {
        Audio504179.access$3300(this.activity, this.item, track);
    }
}
