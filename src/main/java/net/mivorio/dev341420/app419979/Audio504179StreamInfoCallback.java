package net.mivorio.dev341420.app419979;

final class Audio504179StreamInfoCallback implements StreamInfoListener
{
    final Audio504179 activity;
    final AudioItem item;

    Audio504179StreamInfoCallback(Audio504179 audio504179, AudioItem audioItem)
    {
        this.activity = audio504179;
        this.item = audioItem;
    }

    public final void onDialogResult(String tag, int which)
    {
        // Only these two results record the tag. Other values leave selectedDialogTag unchanged.
        if (which == -3 || which == -1)
        {
            this.activity.selectedDialogTag = tag;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this.activity.showTrackInfo(this.item, info);
    }
}
