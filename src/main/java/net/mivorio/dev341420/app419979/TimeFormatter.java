package net.mivorio.dev341420.app419979;

import java.util.Locale;

/** Playback times as the controls show them. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01". */
    public static String format(int milliseconds) {
        // Negative times show as "0:00", and the division drops partial seconds, so 59999 gives
        // "0:59".
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s, shown as "1:02:05"; the minutes wrap at 60 through % 60.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
