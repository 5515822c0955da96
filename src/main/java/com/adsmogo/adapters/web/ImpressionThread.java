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
		AdsMogoWebAdapter.access$1600( owner, AdsMogoWebAdapter.access$2000(owner), "imps" );
	}
}
