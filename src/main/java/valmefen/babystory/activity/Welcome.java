/*
 * Acts as the launch screen and gates startup on the network type. Wi-Fi, or any connection where
 * no WAP access point is reported, starts PlayerService and opens MainTabs after a 2000 ms delay,
 * then finishes. When a WAP access point is found, a dialog appears instead. Its OK button closes
 * this screen and opens the system APN settings, and the service is never started.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valmefen.android.minjiangushi.R;

import valmefen.babystory.util.ApnUtil;
import valmefen.babystory.util.Utility;

public class Welcome extends Activity {
	private static final int REQUEST_CODE_SETTING = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		init();
	}

	/**
	 * 检查网络
	 * 
	 * @return true 检查正常 false 需要退出
	 */
	private boolean checkNetwork() {
		boolean result = true;
		// Wi-Fi always passes. Otherwise a non-null WAP APN name blocks startup, and null lets it
		// continue.
		if (ApnUtil.usingWifi(this)) {
			Utility.println("wifi is CONNECTED");
		} else {
			String apnName = ApnUtil.getWapAPN(this);
			if (apnName != null) {
				String msg = "抱歉，您当前使用" + apnName + "联网, 宝宝故事暂不支持该联网方式，请切换WIFI/3G/CMNET联网方式，给您带来不便，请谅解.:）";
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

				// Cancelling the dialog only dismisses it. This screen stays open without starting
				// the service or the main window.
				dlgBuilder.setCancelable(true);
				dlgBuilder.setTitle(R.string.alert_title);
				dlgBuilder.setMessage(msg);
				dlgBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						startActivity(new Intent(android.provider.Settings.ACTION_APN_SETTINGS));
					}
				});

				dlgBuilder.create().show();
				result = false;
			}
		}

		return result;

	}

	private void init() {
		if (checkNetwork()) {
			Intent server = new Intent(this, PlayerService.class);
			startService(server);
			// 延时2秒后启动主窗口
			new Handler().postDelayed(new Runnable() {
				public void run() {

					Intent mainIntent = new Intent(Welcome.this, MainTabs.class);
					Welcome.this.startActivity(mainIntent);
					Welcome.this.finish();

				}
			}, 2000);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request code. No result is acted on.
		Utility.println("onActivityResult:" + requestCode);
	}
}
