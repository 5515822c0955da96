package com.adsmogo.adapters;

import android.view.ViewGroup;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad SDK's adapter base (the SDK is an outside ad service): the layout that loads
 * the adapter, its ration, and the listener that hears whether an ad came.
 */
public abstract class AdsMogoAdapter {
	/** What the layout hears from an adapter. */
	public interface AdsMogoCoreListener {
		void requestAdSuccess(ViewGroup adView, int adType, int width, int height);

		void requestAdFail(ViewGroup adView);
	}

	public final WeakReference<AdsMogoLayout> adMogoLayoutReference;
	public AdsMogoCoreListener adsMogoCoreListener;
	private final Ration ration;

	public AdsMogoAdapter(AdsMogoLayout layout, Ration ration) {
		adMogoLayoutReference = new WeakReference<AdsMogoLayout>(layout);
		this.ration = ration;
		adsMogoCoreListener = layout == null ? null : layout.coreListener;
	}

	public Ration getRation() {
		return ration;
	}

	public abstract void handle();
}
