/*
 * Implements the settings screen, where the user picks a media server and sets offline mode,
 * auto-play, play order and debug mode, and can clear cached files, share, check for updates or
 * view the about box. onCreate inflates the layout, wires the click panels and loads two parallel
 * server arrays. Each onResume detaches the change listeners, then bindData pushes the saved
 * values into the widgets and attaches fresh listeners. Only after that do user changes reach
 * Utility preferences, the application object or PlayerService. Button clicks and the back key
 * share the single onClick dispatcher.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.minjiangushi.R;

import java.io.IOException;

import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

public class TabSetting extends Activity implements View.OnClickListener {
	private Button btnBack;
	private LinearLayout pnlShare, pnlClearCache, pnlVersion, pnlAbout;
	private LinearLayout linearLayout_ad;
	private RadioGroup rdoServers, rdoPlayModes;
	/**
	 * Parallel arrays: index 0, 1 and 2 pair each server label with its host value and match the
	 * three server radio buttons. They are filled in onCreate, before onResume reads them.
	 */
	private String[] arrMediaServerHostText = null, arrMediaServerHostValue = null;
	private StoryApplication app;
	private CheckBox chkOffLine;
	private CheckBox chkAutoPlay;
	private CheckBox chkDebug;
	private TextView labVersion;
	/**
	 * Holds the latest version-check task so that checkUpdate can refuse to start a second one
	 * while it runs.
	 */
	AsyncTaskCheckVersion asyncTaskRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabsetting);

		app = StoryApplication.getInstance();
		this.initView();
		arrMediaServerHostText = getResources().getStringArray(R.array.HttpServerText);
		arrMediaServerHostValue = getResources().getStringArray(R.array.HttpServerValue);
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);

		rdoServers = (RadioGroup) findViewById(R.id.rdoServers);
		chkOffLine = (CheckBox) findViewById(R.id.chkOffLine);
		chkAutoPlay = (CheckBox) findViewById(R.id.chkAutoPlay);
		rdoPlayModes = (RadioGroup) findViewById(R.id.rdoPlayModes);

		pnlClearCache = (LinearLayout) findViewById(R.id.pnlClearCache);
		linearLayout_ad = (LinearLayout) findViewById(R.id.linearLayout_ad);

		pnlClearCache.setOnClickListener(this);
		linearLayout_ad.setOnClickListener(this);

		// 分享列表控件
		pnlShare = (LinearLayout) findViewById(R.id.pnlShare);
		pnlShare.setOnClickListener(this);

		pnlVersion = (LinearLayout) findViewById(R.id.pnlVersion);
		pnlVersion.setOnClickListener(this);
		labVersion = (TextView) findViewById(R.id.labVersion);

		// 关于控件
		pnlAbout = (LinearLayout) findViewById(R.id.pnlAbout);
		pnlAbout.setOnClickListener(this);

		chkDebug = (CheckBox) findViewById(R.id.chkDebug);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are removed before bindData restores the saved values, so those programmatic
		// check/setChecked calls do not fire handlers, for example resending a start-proxy intent
		// or rewriting preferences. bindData attaches new listeners at its end.
		chkOffLine.setOnCheckedChangeListener(null);
		chkAutoPlay.setOnCheckedChangeListener(null);
		rdoPlayModes.setOnCheckedChangeListener(null);
		rdoServers.setOnCheckedChangeListener(null);
		chkDebug.setOnCheckedChangeListener(null);

		// bind data
		this.bindData();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void bindData() {

		String mediaServerHost = app.getMediaServerHost();
		// Requires at least three entries in the value array. If the saved host matches none of
		// them, no call is made and the group keeps whatever selection it already shows.
		if (mediaServerHost.equals(arrMediaServerHostValue[0])) {
			rdoServers.check(R.id.rdoMainServer);
		} else if (mediaServerHost.equals(arrMediaServerHostValue[1])) {
			rdoServers.check(R.id.rdoChinaNet);
		} else if (mediaServerHost.equals(arrMediaServerHostValue[2])) {
			rdoServers.check(R.id.rdoUnicom);
		}
		labVersion.setText("当前版本: " + app.getVersion());

		chkOffLine.setChecked(app.useProxy());
		chkAutoPlay.setChecked(Utility.getAutoPlay(this));
		chkDebug.setChecked(Utility.debug);
		if (Utility.getRandPlayMode(this)) {
			rdoPlayModes.check(R.id.rdoRandom);
		} else {
			rdoPlayModes.check(R.id.rdoSequence);
		}
		// Listeners are attached only after every widget holds its saved value.
		chkOffLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intent = new Intent(TabSetting.this, PlayerService.class);
				if (isChecked) {
					// Without a writable SD card no proxy starts: the box is unticked again and
					// nothing is saved.
					if (!Utility.getSDCanWrite()) {
						Utility.showMessageDialog(app, "当前SD卡不可用，无法启用离线模式");
						// The listener is detached around the untick so that setChecked(false)
						// does not re-enter this method with false and send a stop-proxy intent or
						// save the setting.
						buttonView.setOnCheckedChangeListener(null);
						buttonView.setChecked(false);
						buttonView.setOnCheckedChangeListener(this);
						return;
					}
					intent.setAction(PlayerService.ACTION_START_PROXY);
				} else {
					intent.setAction(PlayerService.ACTION_STOP_PROXY);
				}
				// Reached only when offline mode is turned off, or turned on with a writable SD
				// card. The preference is saved before the service is told to start or stop the
				// proxy.
				Utility.setEnableOffLine(TabSetting.this, isChecked);
				startService(intent);
			}

		});
		chkAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utility.setAutoPlay(TabSetting.this, isChecked);
			}

		});
		rdoPlayModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup view, int checkId) {
				if (checkId == R.id.rdoRandom) {
					Utility.setRandPlayMode(TabSetting.this, true);
					// The preference is saved either way. The live playlist changes only when a
					// player engine and its playlist exist, so a later playlist has to read the
					// saved mode itself.
					if (app.getPlayerEngineInterface() != null && app.getPlayerEngineInterface().getPlaylist() != null) {
						app.getPlayerEngineInterface().getPlaylist().setRandomPlay(true);
					}
				} else {
					Utility.setRandPlayMode(TabSetting.this, false);
					if (app.getPlayerEngineInterface() != null && app.getPlayerEngineInterface().getPlaylist() != null) {
						app.getPlayerEngineInterface().getPlaylist().setRandomPlay(false);
					}
				}
			}

		});

		rdoServers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup view, int checkId) {
				// Any id other than the three buttons, such as the -1 a cleared group reports,
				// matches no case and leaves the host unchanged.
				switch (checkId) {
				case R.id.rdoMainServer:
					app.setMediaServerHost(arrMediaServerHostValue[0]);
					break;
				case R.id.rdoChinaNet:
					app.setMediaServerHost(arrMediaServerHostValue[1]);
					break;
				case R.id.rdoUnicom:
					app.setMediaServerHost(arrMediaServerHostValue[2]);
					break;
				}
			}
		});

		chkDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sets both the static Utility flag and the application's copy, so each stays in
				// step with the checkbox.
				Utility.debug = isChecked;
				app.setDebug(isChecked);
			}
		});
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBack:
			// The back button and the hardware back key both end here, because onKeyDown forwards
			// the key to this case.
			Utility.confirmQuit(this);
			break;
		case R.id.btnBird:
			Intent intent = new Intent(TabSetting.this, AppsUnion.class);

			startActivity(intent);
			break;
		case R.id.linearLayout_ad:
			Uri uri2 = Uri.parse(getString(R.string.about_adlink));
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
			startActivity(it2);
			break;
		case R.id.pnlClearCache:
			// Files are cleared only from the positive button. Passing null for the other action
			// means declining does nothing.
			Utility.showConfirmDialog(this, getString(R.string.alert_clear_files), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					clearCacheFiles();
				}
			}, null);
			break;

		// 点击分享通过短信发送分享信息
		case R.id.pnlShare:

			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", getString(R.string.setting_shareto_msg));
			startActivity(it);
			break;
		case R.id.pnlVersion:
			checkUpdate();
			break;
		// 点击关于弹出关于版本的文字描述
		case R.id.pnlAbout:
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(R.string.setting_about);
			dlgBuilder.setIcon(R.drawable.ic_launcher);
			View dlgView = getLayoutInflater().inflate(R.layout.about, null, false);
			dlgBuilder.setView(dlgView);
			TextView labVersionName = (TextView) dlgView.findViewById(R.id.labVersionName);
			labVersionName.setText(getString(R.string.about_ver).replace("{0}", app.getVersion()));
			dlgBuilder.show();
			break;

		}
	}

	private void clearCacheFiles() {
		try {
			// The success toast appears only if clearFiles returns normally. An IOException shows
			// its message in a long toast instead.
			FileUtils.clearFiles(Utility.APP_DIR);
			Utility.showToast(this, R.string.alert_clear_files_success, Toast.LENGTH_SHORT);
		} catch (IOException e) {
			e.printStackTrace();
			Utility.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the key, so the default back handling does not finish the
			// activity and confirmQuit decides instead.
			onClick(btnBack);
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void checkUpdate() {

		// A new task is built whenever there is none or the previous one is not running, since an
		// AsyncTask instance can execute only once.
		if (asyncTaskRequest == null || !asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTaskRequest = new AsyncTaskCheckVersion();
			Utility.showWaitDialog(this, R.string.alert_wait, asyncTaskRequest);

			RequestPacket request = new RequestPacket();
			// Arguments go in this order: version code, the literal "0", then the device id.
			request.action = "CheckVersion2";
			// current version code
			request.addArgument(app.getVersionCode());
			request.addArgument("0");
			
			request.addArgument(app.getDeviceId_2());
			asyncTaskRequest.execute(request, this, false);
		} else {
			// Repeated taps while a check is running get this toast instead of a second request.
			Utility.showToast(this, R.string.Setting_version_updateing, Toast.LENGTH_LONG);
		}

	}

}
