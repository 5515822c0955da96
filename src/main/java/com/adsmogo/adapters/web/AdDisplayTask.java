/*
 * A runnable that, when run, makes the owner adapter's WebView the displayed view of the layout
 * reached through the target adapter.
 */
package com.adsmogo.adapters.web;

import com.adsmogo.adview.AdsMogoLayout;

/**
 * Puts the shown ad's view on the layout.
 */
final class AdDisplayTask implements Runnable {
	private final AdsMogoWebAdapter owner;
	private final AdsMogoWebAdapter target;

	AdDisplayTask(AdsMogoWebAdapter adapter, AdsMogoWebAdapter targetAdapter) {
		owner = adapter;
		target = targetAdapter;
	}

	public final void run() {
		// The layout can be gone by the time this runs; then nothing is changed.
		AdsMogoLayout layout = target.adMogoLayoutReference.get();
		if (layout != null)
			layout.displayedView = owner.webView;
	}
}
