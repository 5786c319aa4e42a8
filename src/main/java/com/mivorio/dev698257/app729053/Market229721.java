/*
 * Opens the store link held in a string resource, choosing the Amazon app store, an alternate
 * store, or Google Play from MarketHelper's checks. MarketHelper.openWithFallback is given an app
 * URI and a web URL.
 */
package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.widget.Toast;

public class Market229721 {
	public void runIntent(Context context)
	{
		String sUri = context.getApplicationContext().getResources().getString(R.string.Market229721_sublink);
		if (MarketHelper.isAmazonStore())
		{
			String packageName = MarketHelper.extractPackageName(sUri);
			// If no package name can be extracted, a toast is shown and nothing is opened.
			if (packageName.length() > 0)
				MarketHelper.openWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketHelper.isAlternateStore())
		{
			sUri = MarketHelper.getAlternateStoreUrl(context, sUri);
			// A null or empty alternate-store URL opens nothing.
			if (sUri != null && !sUri.equals(""))
				MarketHelper.openWithFallback(context, sUri, sUri);
		}
		else
		{
			String marketUri = "market://" + sUri;
			boolean whitelistedPrefix = sUri.startsWith("details?") || sUri.startsWith("developer?");
			// "details?" and "developer?" links fall back to the http Play Store apps path, "dev?"
			// to the https apps path, and anything else to the store root path.
			String fallBackUrl = whitelistedPrefix ? "http://play.google.com/store/apps/" + sUri : (sUri.startsWith("dev?") ? "https://play.google.com/store/apps/" + sUri : "http://play.google.com/store/" + sUri);
			MarketHelper.openWithFallback(context, marketUri, fallBackUrl);
		}
	}
}
