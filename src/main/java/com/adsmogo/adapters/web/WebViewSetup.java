package com.adsmogo.adapters.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web视图建立
 */
final class WebViewSetup implements Runnable
{
	private Context context;

	public WebViewSetup(AdRequestState adapter, Context activityContext)
	{
		context = activityContext;
	}

	public final void run( )
	{
		AdRequestState.userAgentWebView = new WebView( context );
		AdRequestState.userAgent = AdRequestState.access$1400( context );
	}
}
