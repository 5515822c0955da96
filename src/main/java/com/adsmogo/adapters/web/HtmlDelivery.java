package com.adsmogo.adapters.web;

/**
 * Html投递
 */
final class HtmlDelivery implements Runnable
{
	private String html;
	private AdRequestState owner;

	public HtmlDelivery(AdRequestState adapter, String adHtml)
	{
		owner = adapter;
		html = adHtml;
	}

	public final void run( )
	{
		AdRequestState.access$2200( owner, html );
	}
}
