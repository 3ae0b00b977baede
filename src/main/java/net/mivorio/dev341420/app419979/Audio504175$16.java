package net.mivorio.dev341420.app419979;

final class Audio504175$16 implements StreamInfoRetriever.FileDialogListener
{
    private final Audio504175 audio;
    private final AudioItem item;
    Audio504175$16(Audio504175 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    /**
     * Keeps the failed response in lastBadHtml only for codes -3 and -1. Other failures keep the
     * previous value and show nothing.
     */
    @Override
    public final void onFailure(String html, int code)
    {
        // Only the response for these result codes is kept
        if (code != -3 && code != -1) {
            return;
        }
        audio.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo(final StreamInfo fileInfo)
    {
        audio.showTrackInfo(item, fileInfo);
    }
}
