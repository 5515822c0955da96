package com.adsmogo.adview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the ad SDK's in-app browser: shows the "link" extra in a WebView.
 */
public class AdsMogoWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl(getIntent().getStringExtra("link"));
	}
}
