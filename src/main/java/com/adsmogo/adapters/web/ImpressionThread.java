/*
 * Thread that sends one impression report, tagged "imps", to the URL
 * AdsMogoWebAdapter.getImpressionUrl builds for its adapter.
 */
package com.adsmogo.adapters.web;

/**
 * 展示线程
 */
final class ImpressionThread extends Thread
{
	private AdsMogoWebAdapter owner;

	ImpressionThread( AdsMogoWebAdapter adapter )
	{
		owner = adapter;
	}

	public final void run( )
	{
		AdsMogoWebAdapter.sendReport( owner, AdsMogoWebAdapter.getImpressionUrl(owner), "imps" );
	}
}
