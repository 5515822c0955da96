/*
 * WebViewClient for ad pages: a finished page load reports success to the adapter, and every link
 * the page tries to open is intercepted rather than loaded inside the banner.
 */
package com.adsmogo.adapters.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.util.L;

/**
 * 处理广告点击的Web客户端
 */
final class WebClickClient extends WebViewClient
{
	private AdsMogoWebAdapter owner;
	
	WebClickClient(AdsMogoWebAdapter adapter)
	{
		owner = adapter;
	}

	public final void onPageFinished( WebView view, String url )
	{
		super.onPageFinished( view, url );
		AdsMogoWebAdapter.notifyResult( owner, true, view );
	}

	public final boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		// With no layout the click is only logged, and the return below still stops the WebView
		// from following it.
		if ( owner.adsMogoLayout == null )
		{
			L.d( "AdsMOGO SDK", "Suizong click error adMogoLayout is null" );
		}
		else
		{
			Context context = owner.adsMogoLayout.activityReference.get( );
			// URLs ending in .apk, in any case, are handed to UpdateService as a download titled
			// "APK", and the click is reported after the service starts. Other links are reported
			// first and then opened in AdsMogoWebView; if that start throws, any app that handles
			// ACTION_VIEW is used instead.
			if ( url.toLowerCase( ).endsWith( ".apk" ) )
			{
				Intent intent = new Intent( context, UpdateService.class );
				intent.putExtra( "mogo_title", "APK" );
				intent.putExtra( "mogo_link", url );
				context.startService( intent );
				owner.reportClick( );
			}
			else
			{
				owner.reportClick( );
				try
				{
					Intent intent = new Intent( context, AdsMogoWebView.class );
					Bundle bundle = new Bundle( );
					bundle.putString( "link", url );
					intent.putExtras( bundle );
					context.startActivity( intent );
				}
				catch ( Exception e )
				{
					Intent intent = new Intent( );
					intent.setAction( Intent.ACTION_VIEW );
					intent.setData( Uri.parse( url ) );
					context.startActivity( intent );
				}
				return true;
			}
		}
		return true;
	}
}
