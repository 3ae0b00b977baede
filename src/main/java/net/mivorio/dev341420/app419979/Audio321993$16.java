package net.mivorio.dev341420.app419979;

/**
 * Listener bound to one activity and one item. Stream info is shown for that item.
 */
final class Audio321993$16 implements FileDialogListener {
	final Audio321993 audio;
	final AudioItem item;
	
	Audio321993$16(Audio321993 audio321993, AudioItem audioitem) {
		super();
		this.audio = audio321993;
		this.item = audioitem;
	}
	
	@Override
	public final void onError(String s, int exception) {
		// only error codes -3 and -1 mark the url as bad
		if (exception != -3 && exception != -1) {
			return;
		}
		this.audio.lastBadUrl = s;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo stream) {
		this.audio.showTrackInfo(this.item, stream);
	}
}
