package com.adsmogo.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsmogo.adapters.AdsMogoAdapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the ad SDK's banner layout (the host of the adapters): the activity, a main-thread
 * handler, a scheduler for requests, the configuration, and what the adapters report to it.
 */
public class AdsMogoLayout {
	/** The configuration that the SDK would download; here set by its caller. */
	public static class ConfigCenter {
		public String appid = "";
		public String latLng = "";
		public final ConfigDataList adsMogoConfigDataList = new ConfigDataList();

		public String getAppid() {
			return appid;
		}

		public String getLatitudeAndlongitude() {
			return latLng;
		}
	}

	public static class ConfigDataList {
		public final ConfigData data = new ConfigData();

		public ConfigData getCurConfigData() {
			return data;
		}
	}

	public static class ConfigData {
		public String extra = "";

		public String getExtra() {
			return extra;
		}
	}

	public final WeakReference<Activity> activityReference;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	public final ConfigCenter configCenter = new ConfigCenter();
	public AdsMogoAdapter.AdsMogoCoreListener coreListener;
	/** The key of the ration whose ad the layout shows now, and its view. */
	public String shownRationKey;
	public android.view.View displayedView;

	public AdsMogoLayout(Activity activity) {
		activityReference = new WeakReference<Activity>(activity);
	}
}
