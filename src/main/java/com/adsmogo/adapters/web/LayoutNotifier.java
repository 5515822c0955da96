/*
 * Runnable that records a ration key as shown on the target adapter's layout, and posts an
 * AdDisplayTask to that layout's handler when the owner's displayMode is "1"; it does nothing if
 * the layout is gone.
 */
package com.adsmogo.adapters.web;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;

/**
 * 以Ration的key通知AdLayout
 */
final class LayoutNotifier implements Runnable
{
	private Ration ration;
	
	private AdsMogoWebAdapter owner;
	private AdsMogoWebAdapter target;
	
	public LayoutNotifier(AdsMogoWebAdapter adapter, AdsMogoWebAdapter targetAdapter, Ration adRation)
	{
		owner = adapter;
		target = targetAdapter;
		ration = adRation;
	}

	public final void run( )
	{
		AdsMogoLayout adMogoLayout = target.adMogoLayoutReference.get();
		if ( adMogoLayout != null )
		{
			AdsMogoWebAdapter.recordShownRation( owner, adMogoLayout, ration.key );
			if ( owner.adConfig.displayMode.equals( "1" ) )
			{
				adMogoLayout.handler.post( new AdDisplayTask( owner, target ) );
			}
		}
	}
}
