/*
 * Drives the settings tab, the version check and the welcome screen under Robolectric, against the
 * test server and application object inherited from ServerTestSupport. The helpers open a fresh
 * TabSetting, take the next service intent the application was asked to start, and read the latest
 * alert dialog and its message. serverVersion rewrites the Version object the server answers with,
 * so a test can choose whether an update is offered and whether it is required. Version answers
 * arrive asynchronously, so tests poll with waitFor and then idle the main looper so that posted
 * dialog and toast work runs. Tests that change Version set it back to code 2, not necessary,
 * before they end.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import java.io.File;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.player.PlayerTestSupport;
import valmefen.babystory.util.Utility;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends ServerTestSupport {

	/**
	 * Builds the activity through create, start and resume, so its controls are already bound to
	 * the stored settings.
	 */
	private TabSetting open() {
		return Robolectric.buildActivity(TabSetting.class).setup().get();
	}

	/**
	 * Each call takes the next queued service intent, so consecutive calls see the starts in
	 * order; null means no start is pending.
	 */
	private Intent nextService() {
		return Shadows.shadowOf(app).getNextStartedService();
	}

	/**
	 * This is the latest alert dialog shown in the test, which can be left over from an earlier
	 * step, so callers check its message and not only that a dialog exists.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * This has no null guard, so waitFor conditions check dialog() for null before they call it.
	 */
	private static String message() {
		return Shadows.shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Mutates the shared Version JSON in place, and later checks answer with these values. For
	 * example, code 2 with necessary true makes declining close the app, while code 1 leads to the
	 * up-to-date toast.
	 */
	@SuppressWarnings("unchecked")
	private void serverVersion(int code, boolean necessary) {
		JSONObject version = (JSONObject) server.data.get("Version");
		version.put("VersionCode", code);
		version.put("Necessary", necessary);
	}

	@Test
	public void controlsStoreTheirSettingsAndRestoringFiresNothing() {
		// Opens a playlist on a running PlayerService before the tab exists, so the random-order
		// click can be checked on the open playlist as well as in preferences.
		Robolectric.buildService(PlayerService.class).create();
		Playlist pl = new Playlist(PlayerTestSupport.stories(111, 112, 113));
		app.getPlayerEngineInterface().openPlaylist(pl);
		TabSetting tab = open();
		assertEquals("当前版本: 1.0", ((TextView) tab.findViewById(R.id.labVersion)).getText().toString());

		// Each click saves its preference and takes effect at once: the China Net choice switches
		// the media host, and random order changes the open playlist.
		tab.findViewById(R.id.rdoChinaNet).performClick();
		assertEquals("ct.story.media.example", app.getMediaServerHost());
		tab.findViewById(R.id.chkAutoPlay).performClick();
		assertTrue(Utility.getAutoPlay(app));
		tab.findViewById(R.id.rdoRandom).performClick();
		assertTrue(Utility.getRandPlayMode(app));
		assertTrue(pl.isRandomPlay());
		// Utility.debug is a static flag that is kept between tests, so the check compares it with
		// its prior value and not with a fixed one.
		boolean debug = Utility.debug;
		tab.findViewById(R.id.chkDebug).performClick();
		assertEquals(!debug, Utility.debug);

		// Toggling offline on and then off asks PlayerService to start and then stop the proxy,
		// one intent per click.
		tab.findViewById(R.id.chkOffLine).performClick();
		assertTrue(Utility.getEnableOffLine(app));
		assertEquals(PlayerService.ACTION_START_PROXY, nextService().getAction());
		tab.findViewById(R.id.chkOffLine).performClick();
		assertEquals(PlayerService.ACTION_STOP_PROXY, nextService().getAction());
		// Stores offline as on directly, so the reopened tab must show it checked without any
		// click.
		Utility.setEnableOffLine(app, true);

		// Restoring stored values into the controls must not fire their listeners; the null
		// next-service check shows no proxy start was requested while the check box was set.
		TabSetting again = open();
		assertTrue(((RadioButton) again.findViewById(R.id.rdoChinaNet)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rdoRandom)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chkOffLine)).isChecked());
		assertNull(nextService());
	}

	@Test
	public void offlineIsRefusedWithoutAWritableSdCard() {
		TabSetting tab = open();
		// With storage unmounted, the click is refused with a dialog and no proxy start is queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tab.findViewById(R.id.chkOffLine).performClick();
		assertEquals("当前SD卡不可用，无法启用离线模式", message());
		assertNull(nextService());
	}

	@Test
	public void clearCacheShareAboutAndAdPanel() throws Exception {
		// Places a cached story file in the app directory so that clearing the cache has something
		// to delete.
		File cached = new File(Utility.APP_DIR + "111.mp3");
		cached.createNewFile();
		TabSetting tab = open();
		tab.findViewById(R.id.pnlClearCache).performClick();
		// Confirms the clear-cache dialog; idling the main looper lets the deletion and its toast
		// run before the checks.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cached.exists());
		assertEquals(app.getString(R.string.alert_clear_files_success), ShadowToast.getTextOfLatestToast());

		// Share opens an SMS compose intent with an empty recipient and the share text as its
		// body.
		tab.findViewById(R.id.pnlShare).performClick();
		Intent share = Shadows.shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, share.getAction());
		assertEquals("smsto:", share.getDataString());
		assertEquals(app.getString(R.string.setting_shareto_msg), share.getStringExtra("sms_body"));

		tab.findViewById(R.id.linearLayout_ad).performClick();
		assertEquals(app.getString(R.string.about_adlink), Shadows.shadowOf(tab).getNextStartedActivity().getDataString());

		// The about dialog's custom view carries the version name.
		tab.findViewById(R.id.pnlAbout).performClick();
		TextView name = (TextView) Shadows.shadowOf(dialog()).getView().findViewById(R.id.labVersionName);
		assertEquals("版本：1.0", name.getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newerVersionOffersAnUpdateThatTheSignatureCheckRefuses() {
		TabSetting tab = open();
		// The server's default version 1.1 is newer than the installed 1.0, so the check offers
		// the update together with its change notes.
		tab.findViewById(R.id.pnlVersion).performClick();
		waitFor(() -> dialog() != null && message().startsWith("发现新版本"));
		assertEquals("发现新版本：1.1\n更新内容：\n更快的播放", message());
		// Accepting starts the download, and the toast this test waits for is the update failure.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> app.getString(R.string.Setting_version_update_fail).equals(ShadowToast.getTextOfLatestToast()));

		JSONObject version = (JSONObject) server.data.get("Version"); // an update that cannot be fetched
		// put returns the previous Url, which the finally block restores so that later tests see
		// the working download.
		Object url = version.put("Url", "http://{host}/missing.apk");
		try {
			tab.findViewById(R.id.pnlVersion).performClick();
			// The earlier dialog stays the latest until a new one shows, so the wait also requires
			// it to be showing.
			waitFor(() -> dialog().isShowing() && message().startsWith("发现新版本"));
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// A download that cannot be fetched ends in the network error toast rather than the
			// update failure.
			waitFor(() -> app.getString(R.string.error_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			version.put("Url", url);
		}
	}

	@Test
	public void decliningANecessaryUpdateExits() {
		serverVersion(2, true);
		TabSetting tab = open();
		tab.findViewById(R.id.pnlVersion).performClick();
		waitFor(() -> dialog() != null && message().startsWith("发现新版本"));
		// Declining a necessary update finishes the tab and stops PlayerService.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.isFinishing());
		assertEquals(PlayerService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
		serverVersion(2, false);
	}

	@Test
	public void sameVersionAndErrorsAreToastedFromTheSettingsTabOnly() {
		// A matching version code ends in the up-to-date toast; after that, an unreachable host
		// makes the next check end in the network error toast.
		serverVersion(1, false);
		open().findViewById(R.id.pnlVersion).performClick();
		waitFor(() -> app.getString(R.string.Setting_version_updated).equals(ShadowToast.getTextOfLatestToast()));
		app.setMediaServerHost("127.0.0.1:1");
		open().findViewById(R.id.pnlVersion).performClick();
		waitFor(() -> app.getString(R.string.error_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));

		// Clears the recorded toasts and dialogs so the checks below see only what MainTabs does.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		app.setMediaServerHost(server.getHost());
		app.addFavorite(PlayerTestSupport.story(201, 185)); // the playing tab needs no request
		app.setPlayingCategory(-2);
		// Delaying each answer by 300 ms keeps the category list's wait dialog up while the
		// background version check runs.
		server.answerDelayMillis = 300;
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		BrowseTest.inTabs(TabCategory.class, tabs); // its list request waits behind the quiet check
		// MainTabs runs its own version check in asyncTaskRequest. Once it finishes, the latest
		// dialog must still be the progress dialog and no toast may appear, so that check offers
		// and reports nothing outside the settings tab.
		waitFor(() -> tabs.asyncTaskRequest.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(dialog() instanceof ProgressDialog); // no offer; the category list's wait dialog stays
		assertTrue(dialog().isShowing());
		waitFor(() -> !dialog().isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
		serverVersion(2, false);
	}

	/**
	 * Makes a connected network of the given type and APN the active one the app sees through
	 * ConnectivityManager.
	 */
	private void network(int type, String apn) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		Shadows.shadowOf(info).setExtraInfo(apn);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void welcomeGoesOnOverWifiOrNetButStopsOnAWapApn() {
		// Wi-Fi and the cmnet mobile APN both let Welcome go on and start PlayerService.
		network(ConnectivityManager.TYPE_WIFI, null);
		Robolectric.buildActivity(Welcome.class).setup();
		assertEquals(PlayerService.class.getName(), nextService().getComponent().getClassName());
		network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		Robolectric.buildActivity(Welcome.class).setup();
		assertEquals(PlayerService.class.getName(), nextService().getComponent().getClassName());

		// A WAP APN stops Welcome: no service start, and a dialog that names it in lower case.
		// Accepting the dialog finishes Welcome and opens the system APN settings.
		network(ConnectivityManager.TYPE_MOBILE, "CMWAP");
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertNull(nextService());
		assertTrue(message().contains("cmwap"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		assertEquals(android.provider.Settings.ACTION_APN_SETTINGS,
				Shadows.shadowOf(welcome).getNextStartedActivity().getAction());
	}
}
