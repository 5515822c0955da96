/*
 * Creates the shared WebView on the thread that runs it, then reads its user agent and stores it
 * URL-encoded on the adapter. The WebView must exist first because getUserAgent reads it.
 */
package com.adsmogo.adapters.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * UserAgent载入器
 */
final class UserAgentLoader implements Runnable
{
	private WeiQianAdapter adapter;
	private Context context;

	public UserAgentLoader(WeiQianAdapter weiQianAdapter, Context activityContext)
	{
		adapter = weiQianAdapter;
		context = activityContext;
	}

	public final void run( )
	{
		WeiQianAdapter.sharedWebView = new WebView( context );
		adapter.userAgent = WeiQianAdapter.encode( WeiQianAdapter.getUserAgent( context ) );
	}
}
