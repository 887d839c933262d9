package com.Valravia.SoundsRingtones;

import android.content.Context;

public class MarketUtils {
    public static boolean isAmazonMarket() { return false; }
    public static String getAmazonKey(String sublink) { return ""; }
    public static boolean isCustomMarket() { return false; }
    public static String getCustomMarketLink(Context context, String sublink) { return ""; }
    public static void openMarketLink(Context context, String appLink, String webLink) { }
}
