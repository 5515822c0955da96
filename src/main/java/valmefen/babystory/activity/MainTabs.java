/*
 * Builds the main screen from four tabs, each hosting its own activity and switched through a
 * radio group. Checking a radio button maps its id to a tab tag and shows that tab. On creation
 * the activity selects the playing tab, registers itself with StoryApplication and starts a
 * version check.
 */
package valmefen.babystory.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.util.Utility;

public class MainTabs extends TabActivity {

	public static final String TAB_PLAYING = "TabPlaying";
	public static final String TAB_CATEGORY = "TabCategory";
	public static final String TAB_FAVORITE = "TabFavorite";
	public static final String TAB_SETTING = "TabSetting";

	private RadioGroup group;
	private TabHost tabHost;
	private StoryApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		app = StoryApplication.getInstance();
		group = (RadioGroup) this.findViewById(R.id.main_radio);
		tabHost = getTabHost();
		// Each tag string is also the tab's indicator label, and switching goes by tag through
		// setCurrentTabByTag.
		tabHost.addTab(tabHost.newTabSpec(TAB_PLAYING)
				.setIndicator(TAB_PLAYING)
				.setContent(new Intent(this, TabPlaying.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_CATEGORY)
				.setIndicator(TAB_CATEGORY)
				.setContent(new Intent(this, TabCategory.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_FAVORITE)
				.setIndicator(TAB_FAVORITE)
				.setContent(new Intent(this, TabFavorite.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_SETTING)
				.setIndicator(TAB_SETTING)
				.setContent(new Intent(this, TabSetting.class)));
		
		// Unknown ids fall through to default and leave the current tab showing.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_playing:
					tabHost.setCurrentTabByTag(TAB_PLAYING);
					break;
				case R.id.radio_category:
					tabHost.setCurrentTabByTag(TAB_CATEGORY);
					break;
				case R.id.radio_favorite:
					tabHost.setCurrentTabByTag(TAB_FAVORITE);
					break;
				case R.id.radio_setting:
					tabHost.setCurrentTabByTag(TAB_SETTING);
					break;
				default:
					break;
				}
			}
		});

		// 默认选中第1项
		group.check(R.id.radio_playing);
		app.setMainTabs(this);

		checkUpdate();

	}

	/**
	 * Takes a radio button id such as R.id.radio_favorite, not a tab index; checking it fires the
	 * listener above, which changes the tab.
	 */
	public void switchTab(int tabId) {
		group.check(tabId);
	}

	/**
	 * Kept so that a second call while a check is running shows the "updating" toast instead of
	 * starting another request.
	 */
	AsyncTaskCheckVersion asyncTaskRequest = null;

	private void checkUpdate() {
		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.showToast(this, R.string.Setting_version_updateing,
					Toast.LENGTH_LONG);
		} else {
			asyncTaskRequest = new AsyncTaskCheckVersion();
			RequestPacket request = new RequestPacket();
			// Arguments are positional: version code, then the fixed "0", then the device id.
			request.action = "CheckVersion2";
			request.addArgument(app.getVersionCode());
			request.addArgument("0");
			request.addArgument(app.getDeviceId_2());
			asyncTaskRequest.execute(request, MainTabs.this, true);
		}
	}

}
