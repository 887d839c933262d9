package com.Valravia.SoundsRingtones;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store links. A sublink is a Google Play link without its scheme, such as
 * "details?id=com.Valravia.SoundsRingtones"; the other stores' links are made from it.
 */
public class MarketUtils {
    /**
     * The store that the "market" string of values/market.xml names: "google", "amazon" or
     * "custom". ThemeUtils.handleOptionsItem reads it before the store link runs; unread, it is
     * Google Play.
     */
    static String market = "google";

    public static boolean isAmazonMarket() {
        return "amazon".equals(market);
    }

    /**
     * The Amazon Appstore's key for a details sublink, "android?p=" and the package. Amazon has
     * no page for other sublinks, so they give an empty key.
     */
    public static String getAmazonKey(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    public static boolean isCustomMarket() {
        return "custom".equals(market);
    }

    /**
     * The custom store's link: the market_custom_link string followed by the sublink. With no
     * link set the store has no page, and the link is empty.
     */
    public static String getCustomMarketLink(Context context, String sublink) {
        String link = context.getString(R.string.market_custom_link);
        return link.length() > 0 ? link + sublink : "";
    }

    /**
     * Opens the store's app at appLink, or webLink in the browser where no app takes appLink.
     * The store opens in its own task, so any Context can open it.
     */
    public static void openMarketLink(Context context, String appLink, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(intent.setData(Uri.parse(webLink)));
        }
    }
}
