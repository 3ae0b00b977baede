/*
 * Each helper works on one Uri or its string and keeps no state.
 */
package net.mivorio.dev341420.app419979;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and texts for the links a web screen handles. */
public final class UriUtils {

    private UriUtils() {
    }

    /** App links use the mivorio scheme. */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a user reads it, with escapes decoded. */
    public static String getDisplayString(Uri uri) {
        // Percent escapes are decoded, so "a%20b" shows as "a b".
        return Uri.decode(uri.toString());
    }

    /** A tel: link with the number stripped of spaces, dashes and brackets. */
    public static Uri normalizeTelUri(Uri uri) {
        // normalizeNumber keeps the digits and a leading plus, so "tel:+1 (555) 010-0" becomes
        // "tel:+15550100".
        return Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()));
    }

    /** Files bundled with the app stay in the WebView. */
    public static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** The file name at the end of a local link. */
    public static String getLocalDisplayName(String displayString) {
        return displayString.substring(displayString.lastIndexOf('/') + 1);
    }
}
