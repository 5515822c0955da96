/*
 * Drives Welcome, MainTabs and TabCategory against the test server. It covers the welcome screen
 * handing over to the tabs, walking the category tree down to a story list and back up with the
 * back key, reuse of a stored category list with a version check, error toasts, and the quit path.
 * The static helpers grid, list, back, title and inTabs are also used by the other tests in this
 * package. The tests read app.getCategorys(n) and getCategoryVersion(n) as the list and version at
 * depth n: 0 is the top grid, 1 the children of the tapped entry.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ServerTestSupport {

	private TabCategory openCategoryTab() {
		return Robolectric.buildActivity(TabCategory.class).setup().get();
	}

	static GridView grid(TabCategory tab) {
		return (GridView) tab.findViewById(R.id.gridView1);
	}

	static ListView list(TabCategory tab) {
		return (ListView) tab.findViewById(R.id.listView1);
	}

	/**
	 * Calls onKeyDown directly with only a key-down event, so the screen's back handling runs
	 * without a key-up or dispatch.
	 */
	static void back(TabCategory tab) {
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String title(TabCategory tab) {
		return ((TextView) tab.findViewById(R.id.labTitle)).getText().toString();
	}

	@Test
	public void startOpensMainTabsAfterTwoSecondsAndChecksForUpdate() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		assertEquals(PlayerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertFalse(welcome.isFinishing());
		// The main looper is paused, so the delayed handover to MainTabs fires only once its clock
		// is moved two seconds ahead; before that the welcome screen is not finishing.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(welcome.isFinishing());
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainTabs.class.getName(), next.getComponent().getClassName());

		MainTabs tabs = Robolectric.buildActivity(MainTabs.class, next).setup().get();
		for (String tag : new String[] { MainTabs.TAB_PLAYING, MainTabs.TAB_CATEGORY, MainTabs.TAB_FAVORITE, MainTabs.TAB_SETTING })
			assertNotNull(Shadows.shadowOf(tabs.getTabHost()).getSpecByTag(tag));
		assertEquals(MainTabs.TAB_PLAYING, tabs.getTabHost().getCurrentTabTag());
		assertEquals(tabs, app.getMainTabs());
		tabs.switchTab(R.id.radio_category);
		assertEquals(MainTabs.TAB_CATEGORY, tabs.getTabHost().getCurrentTabTag());
		// The version check runs in the background, so the test waits for the server to log it.
		// The logged line is compared with the action name, the values 1 and 0, and the device id.
		waitFor(() -> !server.actions("CheckVersion2").isEmpty());
		assertEquals("CheckVersion2 1 0 " + app.getDeviceId_2(), server.actions("CheckVersion2").get(0));
	}

	@Test
	public void browseWalksDownAndBackUpThePath() {
		TabCategory tab = openCategoryTab();
		waitFor(() -> grid(tab).getAdapter() != null && grid(tab).getAdapter().getCount() == 2);
		// The server gives the top level two categories at version 3; later tests rely on these
		// numbers.
		assertEquals(3, app.getCategoryVersion(0));
		assertEquals(2, app.getCategorys(0).size());

		// Position 0 is a category with children, so the grid reloads with its two children
		// instead of showing a list.
		grid(tab).performItemClick(null, 0, 0); // 童话故事 has children
		waitFor(() -> "童话故事".equals(title(tab)) && grid(tab).getAdapter().getCount() == 2);
		assertEquals(11, app.getCategorys(1).get(0).id);

		grid(tab).performItemClick(null, 0, 0); // 经典童话 is a leaf
		waitFor(() -> list(tab).getVisibility() == View.VISIBLE && list(tab).getAdapter() != null
				&& list(tab).getAdapter().getCount() == 3);
		assertEquals("经典童话", title(tab));
		assertEquals(grid(tab).getVisibility(), View.GONE);

		// Each back press goes up one level: from the story list to 童话故事, then to the top title. A
		// third press at the top asks whether to quit.
		back(tab);
		waitFor(() -> "童话故事".equals(title(tab)) && grid(tab).getVisibility() == View.VISIBLE);
		back(tab);
		waitFor(() -> tab.getString(R.string.tab_category_title).equals(title(tab)));
		back(tab);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.alert_quit), Shadows.shadowOf(quit).getMessage().toString());
	}

	@Test
	public void cachedListShowsAtOnceAndOnlyANewerVersionIsAsked() {
		TabCategory first = openCategoryTab();
		waitFor(() -> grid(first).getAdapter() != null && grid(first).getAdapter().getCount() == 2);
		// Cleared so that only the requests of the second screen are checked below.
		server.requests.clear();

		TabCategory second = openCategoryTab();
		// Asserted at once, with no waiting: the second screen must fill its grid from the stored
		// list before any reply arrives.
		assertEquals(2, grid(second).getAdapter().getCount());
		waitFor(() -> !server.actions("GetStoryCategorysWithNewVersion").isEmpty());
		// The request carries depth 0 and the stored version 3. After it finishes, the grid still
		// holds the same two entries.
		assertEquals("GetStoryCategorysWithNewVersion 0 3", server.actions("GetStoryCategorysWithNewVersion").get(0));
		waitFor(() -> second.asyncTaskRequest.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals(2, grid(second).getAdapter().getCount());
	}

	@Test
	public void errorBodyAndNetworkErrorAreToasted() {
		// Stores a one-entry top level, id 99, at the current version 3, so the tab shows it
		// without reloading. Tapping it asks the server for that id's children, and the error text
		// in the answer is toasted as it stands.
		app.saveCategorys(0, "[{\"Id\":99,\"Title\":\"Gone\",\"Total\":1,\"HasChild\":false,\"IconUrl\":\"\",\"Version\":1}]");
		app.setCategoryVersion(0, 3);
		TabCategory tab = openCategoryTab();
		grid(tab).performItemClick(null, 0, 0);
		waitFor(() -> "No such category: 99".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		app.setMediaServerHost("127.0.0.1:1");
		// With the version reset to 0 and an unreachable host, the request the new tab makes
		// fails, and the toast becomes the network error string.
		app.setCategoryVersion(0, 0);
		openCategoryTab();
		waitFor(() -> app.getString(R.string.error_NetWorkErr).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void quitStopsBothServicesAndClosesTheApp() {
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		// Hosted inside MainTabs, so the quit dialog and its result act on the tabs activity.
		TabFavorite tab = inTabs(TabFavorite.class, tabs);
		((Button) tab.findViewById(R.id.btnBack)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper after the positive button lets the posted quit work stop the
		// services. The test expects PlayerService to stop first, then DownloadService.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		assertEquals(PlayerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(DownloadService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
	}

	/** Starts a tab activity the way MainTabs hosts it: with MainTabs as its parent. */
	static <T extends android.app.Activity> T inTabs(Class<T> type, MainTabs tabs) {
		// The parent is set before setup, because setup runs onCreate, which may already call
		// getParent.
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type);
		Shadows.shadowOf(controller.get()).setParent(tabs);
		return controller.setup().get();
	}
}
