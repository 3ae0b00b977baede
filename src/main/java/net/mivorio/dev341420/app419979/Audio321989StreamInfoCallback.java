package net.mivorio.dev341420.app419979;

final class Audio321989StreamInfoCallback implements StreamInfoListener {

	Audio321989StreamInfoCallback	(Audio321989 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio321989 outer;
	final AudioItem item;

	public final void onFileDialogResult(String filename, int result) {
		// Only results -3 and -1 record the filename; any other result leaves lastHtml as it was.
		if ((result == -3) || (result == -1)) {
			this.outer.lastHtml = filename;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}
}
