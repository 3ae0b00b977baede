package net.mivorio.dev341420.app419979;

final class Audio321994StreamInfoCallback implements StreamInfoListener {

	Audio321994StreamInfoCallback(Audio321994 a321994,AudioItem item) {
		outer = a321994;
		this.item = item;
	}

	public final void onResult(String htmlView,int which) {
		// Only the neutral or positive button records htmlView. Any other result leaves
		// lastBadHtml unchanged.
		if (which == android.content.DialogInterface.BUTTON_NEUTRAL || which == android.content.DialogInterface.BUTTON_POSITIVE) {
			outer.lastBadHtml = htmlView;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showDialog(item,streamInfo);
	}

	final Audio321994 outer;
	final AudioItem item;
}
