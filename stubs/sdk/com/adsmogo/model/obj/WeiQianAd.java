package com.adsmogo.model.obj;

/**
 * Stand-in for the ad SDK's WeiQian ad: what the ad server answered.
 */
public class WeiQianAd {
	private String type, headline, body, clickUrl, url, viewBeacon, clickBeacon;

	public String getType() { return type; }
	public void setType(String v) { type = v; }
	public String getHeadline() { return headline; }
	public void setHeadline(String v) { headline = v; }
	public String getBody() { return body; }
	public void setBody(String v) { body = v; }
	public String getClickUrl() { return clickUrl; }
	public void setClickUrl(String v) { clickUrl = v; }
	public String getUrl() { return url; }
	public void setUrl(String v) { url = v; }
	public String getViewBeacon() { return viewBeacon; }
	public void setViewBeacon(String v) { viewBeacon = v; }
	public String getClickBeacon() { return clickBeacon; }
	public void setClickBeacon(String v) { clickBeacon = v; }
}
