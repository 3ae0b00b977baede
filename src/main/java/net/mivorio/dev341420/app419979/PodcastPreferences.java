/*
 * Reads the player type from the app's default shared preferences.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences shared by the audio screens. */
public final class PodcastPreferences {

    /** The key of the stored player type, a PlayerType name. */
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs the stored string to be the exact name of a PlayerType constant; any other
        // string makes it throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
