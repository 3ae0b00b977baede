package net.mivorio.dev341420.app419979;

import android.content.DialogInterface;

final class Audio321991DialogCallback implements DialogCallback {
	final Audio321991 audio;
	final AudioItem item;

	Audio321991DialogCallback(Audio321991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(AudioTrack track) {
		audio.showTrackInfo(item, track);
	}
	@Override
	public final void onDialogClosed(String text, int buttonId) {
		// Only the positive or neutral button stores the text. Any other button leaves lastBadHtml
		// unchanged.
		if (buttonId == DialogInterface.BUTTON_POSITIVE || buttonId == DialogInterface.BUTTON_NEUTRAL) {
			audio.lastBadHtml = text;
		}
	}
}
