/*
 * Checks how AutoImageView loads an icon against the local test server: first from the network,
 * then from memory or from its cache file, and how it reports each load through its downloaded
 * listener. Also covers the category grid fetching icons and the apps list that the favourites
 * bird button opens. Background work runs on real threads, so each test calls waitFor to pump the
 * main looper until a listener record, a cache file or a toast appears. Listener calls are
 * collected in told as "fromMemory path" strings, so the tests can assert their order and source
 * by index.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.util.Utility;

@RunWith(RobolectricTestRunner.class)
public class AppsAndIconsTest extends ServerTestSupport {
	/**
	 * A new instance is made for each test, so every test starts with an empty record of listener
	 * calls.
	 */
	private final List<String> told = new ArrayList<String>();

	/**
	 * The placeholder drawable is set before the URL, so a test can tell whether a download
	 * replaced it by comparing getDrawable before and after.
	 */
	private AutoImageView view(String url) {
		AutoImageView view = new AutoImageView(app);
		view.setImageResource(R.drawable.icon_app1);
		view.setUrl(url);
		view.setOnImageDownloadedListener((u, path, fromMemory) -> told.add(fromMemory + " " + path));
		return view;
	}

	@Test
	public void iconComesFromTheNetworkThenFromMemoryOrItsFile() throws Exception {
		String url = "http://" + server.getHost() + "/icons/classic.png";
		AutoImageView first = view(url);
		Drawable placeholder = first.getDrawable();
		first.autoDownload();
		waitFor(() -> told.size() == 1);
		// The first load has no copy in memory, so the listener reports false together with the
		// path of the cache file it wrote.
		assertEquals("false " + AutoImageView.cacheFile(url), told.get(0));
		assertTrue(new File(AutoImageView.cacheFile(url)).isFile());
		assertNotSame(placeholder, first.getDrawable());

		AutoImageView second = view(url);
		second.autoDownload();
		// Checked without waitFor: the test expects a memory hit to call the listener before
		// autoDownload returns.
		assertEquals("true " + AutoImageView.cacheFile(url), told.get(1));

		String offline = "http://127.0.0.1:1/icons/app1.png"; // no server: only its file can give it
		new File(Utility.PIC_CACHE_DIR).mkdirs();
		// The file is placed at the cache path before the view exists, so the file is the only
		// source. The load is reported as false because it did not come from memory.
		Files.copy(new File("stubs/data/story/icons/app1.png").toPath(), new File(AutoImageView.cacheFile(offline)).toPath());
		view(offline).autoDownload();
		waitFor(() -> told.size() == 3);
		assertEquals("false " + AutoImageView.cacheFile(offline), told.get(2));
	}

	@Test
	public void failedDownloadKeepsThePlaceholderAndTellsNobody() throws Exception {
		String url = "http://" + server.getHost() + "/icons/none.png";
		AutoImageView view = view(url);
		Drawable placeholder = view.getDrawable();
		view.autoDownload();
		// The sleep lets the background attempt finish first. Without it, waitFor would pass at
		// once, because no cache file exists before the download ends.
		Thread.sleep(300);
		waitFor(() -> !new File(AutoImageView.cacheFile(url)).exists());
		assertSame(placeholder, view.getDrawable());
		assertTrue(told.isEmpty());
	}

	@Test
	public void categoryGridFetchesItsIcons() {
		TabCategory tab = Robolectric.buildActivity(TabCategory.class).setup().get();
		waitFor(() -> BrowseTest.grid(tab).getAdapter() != null && BrowseTest.grid(tab).getAdapter().getCount() == 2);
		// Takes the icon URL of the first top-level category that the grid loaded, and waits until
		// it has a cache file.
		String icon = app.getCategorys(0).get(0).IconUrl;
		waitFor(() -> new File(AutoImageView.cacheFile(icon)).isFile());
	}

	@Test
	public void birdOpensTheAppsListWhoseTapOpensTheApp() {
		TabFavorite favourites = Robolectric.buildActivity(TabFavorite.class).setup().get();
		favourites.findViewById(R.id.btnBird).performClick();
		Intent open = Shadows.shadowOf(favourites).getNextStartedActivity();
		assertEquals(AppsUnion.class.getName(), open.getComponent().getClassName());

		// The activity is built with the intent the bird button started, as the system would.
		AppsUnion apps = Robolectric.buildActivity(AppsUnion.class, open).setup().get();
		ListView list = (ListView) apps.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// getView builds row 1 straight from the adapter, so its labels can be read without a
		// layout pass.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("儿歌大全", ((TextView) row.findViewById(R.id.labTitle)).getText().toString());
		assertEquals("好听的儿歌", ((TextView) row.findViewById(R.id.labIntro)).getText().toString());
		// Tapping row 1 is expected to start a VIEW intent for that app's link, and the back
		// button finishes the list.
		list.performItemClick(row, 1, 1);
		Intent view = Shadows.shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/songs", view.getDataString());
		apps.findViewById(R.id.btnBack).performClick();
		assertTrue(apps.isFinishing());
	}

	@Test
	public void appsErrorIsToasted() {
		// Nothing listens on port 1, so the apps request fails; the screen shows the network error
		// toast and stays open.
		app.setMediaServerHost("127.0.0.1:1");
		AppsUnion apps = Robolectric.buildActivity(AppsUnion.class).setup().get();
		waitFor(() -> app.getString(R.string.error_NetWorkErr).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(apps.isFinishing());
	}
}
