/*
 * Starts other screens and apps for links. openAppUri maps a custom-scheme link onto a screen
 * class of this package by its host. openUrl and openWithFallback start a plain VIEW intent,
 * falling back to a second URL and then a toast when no app answers. The market helpers answer for
 * a Google Play build, and getAmazonPackageName pulls the package id out of a store sublink.
 */
package net.mivorio.dev341420.app419979;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents that open links: app links, SMS, web pages and store links. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the screen that an app link names, such as mivorio://Html92017/page.html, with the
     * path as its navigation page. False when no such screen exists.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        // An empty host names no class, so there is nothing to start.
        if (screen == null || screen.length() == 0) {
            return false;
        }
        // The host is taken as a class name inside this package: host Html92017 gives
        // net.mivorio.dev341420.app419979.Html92017.
        Intent intent = new Intent().setClassName(activity,
                IntentUtils.class.getPackage().getName() + "." + screen);
        String page = uri.getPath();
        // A path of just "/" is no page, so only a longer path is passed on.
        if (page != null && page.length() > 1) {
            intent.putExtra("net.mivorio.dev341420.app419979.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** An sms: link is viewed, an smsto: link is sent to. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application context, needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the first URL, or the second when no app views the first. */
    public static void openWithFallback(Context context, String url, String fallbackUrl) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                // Neither URL found an app, so the user is told instead of the exception escaping.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** This build is for Google Play only. */
    public static boolean isAmazonMarket() {
        return false;
    }

    /** This build is for Google Play only. */
    public static boolean isAlternateMarket() {
        return false;
    }

    /** The package named by a details?id= sublink, or "" when there is none. */
    public static String getAmazonPackageName(String sublink) {
        // The prefix makes the sublink parse as a hierarchical URI: "details?id=a.b" becomes host
        // details with query id=a.b, so the result is "a.b".
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    /** No alternate store is configured in this build. */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        return null;
    }
}
