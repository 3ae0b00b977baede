package net.mivorio.dev341420.app419979;

final class Audio321992$16 implements StreamInfoLoader.FileDialogListener {
	final AudioItem val$item;
	final Audio321992 this$0;

	@Override
	public final void onDialogError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Audio321992.showTrackInfo(this$0, val$item, streamInfo);
    }

    Audio321992$16(Audio321992 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
