/*
 * Fetches one ad from a remote JSON service and renders it in a WebView. handle posts a
 * UserAgentLoader to the layout's handler, turns the 320x48 banner size into pixels, then
 * schedules a WeiQianRequest. That request fills adData through parseAd and schedules a render
 * task, and renderAd builds the WebView from adData. notifyResult forwards success, with the pixel
 * size, or failure to the core listener. The user agent, adData and sizes are fields shared
 * between these threads.
 */
package com.adsmogo.adapters.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.model.obj.WeiQianAd;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WeiQian API 广告适配器
 */
public final class WeiQianAdapter extends AdsMogoAdapter
{
	/**
	 * Has twelve %s placeholders, filled in order by WeiQianRequest from dev through imsi; the sw
	 * and sh query values are fixed at 320 and 48.
	 */
	static String urlTemplate = "http://s2s.adwaken.cn:8090/wqs2s/getad?dev=%s&key=%s&as=%s&pf=Android"
			+ "&pkg=%s&sw=320&sh=48&exm=true"
			+ "&IP=%s&ac=%s&sr=%s&ct=%s&mf=%s&md=%s&imei=%s&imsi=%s";

	private WebView webView;
	/**
	 * Written by WeiQianRequest and read by renderAd; null means there is no ad to show.
	 */
	WeiQianAd adData;
	private double density;
	private double heightPx;
	private double widthPx;
	/**
	 * Static WebView created by UserAgentLoader; getUserAgent reads it, so it must be set before
	 * that call.
	 */
	static WebView sharedWebView;
	/**
	 * Stays empty until UserAgentLoader runs, and WeiQianRequest leaves out the ua parameter while
	 * it is empty.
	 */
	String userAgent = "";

	public WeiQianAdapter(AdsMogoLayout adMogoLayout, Ration ration)
	{
		super( adMogoLayout, ration );
		L.v( "AdsMOGO SDK", "WeiQianAPIAdapter start" );
	}

