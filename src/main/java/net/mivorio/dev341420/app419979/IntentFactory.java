/*
 * Both methods hand back the URI they receive as it is, so a link reaches other apps exactly as
 * the page wrote it.
 */
package net.mivorio.dev341420.app419979;

import android.net.Uri;

/** The URIs that the web screens hand to other apps. */
public final class IntentFactory {

    private IntentFactory() {
    }

    /** The uri to launch for a link; the number is a value the code does not reveal. */
    public static Uri decorateUri(Uri uri, int code) {
        return uri;
    }

    /** The web address that opens a link outside the app. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
