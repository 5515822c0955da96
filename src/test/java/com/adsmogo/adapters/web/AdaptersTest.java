/*
 * Runs the ad adapters under Robolectric against an AdServer that answers from stubs/data/ads and
 * records each request it receives in hits. Each test builds an activity and an AdsMogoLayout
 * whose core listener appends "success" or "fail" to told. It then calls an adapter's handle,
 * waits for its WebView or for a listener call, and checks the HTML loaded, the requests reported,
 * and the intents that taps and clicks start. The server is started once for the class and stopped
 * after it.
 */
package com.adsmogo.adapters.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.model.obj.Ration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.stubs.AdServer;

/**
 * The ad adapters in the AdsMogoLayout stand-in, against the stand-in ad servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * Static and shared by every test, so hits is cleared in the per-test setup to drop requests
	 * from earlier tests.
	 */
	private static AdServer ads;
	private final List<String> told = new ArrayList<String>();
	private Activity activity;
	private AdsMogoLayout layout;

	@BeforeClass
	public static void startAds() throws Exception {
		ads = new AdServer(new File("stubs/data/ads"), 8090, 80).start();
	}

	@AfterClass
	public static void stopAds() {
		ads.stop();
	}

	@Before
	public void layout() {
		// A fresh activity for each test, so each getNextStarted* call sees only the intents
		// started by this test.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new AdsMogoLayout(activity);
		layout.coreListener = new AdsMogoAdapter.AdsMogoCoreListener() {
			public void requestAdSuccess(ViewGroup adView, int adType, int width, int height) {
				told.add("success");
			}

			public void requestAdFail(ViewGroup adView) {
				told.add("fail");
			}
		};
		ads.hits.clear();
	}

	private static Ration ration(String key) {
		Ration ration = new Ration();
		ration.key = key;
		return ration;
	}

	private static void waitFor(Callable<Boolean> condition) {
		// Adapters fetch ads off the test thread, so every check on a WebView or on hits polls
		// until its condition holds.
		ServerTestSupport.waitFor(condition);
	}

	private static WebView webViewOf(WeiQianAdapter adapter) throws Exception {
		// The adapter keeps its WebView in a private field, read here by reflection; it stays null
		// until the ad has arrived, which is what the waits poll.
		Field field = WeiQianAdapter.class.getDeclaredField("webView");
		field.setAccessible(true);
		return (WebView) field.get(adapter);
	}

	/** The page has loaded: the WebView tells its client, as the device's would. */
	private static void finishPage(WebView view) {
		// Robolectric's WebView does not load pages, so the client is called by hand; the
		// assertions on told come right after this call.
		Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, null);
	}

	private WeiQianAdapter weiQian(String publisher) {
		// The ration key is JSON with AppID and PublisherID. The tests use the publisher id to
		// pick the server's answer: a text ad, an image, or a page.
		WeiQianAdapter adapter = new WeiQianAdapter(layout, ration("{\"AppID\":\"app1\",\"PublisherID\":\"" + publisher + "\"}"));
		adapter.handle();
		return adapter;
	}

	@Test
	public void weiQianAdIsRenderedReportedAndItsTapBeaconed() throws Exception {
		WeiQianAdapter adapter = weiQian("pub-text");
		waitFor(() -> webViewOf(adapter) != null);
		WebView view = webViewOf(adapter);
		String html = Shadows.shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Story time") && html.contains("New stories every day"));
		finishPage(view);
		assertEquals("[success]", told.toString());
		// The view report is awaited after the page has finished.
		waitFor(() -> ads.hits.contains("s2s.adwaken.cn/beacon/view?ad=text"));

		// An ACTION_UP touch counts as a tap; it is expected to send the click report and to start
		// an activity for the ad's link.
		Shadows.shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> ads.hits.contains("s2s.adwaken.cn/beacon/click?ad=text"));
		assertEquals("http://ads.example/text", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

		WeiQianAdapter image = weiQian("pub-image");
		waitFor(() -> webViewOf(image) != null);
		assertTrue(Shadows.shadowOf(webViewOf(image)).getLastLoadDataWithBaseURL().data.contains("banner.png"));
		WeiQianAdapter page = weiQian("pub-page");
		waitFor(() -> webViewOf(page) != null);
		// This answer is loaded by its URL instead of as HTML data.
		assertEquals("http://s2s.adwaken.cn:8090/page/ad.html", Shadows.shadowOf(webViewOf(page)).getLastLoadedUrl());
	}

	@Test
	public void weiQianFailuresTellTheLayout() {
		// Covers four failing keys: one that is not JSON, and three publisher ids the server
		// answers without a usable ad. told is cleared for each, so every key must bring "fail" on
		// its own and never "success".
		for (String key : new String[] { "not json", "{\"AppID\":\"a\",\"PublisherID\":\"pub-unknown\"}",
				"{\"AppID\":\"a\",\"PublisherID\":\"pub-empty\"}", "{\"AppID\":\"a\",\"PublisherID\":\"pub-none\"}" }) {
			told.clear();
			new WeiQianAdapter(layout, ration(key)).handle();
			waitFor(() -> told.contains("fail"));
			assertTrue(key, !told.contains("success"));
		}
	}

	private AdsMogoWebAdapter apiAd(String appId) {
		// For this adapter the layout's appid picks the server's answer, while the ration key
		// stays fixed.
		layout.configCenter.appid = appId;
		AdsMogoWebAdapter adapter = new AdsMogoWebAdapter(layout, ration("api-ration"));
		adapter.handle();
		return adapter;
	}

	@Test
	public void apiAdIsDeliveredAsHtmlShownAndItsImpressionReported() {
		AdsMogoWebAdapter adapter = apiAd("app-img");
		waitFor(() -> adapter.webView != null);
		String html = Shadows.shadowOf(adapter.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<a href='http://ads.example/game.apk'><img width='320' height='50' "
				+ "src='http://api.adsmogo.com/img/banner.png'>"));
		finishPage(adapter.webView);
		assertEquals("[success]", told.toString());
		waitFor(() -> ads.hits.contains("api.adsmogo.com/imps?ad=img"));
		assertEquals("api-ration", layout.shownRationKey);
		// Runs the main-thread work the adapter posted, so displayedView is set before it is
		// checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertSame(adapter.webView, layout.displayedView);

		// Pairs of an appid and a fragment that its HTML must contain, one pair for each of the
		// other ad types.
		String[][] others = { { "app-imgtext", "Read along" }, { "app-text", ">Bedtime stories</div>" },
				{ "app-link", "<a href='http://ads.example/link'>" } };
		for (String[] other : others) {
			AdsMogoWebAdapter more = apiAd(other[0]);
			waitFor(() -> more.webView != null);
			assertTrue(other[0], Shadows.shadowOf(more.webView).getLastLoadDataWithBaseURL().data.contains(other[1]));
		}
	}

	@Test
	public void apiAdAnsweredOtherThan200Fails() {
		apiAd("app-unknown");
		waitFor(() -> told.contains("fail"));
	}

	@Test
	public void clicksOpenTheUpdateServiceOrTheWebViewAndAreReported() {
		AdsMogoWebAdapter adapter = apiAd("app-img");
		waitFor(() -> adapter.webView != null);
		WebClickClient client = (WebClickClient) Shadows.shadowOf(adapter.webView).getWebViewClient();
		// A link to an .apk is taken over and goes to UpdateService with the link in mogo_link,
		// while another link opens AdsMogoWebView with a "link" extra. Each sends a click report.
		assertTrue(client.shouldOverrideUrlLoading(adapter.webView, "http://ads.example/game.apk"));
		Intent update = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("http://ads.example/game.apk", update.getStringExtra("mogo_link"));
		waitFor(() -> ads.hits.contains("api.adsmogo.com/clk?ad=img"));

		// Cleared so that the next wait can only be met by a new click report from the second
		// link.
		ads.hits.clear();
		client.shouldOverrideUrlLoading(adapter.webView, "http://ads.example/page");
		Intent page = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), page.getComponent().getClassName());
		assertEquals("http://ads.example/page", page.getStringExtra("link"));
		waitFor(() -> ads.hits.contains("api.adsmogo.com/clk?ad=img"));
	}
}
