package net.mivorio.dev341420.app419979;

final class Audio504177StreamInfoCallback
		implements StreamInfoListener {
	final Audio504177 audio;
	final AudioItem item;

	Audio504177StreamInfoCallback(Audio504177 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onDialogResult(String html, int button) {
		// Only -3 (BUTTON_NEUTRAL) and -1 (BUTTON_POSITIVE) store the html; any other button
		// leaves lastBadHtml unchanged.
		if (button != -3 && button != -1) {
			return;
		}
		audio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.getTrackInfo(item, info);
	}
}
