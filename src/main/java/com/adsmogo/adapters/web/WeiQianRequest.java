/*
 * Builds the ad query from the ration's JSON key and from device data, fetches it, and on a usable
 * reply stores the parsed ad in the adapter and schedules a WeiQianRenderTask. adapter receives
 * results and weiQianAdapter supplies the layout; both may be the same object. Most failure paths,
 * from a bad key through a non-200 status, an empty body, a status other than "ok", no ad or an
 * exception, call notifyResult(false).
 */
package com.adsmogo.adapters.web;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.adsmogo.adapters.CryptoUtil;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 请求任务
 */
final class WeiQianRequest implements Runnable
{
	private Ration ration;
	
	private WeiQianAdapter adapter;
	private WeiQianAdapter weiQianAdapter;
	
	public WeiQianRequest(WeiQianAdapter adapter, WeiQianAdapter targetAdapter, Ration adRation)
	{
		this.adapter = adapter;
		weiQianAdapter = targetAdapter;
		ration = adRation;
	}

	public final void run( )
	{
		AdsMogoLayout adMogoLayout = weiQianAdapter.adMogoLayoutReference.get( );
		if ( adMogoLayout == null )
		{
			L.e( "AdsMOGO SDK", "Request  weiQian adMogoLayout=null" );
			return;
		}
		Activity activity = adMogoLayout.activityReference.get( );
		if ( activity == null )
			return;
		String publisherId = "";
		String appId = "";
		try
		{
			// ration.key must be JSON holding "AppID" and "PublisherID"; for example
			// {"AppID":"a1","PublisherID":"p1"} yields key=p1 and as=a1 in the query.
			JSONObject keyJson = new JSONObject( ration.key );
			appId = keyJson.getString( "AppID" );
			publisherId = keyJson.getString( "PublisherID" );
		}
		catch ( Exception e )
		{
			adapter.notifyResult( false, null );
			L.e( "AdsMOGO SDK", "WeiQian parse JSON or Stringformat err :" + e );
			return;
		}
		// The MAC has its colons removed and is lowercased before CryptoUtil.hashDeviceId; for
		// example "AA:BB:CC" becomes "aabbcc".
		String deviceId = CryptoUtil.hashDeviceId( GetUserInfo.getIDByMAC( activity ).replace( ":", "" ).toLowerCase( ) );
		String packageName = GetUserInfo.getPackageName( activity );
		String ipAddress = GetUserInfo.getIpAddress( );
		String mcc = GetUserInfo.getMccInfo( activity );
		String mnc = GetUserInfo.getMncInfo( activity );
		String latitude = "";
		String longitude = "";
		// Expects "lat,lng"; for example "39.9,116.4" gives lat 39.9 and lng 116.4, while fewer
		// than two parts leaves both empty, so neither parameter is sent.
		String latLng = adMogoLayout.configCenter.getLatitudeAndlongitude( );
		if ( ( latLng != null ) && ( !latLng.equals( "" ) ) )
		{
			String[] parts = latLng.split( "," );
			if ( ( parts != null ) && ( parts.length > 1 ) )
			{
				latitude = parts[0];
				longitude = parts[1];
			}
		}
		String resolution = "";
		// Resolution is width "x" height, for example "480x800", and stays empty if no size is
		// available.
		int[] size = AdsMogoScreenCalc.getWidthAndHeight( activity );
		if ( ( size != null ) && ( size.length > 1 ) )
		{
			resolution = size[0] + "x" + size[1];
		}
		
		String networkType = GetUserInfo.getNetworkType( activity );
		String connectionType = "";
		// Network type "2" maps to ct=1; anything else maps to ct=2.
		if ( networkType.equals( "2" ) )
		{
			connectionType = "1";
		}
		else
		{
			connectionType = "2";
		}
		// Manufacturer and model are URL-encoded because they can contain spaces; IMEI and IMSI
		// are inserted as returned.
		String manufacturer = WeiQianAdapter.encode( Build.MANUFACTURER );
		String model = WeiQianAdapter.encode( Build.MODEL );
		String imei = GetUserInfo.getImei( activity );
		String imsi = GetUserInfo.getImsi( activity );
		String url = null;
		try
		{
			url = String.format( WeiQianAdapter.urlTemplate,
					deviceId, publisherId, appId, packageName, ipAddress, "1", resolution, connectionType, manufacturer, model, imei, imsi );
		}
		catch ( Exception e )
		{
			adapter.notifyResult( false, null );
			L.e( "AdsMOGO SDK", "WeiQian URL Stringformat err :" + e );
		}
		// Optional parameters are appended only when non-empty; the user agent was already encoded
		// by UserAgentLoader.
		if ( !TextUtils.isEmpty( mcc ) )
			url = url + "&mcc=" + mcc;
		if ( !TextUtils.isEmpty( mnc ) )
			url = url + "&mnc=" + mnc;
		if ( !TextUtils.isEmpty( latitude ) )
			url = url + "&lat=" + latitude;
		if ( !TextUtils.isEmpty( longitude ) )
			url = url + "&lng=" + longitude;
		if ( !TextUtils.isEmpty( adapter.userAgent ) )
			url = url + "&ua=" + adapter.userAgent;
		HttpClient client = null;
		try
		{
			BasicHttpParams params = new BasicHttpParams( );
			// Connect and read timeouts are both 30 seconds.
			HttpConnectionParams.setConnectionTimeout( params, 30000 );
			HttpConnectionParams.setSoTimeout( params, 30000 );
			client = new DefaultHttpClient( params );
			if ( !TextUtils.isEmpty( url ) )
			{
				HttpResponse response = client.execute( new HttpGet( url ) );
				if ( response.getStatusLine( ).getStatusCode( ) == 200 )
				{
					String body = EntityUtils.toString( response.getEntity( ) );
					if ( TextUtils.isEmpty( body ) )
					{
						L.e( "AdsMOGO SDK", "WeiQian return is null" );
						adapter.notifyResult( false, null );
						return;
					}
					JSONObject json = new JSONObject( body );
					// The reply's "status" must be "ok", otherwise its "message" is logged; a
					// missing key throws and is reported by the catch below.
					if ( json.getString( "status" ).equals( "ok" ) )
					{
						adapter.adData = WeiQianAdapter.parseAd( json );
						if ( adapter.adData != null )
						{
							// Rendering is scheduled with zero delay on the layout's scheduler,
							// and the return skips the failure report.
							adMogoLayout.scheduler.schedule( new WeiQianRenderTask( adapter, weiQianAdapter ), 0L,
									TimeUnit.SECONDS );
							return;
						}
						L.e( "AdsMOGO SDK", "Weiqian ads is null" );
						adapter.notifyResult( false, null );
						return;
					}
					L.e( "AdsMOGO SDK", "WeiQian request err :" + json.getString( "message" ) );
					adapter.notifyResult( false, null );
					return;
				}
				L.e( "AdsMOGO SDK", "WeiQian request  err:StatusCode is not 200" );
				adapter.notifyResult( false, null );
			}
			return;
		}
		catch ( Exception e )
		{
			adapter.notifyResult( false, null );
			L.e( "AdsMOGO SDK", "WeiQian request err:" + e );
		}
		finally
		{
			// finally also runs on the early returns above, so the connection is released on every
			// path through the try.
			if ( client != null )
				client.getConnectionManager( ).shutdown( );
		}
	}
}
