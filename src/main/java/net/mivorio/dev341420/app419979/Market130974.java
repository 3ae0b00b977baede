package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.widget.Toast;

/**
 * Launcher for any market intents from an Mivorio app
 */
public class Market130974 {

    /**
     * Picks the store using the IntentUtils checks in order: Amazon, then the alternate store,
     * otherwise Google Play.
     */
    public void runIntent(android.content.Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market130974_sublink);

        if (net.mivorio.dev341420.app419979.IntentUtils.isAmazonMarket()) {
            // Amazon store: open the app with the amzn:// scheme, falling back to the Amazon web page
            String sku = net.mivorio.dev341420.app419979.IntentUtils.getAmazonPackageName(sublink);
            // An empty SKU opens nothing and only shows a toast.
            if (sku.length() > 0) {
                final String amazonUrl = "amzn://apps/" + sku;
                final String amazonSecondaryUrl = "http://www.amazon.com/gp/mas/dl/" + sku;
                net.mivorio.dev341420.app419979.IntentUtils.openWithFallback(context, amazonUrl, amazonSecondaryUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (net.mivorio.dev341420.app419979.IntentUtils.isAlternateMarket()) {
            // Another store: open the URL that store gives for the sublink
            String url = net.mivorio.dev341420.app419979.IntentUtils.getAlternateMarketUrl(context, sublink);
            // A null or empty URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                // The same URL is given as both primary and fallback.
                net.mivorio.dev341420.app419979.IntentUtils.openWithFallback(context, url, url);
            }
        } else {
            // Google Play: open the market:// link, falling back to the Play Store web page
            final String googleUrl = "market://" + sublink;
            String googlePlayUrlPrefix;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                googlePlayUrlPrefix = "http://play.google.com/store/apps/";
            }
            else if (sublink.startsWith("dev?")) {
                googlePlayUrlPrefix = "https://play.google.com/store/apps/";
            }
            else {
                googlePlayUrlPrefix = "http://play.google.com/store/";
            }

            net.mivorio.dev341420.app419979.IntentUtils.openWithFallback(context, googleUrl, googlePlayUrlPrefix + sublink);
        }
    }
}
