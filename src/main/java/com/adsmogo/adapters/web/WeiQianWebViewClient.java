package com.adsmogo.adapters.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports the rendered WeiQian ad to the layout, and its view beacon, once the page has finished.
 */
final class WeiQianWebViewClient extends WebViewClient {
	private final WeiQianAdapter adapter;

	WeiQianWebViewClient(WeiQianAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// The layout hears of success before the view beacon goes; success is reported even
		// without ad data, but the beacon needs it.
		super.onPageFinished(view, url);
		adapter.notifyResult(true, view);
		if (adapter.adData != null)
			AdsMogoWebAdapter.sendBeacon(adapter.adData.getViewBeacon());
	}
}
