/*
 * Posts the adapter's renderAd to the handler of the target adapter's layout. This means the task
 * itself can be run from any thread.
 */
package com.adsmogo.adapters.web;

import com.adsmogo.adview.AdsMogoLayout;

/**
 * Renders the WeiQian ad on the layout's main-thread handler.
 */
final class WeiQianRenderTask implements Runnable {
	private final WeiQianAdapter adapter;
	private final WeiQianAdapter target;

	WeiQianRenderTask(WeiQianAdapter adapter, WeiQianAdapter targetAdapter) {
		this.adapter = adapter;
		target = targetAdapter;
	}

	public final void run() {
		AdsMogoLayout layout = target.adMogoLayoutReference.get();
		// With no layout left, nothing is posted and the ad is not rendered.
		if (layout == null)
			return;
		layout.handler.post(new Runnable() {
			public void run() {
				adapter.renderAd();
			}
		});
	}
}
