/*
 * A started service that owns the media player engine and a stream proxy. onCreate makes the
 * engine, gives it the proxy and publishes it through StoryApplication; it also starts the proxy
 * when offline mode is enabled. Start intents switch the proxy on or off or rearm the sleep timer,
 * which stops the engine after the chosen minutes. onDestroy cancels the timer, stops the engine
 * and the proxy, and clears the published engine.
 */
package valmefen.babystory.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import java.io.IOException;

import valmefen.babystory.player.MediaPlayerEngine;
import valmefen.babystory.player.StreamProxy;
import valmefen.babystory.util.Utility;

/**
 * Keeps the player engine for the screens, the offline proxy and the sleep timer.
 */
public class PlayerService extends Service {
	public static final String ACTION_START_PROXY = "start_proxy";
	public static final String ACTION_STOP_PROXY = "stop_proxy";
	public static final String ACTION_SLEEP = "sleep";

	private MediaPlayerEngine engine;
	private final StreamProxy proxy = new StreamProxy();
	private final Handler handler = new Handler();
	private final Runnable sleepTask = new Runnable() {
		public void run() {
			engine.stop();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; screens reach the engine through StoryApplication instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		engine = new MediaPlayerEngine(this);
		engine.setProxy(proxy);
		StoryApplication.getInstance().setPlayerEngine(engine);
		if (Utility.getEnableOffLine(this))
			startProxy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent gives a null action, which matches no branch, so nothing is done.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START_PROXY.equals(action)) {
			startProxy();
		} else if (ACTION_STOP_PROXY.equals(action)) {
			proxy.stop();
			Utility.showToast(this, R.string.alert_proxy_server_stoped, Toast.LENGTH_SHORT);
		} else if (ACTION_SLEEP.equals(action)) {
			// Any pending timer is cancelled first, so a new choice replaces it and a choice of 0
			// minutes just turns it off.
			handler.removeCallbacks(sleepTask);
			int minutes = Utility.getSleepMinute(this);
			// The 1000L makes the product a long; 90 minutes gives 5400000 ms.
			if (minutes > 0)
				handler.postDelayed(sleepTask, minutes * 60 * 1000L);
		}
	}

	private void startProxy() {
		// The proxy needs a writable SD card; without one only a toast is shown.
		if (!Utility.getSDCanWrite()) {
			Utility.showToast(this, R.string.error_SDCardInvalidWhenStartProxy, Toast.LENGTH_LONG);
			return;
		}
		try {
			proxy.start();
			Utility.showToast(this, R.string.alert_proxy_server_started, Toast.LENGTH_SHORT);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			Utility.showToast(this, R.string.error_HttpProxy_StartErr, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onDestroy() {
		// The timer is removed so it cannot fire after the service is gone.
		handler.removeCallbacks(sleepTask);
		engine.stop();
		// From here on, getPlayerEngineInterface returns null to the screens.
		StoryApplication.getInstance().setPlayerEngine(null);
		proxy.stop();
		super.onDestroy();
	}
}
