/*
 * Builds a signed ad request from device, network, screen and location data, fetches it over HTTP
 * on the thread that runs it, and turns the reply into a 320x50 HTML banner for the owning
 * adapter. run reads the layout and activity through references that may yield null and fills
 * AdsMogoWebAdapter.apiUrlFormat. It signs the query string and, on a 200 reply, passes the body
 * to AdsMogoWebAdapter.parseAdInfo before building markup from owner.adInfo. The markup is posted
 * to the layout's handler as an HtmlDelivery, so display happens there rather than on this worker.
 */
package com.adsmogo.adapters.web;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.adsmogo.adapters.CryptoUtil;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * API请求
 */
final class ApiRequest implements Runnable
{
	/**
	 * Supplies the layout and activity, while owner receives results and field writes; the two may
	 * be the same adapter.
	 */
	private AdsMogoWebAdapter adapterRef;
	
	private AdsMogoWebAdapter owner; 

	/**
	 * The ration argument is accepted but not stored.
	 */
	public ApiRequest(AdsMogoWebAdapter adapter, AdsMogoWebAdapter targetAdapter, Ration ration)
	{
		owner = adapter;
		adapterRef = targetAdapter;
	}

	public final void run( )
	{
		// Returns early if the layout or activity is gone, since every later lookup needs the
		// activity.
		AdsMogoLayout adMogoLayout = adapterRef.adMogoLayoutReference.get( );
		if ( adMogoLayout == null )
		{
			L.e( "AdsMOGO SDK", "Request API adMogoLayout=null" );
			return;
		}
		Activity activity = adMogoLayout.activityReference.get( );
		if ( activity == null )
		{
			L.e( "AdsMOGO SDK", "Request API activity=null" );
			return;
		}
		String url = null;
		try
		{
			
			String osVersion = Build.VERSION.RELEASE;
			String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
			String mac = GetUserInfo.getIDByMAC( activity );
			String imei = GetUserInfo.getImei( activity );
			String imsi = GetUserInfo.getImsi( activity );
			String operator = GetUserInfo.getOperators( activity );
			String clientId = owner.clientId;
			String networkType = GetUserInfo.getNetworkType( activity );
			// The screen size string is split on '*'; for example "480*800" gives width 480 and
			// height 800, and any other shape falls back to 320 by 480.
			String[] screenSize = GetUserInfo.getScreenSize( activity ).split( "[*]" );
			String screenWidth = "";
			String screenHeight = "";
			if ( screenSize.length == 2 )
			{
				screenWidth = screenSize[0];
				screenHeight = screenSize[1];
			}
			else
			{
				screenWidth = "320";
				screenHeight = "480";
			}
			String appId = adMogoLayout.configCenter.getAppid( );
			// Stores appId on the owner so later adapter code can read it.
			owner.appId = appId;
			
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			String location = "";
			// The location lookup has its own try, so a provider or permission failure only leaves
			// location empty instead of aborting the request; GPS is tried before the network
			// provider.
			try
			{
				Location lastLocation = locationManager.getLastKnownLocation(
						LocationManager.GPS_PROVIDER );
				if ( lastLocation == null )
					lastLocation = locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER );
				if ( lastLocation != null )
					location = lastLocation.getLatitude( ) + " " + lastLocation.getLongitude( );
			}
			catch ( Exception e )
			{
			}
			// The fixed "320" and "50" ask for the same banner size the markup below uses; the
			// argument order must match the placeholders in apiUrlFormat.
			url = String.format(AdsMogoWebAdapter.apiUrlFormat, appId, "320", "50", imei, mac, clientId, imsi, 
					 networkType, operator, deviceModel, osVersion, screenWidth, screenHeight, location, AdsMogoWebAdapter.userAgent);
		}
		catch ( Exception e )
		{
			// After a format failure url stays null, so the HTTP block below finds it empty and
			// sends nothing.
			L.e( "AdsMOGO SDK", "API parse JSON or Stringformat err :" + e );
			AdsMogoWebAdapter.notifyResult( owner, false, null );
		}
		HttpClient client = null;
		try
		{
			BasicHttpParams params = new BasicHttpParams( );
			// Connect and read timeouts are both 30 seconds.
			HttpConnectionParams.setConnectionTimeout( params, 30000 );
			HttpConnectionParams.setSoTimeout( params, 30000 );
			client = new DefaultHttpClient(params);
			String signature = null;
			if (!TextUtils.isEmpty(url))
			{
				L.i(url);
				// The signature covers only the text after the first '?', taken before spaces are
				// escaped; a URL with no '?' throws here and is reported by the catch below.
				signature = url.split("[?]")[1];
				url = url.replace(" ", "%20");
				String secret = "YOUR_API_SECRET";
				// The secret is appended to the query and the whole string is passed to
				// CryptoUtil.sign, then sent in a header beside a fixed auth key.
				signature = signature+secret;
				signature = CryptoUtil.sign(signature);
				HttpGet get = new HttpGet(url);
				get.setHeader("MOGO_API_AUTHKEY", "mogo_sdk");
				get.setHeader("MOGO_API_SIGNATURE", signature);
				HttpResponse response = client.execute(get);
				String content = null;
				if (response.getStatusLine().getStatusCode() == 200)
				{	
					content = EntityUtils.toString(response.getEntity(), "UTF-8");
					L.i("json", "/" + content);
					AdsMogoWebAdapter.parseAdInfo( owner, content );
					// Once parseAdInfo has filled owner.adInfo, content is reused as a meta and
					// style header for the banner.
					content = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
					// If parseAdInfo leaves adInfo null, nothing is posted and no result is
					// reported from here.
					if (owner.adInfo != null)
					{
						// Type 1 is a linked image, 2 a linked icon with text, 3 unlinked text and
						// 7 linked centred text; any other type posts only the header.
						switch (owner.adInfo.adType) 
						{
						case 1://图片类型
							// Every ad field goes through htmlText, so quotes and angle brackets
							// in ad data stay inside the attribute or text they fill.
							content = content + String
									.format(
											"<a href='%s'><img width='320' height='50' src='%s'></img></a>",
											htmlText(owner.adInfo.linkUrl),
													htmlText(owner.adInfo.imageUrl));
							break;
						case 2: // 图片+文字类型
							content = content
									+ String
											.format(
													"<a href='%s'><div style='width:320px;height:50px;'><img style='width:45px;height:45px;float:left;padding:2px' src='%s'></img> <p style='line-height:50px;color:#000;'>%s</p></div></a>",
															htmlText(owner.adInfo.linkUrl),
															htmlText(owner.adInfo.imageUrl),
															htmlText(owner.adInfo.text));
							break;
						case 3: // 纯文字类型
							content = content + String.format("<div style='width:320px;height:50px;'>%s</div>", htmlText(owner.adInfo.text));
							break;
						case 7:
							content  = content+ String.format("<a href='%s'><div style='width:320px;height:50px;'>" +
										"<p style='line-height:50px;text-align:center'>%s</p></div></a>",
									htmlText(owner.adInfo.linkUrl), htmlText(owner.adInfo.text));
							break;
						}
						if (adMogoLayout != null)
						{
							adMogoLayout.handler.post( new HtmlDelivery( owner, content ) );
						}
					}
				}
				else
				{
					L.e("AdsMOGO SDK", "API request StatusCode:" + response.getStatusLine().getStatusCode());
					AdsMogoWebAdapter.notifyResult( owner, false, null );
				}
			}
			
		}
		catch (Exception e)
		{
			// Network errors, a bad reply and a URL with no '?' all land here and are reported as
			// a failure.
			AdsMogoWebAdapter.notifyResult(owner, false, null);
			L.e("AdsMOGO SDK", "API request err:" + e);
			e.printStackTrace();
		}
		finally
		{
			// Runs whether or not the request succeeded, releasing the connection.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Null passes through, and String.format then prints it as "null".
	 */
	private static String htmlText(String value)
	{
		return value == null ? null : TextUtils.htmlEncode(value);
	}
}
