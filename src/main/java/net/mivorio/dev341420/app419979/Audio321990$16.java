package net.mivorio.dev341420.app419979;

final class Audio321990$16 implements FileDialogListener {

	Audio321990$16	(Audio321990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio321990 outer;
	final AudioItem item;

	@Override
	public final void onFileDialogResult(String filename, int result) {
		// Only results -3 and -1 record the filename; any other result leaves lastBadHtml as it
		// was.
		if ((result == -3) || (result == -1)) {
			this.outer.lastBadHtml = filename;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo3 info) {
		this.outer.showTrackInfo(this.item, info);
	}
}