	/**
	 * Only the first entry of "ads" is read; an empty array or an "html" type gives null, and
	 * "text" ads also take a headline and body. A missing or empty clickUrl leaves it unset.
	 * Beacons of type "view" and "click" set their URLs, other types are skipped, and a later
	 * duplicate overwrites an earlier one. If a required key such as "url" or "beacons" is
	 * missing, the exception is caught and the ad filled so far is returned.
	 */
	static WeiQianAd parseAd( JSONObject response )
	{
		WeiQianAd ad = new WeiQianAd( );
		try
		{
			JSONArray ads = response.getJSONArray( "ads" );
			if ( ads.length( ) <= 0 )
				return null;
			JSONObject adJson = ads.getJSONObject( 0 );
			String type = adJson.getString( "type" );
			ad.setType( type );
			if ( "text".equals( type ) )
			{
				ad.setHeadline( adJson.getString( "headline" ) );
				ad.setBody( adJson.getString( "body" ) );
			}
			else if ( "html".equals( type ) )
			{
				return null;
			}
			String clickUrl = "";
			try
			{
				clickUrl = adJson.getString( "clickUrl" );
			}
			catch ( Exception e )
			{
			}
			if ( ( clickUrl != null ) && ( !clickUrl.equals( "" ) ) )
			{
				ad.setClickUrl( clickUrl );
			}
			ad.setUrl( adJson.getString( "url" ) );
			JSONArray beacons = adJson.getJSONArray( "beacons" );
			int count = beacons.length( );
			for ( int j = 0; j < count; j++ )
			{
				JSONObject beacon = beacons.getJSONObject( j );
				String beaconType = beacon.getString( "type" );
				if ( beaconType.equals( "view" ) )
				{
					ad.setViewBeacon( beacon.getString( "url" ) );
					continue;
				}
				if ( !beaconType.equals( "click" ) )
					continue;
				ad.setClickBeacon( beacon.getString( "url" ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		return ad;
	}

	static String getUserAgent( Context context )
	{
		// Returns "" for a null context; otherwise sharedWebView must already exist.
		return context == null ? "" : sharedWebView.getSettings( ).getUserAgentString( );
	}

	/**
	 * Does nothing if the layout or activity is gone, the activity is finishing or no listener is
	 * set. Casting the pixel sizes to int drops any fraction.
	 */
	final void notifyResult( boolean success, ViewGroup adView )
	{
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get( );
		if ( adMogoLayout != null )
		{
			Activity activity = adMogoLayout.activityReference.get( );
			if ( ( activity == null ) || ( activity.isFinishing( ) ) )
				return;
			if ( adsMogoCoreListener == null )
				return;
			if ( !success )
			{
				adsMogoCoreListener.requestAdFail( adView );
				return;
			}
			adsMogoCoreListener.requestAdSuccess( adView, 56, (int) widthPx, (int) heightPx );
		}
	}

	/**
	 * Falls back to the raw value if UTF-8 is unsupported; for example "Xiaomi Mi 5" becomes
	 * "Xiaomi+Mi+5", since URLEncoder turns spaces into '+'.
	 */
	static String encode( String value )
	{
		try
		{
			return URLEncoder.encode( value, "utf-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
		}
		return value;
	}

	public final void renderAd( )
	{
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get( );
		if ( adMogoLayout != null )
		{
			Activity activity = adMogoLayout.activityReference.get( );
			if ( activity != null )
			{
				webView = new WebView( activity );
				// JavaScript and automatic window opening are enabled for the ad page.
				webView.getSettings( ).setJavaScriptEnabled( true );
				webView.getSettings( ).setJavaScriptCanOpenWindowsAutomatically( true );
				webView.setHorizontalScrollBarEnabled( false );
				webView.setVerticalScrollBarEnabled( false );
				// A missing ad or an empty type reports failure and loads nothing.
				if ( adData == null )
				{
					notifyResult( false, null );
					return;
				}
				String type = adData.getType( );
				if ( ( type == null ) || ( type.equals( "" ) ) )
				{
					notifyResult( false, null );
					return;
				}
				// "text" renders an image beside the headline and body, and "image" renders a
				// 320x50 image; any other type loads the ad's url directly as a page.
				if ( type.equals( "text" ) )
				{
					String html = String.format( "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style><div style='width:320dpx;height:48dpx; '>"
							+ "<img style='width:42dpx;height:42dpx;float:left;padding:3px;' src='%s'>"
							+ "<div style='height:50dpx;' ><p>%s</p><p>%s</p></div></div>",
					htmlText( adData.getUrl( ) ), htmlText( adData.getHeadline( ) ), htmlText( adData.getBody( ) ) );
					webView.loadDataWithBaseURL( null, html, "text/html", "UTF-8", null );
				}
				else if ( type.equals( "image" ) )
				{
					String html = String.format( "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} </style>"
							+ "<img width='320' height='50' src='%s'></img>", htmlText( adData.getUrl( ) ) );
					webView.loadDataWithBaseURL( null, html, "text/html", "UTF-8", null );
				}
				else
				{
					webView.loadUrl( adData.getUrl( ) );
				}
				webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
				// The load and touch handlers receive this adapter, so they can report back
				// through it.
				webView.setWebViewClient( new WeiQianWebViewClient( this ) );
				webView.setWebChromeClient( new WeiQianChromeClient( ) );
				webView.setOnTouchListener( new WeiQianTouchListener( this ) );
			}
		}
	}

	private static String htmlText( String value )
	{
		return value == null ? null : TextUtils.htmlEncode( value );
	}

	/**
	 * Blanks and drops the WebView, so the next renderAd builds a new one.
	 */
	public final void clearCache( )
	{
		if ( webView != null )
		{
			webView.clearView( );
			webView = null;
		}
	}

	public final Ration click( )
	{
		return getRation( );
	}

	public final void finish( )
	{
	}

	@Override
	public final void handle( )
	{
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get( );
		if ( adMogoLayout != null )
		{
			Activity activity = adMogoLayout.activityReference.get( );
			if ( activity != null )
			{
				// The loader is posted to the handler and the request is scheduled with zero
				// delay, so the ua parameter is sent only if the loader has already run by the
				// time the URL is built.
				adMogoLayout.handler.post( new UserAgentLoader( this, activity ) );
				density = AdsMogoScreenCalc.getDensity( activity );
				// The 320x48 banner size is converted to pixels from the screen density, and
				// notifyResult reports these values.
				heightPx = AdsMogoScreenCalc.convertToScreenPixels( 48, density );
				widthPx = AdsMogoScreenCalc.convertToScreenPixels( 320, density );
				adMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData( ).getExtra( );
				adMogoLayout.scheduler.schedule( new WeiQianRequest( this, this, getRation( ) ), 0L,
						TimeUnit.SECONDS );
			}
		}
	}
}
