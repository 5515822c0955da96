/*
 * Creates a WebView on the thread that runs it and stores both it and its user agent in
 * AdsMogoWebAdapter's static fields; only the context is kept from the constructor.
 */
package com.adsmogo.adapters.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web视图建立
 */
final class WebViewSetup implements Runnable
{
	private Context context;

	public WebViewSetup(AdsMogoWebAdapter adapter, Context activityContext)
	{
		context = activityContext;
	}

	public final void run( )
	{
		AdsMogoWebAdapter.userAgentWebView = new WebView( context );
		AdsMogoWebAdapter.userAgent = AdsMogoWebAdapter.getUserAgent( context );
	}
}
