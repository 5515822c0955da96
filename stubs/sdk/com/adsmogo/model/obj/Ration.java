package com.adsmogo.model.obj;

/**
 * Stand-in for the ad SDK's ration: one ad network's share of the banner, with its key (JSON).
 */
public class Ration {
	public String key;
	public String name;
	public int type;
}
