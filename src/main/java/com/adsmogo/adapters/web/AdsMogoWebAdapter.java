package com.adsmogo.adapters.web;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The API ad adapter: requests an ad (ApiRequest), shows it as HTML in a WebView whose client
 * handles clicks (WebClickClient), reports the impression and the click, and notifies the layout.
 */
public class AdsMogoWebAdapter extends AdsMogoAdapter {
	/**
	 * Fifteen %s slots are filled by position, so a format call must pass its values in exactly
	 * this order.
	 */
	static String apiUrlFormat = "http://api.adsmogo.com/ad/get?appid=%s&w=%s&h=%s&imei=%s&mac=%s&cid=%s&imsi=%s"
			+ "&net=%s&op=%s&dm=%s&os=%s&sw=%s&sh=%s&loc=%s&ua=%s";
	static String userAgent = "";
	static WebView userAgentWebView;

	/** The ad that the API answered. */
	static class AdInfo {
		int adType;
		String linkUrl, imageUrl, text, impUrl, clickUrl;
	}

	/** How the layout shows the ad: "1" displays it at once. */
	static class AdConfig {
		String displayMode = "1";
	}

	String clientId = "";
	String appId;
	AdInfo adInfo;
	final AdConfig adConfig = new AdConfig();
	final AdsMogoLayout adsMogoLayout;
	WebView webView;

	public AdsMogoWebAdapter(AdsMogoLayout layout, Ration ration) {
		super(layout, ration);
		adsMogoLayout = layout;
	}

	@Override
	public void handle() {
		// Without a live activity nothing is set up or requested, and no failure is reported
		// either.
		AdsMogoLayout layout = adMogoLayoutReference.get();
		Activity activity = layout == null ? null : layout.activityReference.get();
		if (activity == null)
			return;
		// WebView setup is posted to the layout's handler, while the API request is scheduled at
		// once on the layout's scheduler.
		layout.handler.post(new WebViewSetup(this, activity));
		layout.scheduler.schedule(new ApiRequest(this, this, getRation()), 0L, TimeUnit.SECONDS);
	}

	/**
	 * Nothing is sent before an ad has been parsed, or after a failed parse has cleared it.
	 */
	void reportClick() {
		if (adInfo != null)
			sendBeacon(adInfo.clickUrl);
	}

	/** Sends a beacon (impression or click) off the main thread. */
	static void sendBeacon(final String url) {
		// A null or empty URL is skipped without starting a thread.
		if (url == null || url.length() == 0)
			return;
		new Thread() {
			public void run() {
				report(url);
			}
		}.start();
	}

	static void report(String url) {
		try {
			// getResponseCode sends the request and waits for the status; the body is never read.
			// Errors are only logged, so each beacon is tried once.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			L.d("AdsMOGO SDK", "report " + conn.getResponseCode() + " " + url);
			conn.disconnect();
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "report err:" + e);
		}
	}

	/** The WebView's user agent, URL-encoded. */
	static String getUserAgent(Context context) {
		return WeiQianAdapter.encode(userAgentWebView.getSettings().getUserAgentString());
	}

	/** Records with the layout the ration whose ad is shown. */
	static void recordShownRation(AdsMogoWebAdapter owner, AdsMogoLayout layout, String rationKey) {
		layout.shownRationKey = rationKey;
	}

	static void sendReport(AdsMogoWebAdapter owner, String url, String kind) {
		L.i("AdsMOGO SDK", kind + ":" + url);
		report(url);
	}

	/** The page is shown (or failed): tell the layout, report the impression, notify the layout. */
	static void notifyResult(AdsMogoWebAdapter owner, boolean success, ViewGroup view) {
		// Without a core listener there is no failure notice, no success notice, no impression and
		// no layout notice.
		if (owner.adsMogoCoreListener == null)
			return;
		if (!success) {
			owner.adsMogoCoreListener.requestAdFail(view);
			return;
		}
		// The listener hears of success before the impression beacon and the layout notice; a
		// failure sends neither.
		owner.adsMogoCoreListener.requestAdSuccess(view, 0, 320, 50);
		new ImpressionThread(owner).start();
		new LayoutNotifier(owner, owner, owner.getRation()).run();
	}

	/** Parses the API's answer into the ad info; an answer that is not an ad leaves none. */
	static void parseAdInfo(AdsMogoWebAdapter owner, String content) {
		try {
			JSONObject json = new JSONObject(content);
			// Only adType is required: content that is not JSON, or a missing or non-integer
			// adType, throws and reports failure. Any other absent field is left null.
			AdInfo info = new AdInfo();
			info.adType = json.getInt("adType");
			info.linkUrl = json.optString("link", null);
			info.imageUrl = json.optString("img", null);
			info.text = json.optString("text", null);
			info.impUrl = json.optString("imp", null);
			info.clickUrl = json.optString("clk", null);
			owner.adInfo = info;
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "API parse JSON err:" + e);
			owner.adInfo = null;
			notifyResult(owner, false, null);
		}
	}

	static String getImpressionUrl(AdsMogoWebAdapter owner) {
		return owner.adInfo == null ? null : owner.adInfo.impUrl;
	}

	/** Shows the ad's HTML in a WebView; its client reports when the page has finished. */
	static void showHtml(AdsMogoWebAdapter owner, String html) {
		// When the activity reference is empty, no WebView is made and no result is reported.
		Activity activity = owner.adsMogoLayout.activityReference.get();
		if (activity == null)
			return;
		owner.webView = new WebView(activity);
		owner.webView.setWebViewClient(new WebClickClient(owner));
		// This replaces any earlier WebView held in the field; the new one is not added to a
		// layout here.
		owner.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
