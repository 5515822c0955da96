/*
 * Runnable that hands a prepared HTML string to AdsMogoWebAdapter.showHtml on whichever thread
 * runs it.
 */
package com.adsmogo.adapters.web;

/**
 * Html投递
 */
final class HtmlDelivery implements Runnable
{
	private String html;
	private AdsMogoWebAdapter owner;

	public HtmlDelivery(AdsMogoWebAdapter adapter, String adHtml)
	{
		owner = adapter;
		html = adHtml;
	}

	public final void run( )
	{
		AdsMogoWebAdapter.showHtml( owner, html );
	}
}
