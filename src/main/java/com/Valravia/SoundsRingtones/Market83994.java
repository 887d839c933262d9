package com.Valravia.SoundsRingtones;

import android.content.Context;
import android.widget.Toast;

public class Market83994 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market83994_sublink);
		
		if (MarketUtils.isAmazonMarket()) {
			String key = MarketUtils.getAmazonKey(sublink);
			// An empty key shows a short toast instead of opening anything.
			if (key.length() > 0) {
				MarketUtils.openMarketLink(context, "amzn://apps/" + key, "http://www.amazon.com/gp/mas/dl/" + key);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,  Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isCustomMarket()) {
			String value = MarketUtils.getCustomMarketLink(context, sublink);
			// A null or empty custom link opens nothing and shows no message.
			if (value != null && !value.equals("")) {
				MarketUtils.openMarketLink(context, value, value);
			}
		} else {
			// details and developer pages live under "apps/" on the web store
			String webLink = (sublink.startsWith("details?") || sublink.startsWith("developer?"))
					? "http://play.google.com/store/apps/" + sublink
					: "http://play.google.com/store/" + sublink;
			MarketUtils.openMarketLink(context, "market://" + sublink, webLink);
		}
	}
}
