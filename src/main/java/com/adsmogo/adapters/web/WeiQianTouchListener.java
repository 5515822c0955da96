/*
 * Handles touches on the WeiQian ad. A touch counts only when it is a finger lift and the ad data
 * has arrived; it then sends the click beacon in the background and opens a link with a view
 * intent.
 */
package com.adsmogo.adapters.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.adsmogo.adview.AdsMogoLayout;

/**
 * A tap on the WeiQian ad sends its click beacon and opens its click URL.
 */
final class WeiQianTouchListener implements View.OnTouchListener {
	private final WeiQianAdapter adapter;

	WeiQianTouchListener(WeiQianAdapter adapter) {
		this.adapter = adapter;
	}

	public final boolean onTouch(View view, MotionEvent event) {
		// Other actions, and lifts before the ad data arrives, return false so the view keeps its
		// own touch handling.
		if (event.getAction() != MotionEvent.ACTION_UP || adapter.adData == null)
			return false;
		AdsMogoWebAdapter.sendBeacon(adapter.adData.getClickBeacon());
		// The click URL wins over the plain URL; with neither, only the beacon is sent.
		String link = adapter.adData.getClickUrl() != null ? adapter.adData.getClickUrl() : adapter.adData.getUrl();
		AdsMogoLayout layout = adapter.adMogoLayoutReference.get();
		Activity activity = layout == null ? null : layout.activityReference.get();
		if (activity != null && link != null)
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// The lift is consumed even when no activity is left to open the link.
		return true;
	}
}
