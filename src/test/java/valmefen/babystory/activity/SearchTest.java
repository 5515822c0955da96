/*
 * Tests keyword search from the category tab through TabSearch, backed by a second server on port
 * 80 that serves pages from stubs/data/search. A search starts TabSearch with the keyword as the
 * "Keyword" extra, and the results are read from its list. Picking a result resolves its mp3 URL,
 * plays it, and finishes the search screen. The cases are an empty keyword, a keyword found
 * through the Baidu pages, one found only through the Sogou pages, no results or no resolvable
 * URL, and the two parsers fed minimal input.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.player.PlayerTestSupport;
import valmefen.babystory.stubs.SearchServer;
import valmefen.babystory.util.BaiduParser;
import valmefen.babystory.util.SogouParser;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTestSupport {
	/**
	 * Shared by all tests in the class: started once before them and stopped after them.
	 */
	private static SearchServer sites;

	@BeforeClass
	public static void startSites() throws Exception {
		sites = new SearchServer(80, new File("stubs/data/search")).start();
	}

	@AfterClass
	public static void stopSites() {
		sites.stop();
	}

	/** Types the keyword in the category tab and opens the search it starts. */
	private TabSearch search(String keyword) {
		TabCategory tab = Robolectric.buildActivity(TabCategory.class).setup().get();
		((EditText) tab.findViewById(R.id.txtKeyword)).setText(keyword);
		tab.findViewById(R.id.btnSearch).performClick();
		Intent intent = Shadows.shadowOf(tab).getNextStartedActivity();
		assertEquals(keyword, intent.getStringExtra("Keyword"));
		return Robolectric.buildActivity(TabSearch.class, intent).setup().get();
	}

	private static ListView list(TabSearch search) {
		return (ListView) search.findViewById(R.id.listView1);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyKeywordMarksTheFieldAndOpensNothing() {
		TabCategory tab = Robolectric.buildActivity(TabCategory.class).setup().get();
		tab.findViewById(R.id.btnSearch).performClick();
		assertNotNull(((EditText) tab.findViewById(R.id.txtKeyword)).getError());
		assertNull(Shadows.shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void keywordFoundThroughBaiduIsResolvedAndPlayed() {
		Robolectric.buildService(PlayerService.class).create();
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		tabs.switchTab(R.id.radio_category);
		// Registers the URL that the Baidu result is expected to resolve to, which is asserted
		// below as the playing track's url.
		PlayerTestSupport.register("http://mp3.baidu.com/songs/rabbit.mp3", 60);
		TabSearch search = search("兔子");
		waitFor(() -> list(search).getAdapter() != null);
		assertEquals(1, list(search).getAdapter().getCount());
		View row = list(search).getAdapter().getView(0, null, list(search));
		assertEquals("小兔子乖乖", text(row, R.id.labTitle));
		assertEquals("儿歌", text(row, R.id.labAuthor));
		assertEquals("mp3", text(row, R.id.labFormat));
		// The size is shown in MB with two decimals.
		assertEquals("1.20MB", text(row, R.id.labSize));

		list(search).performItemClick(row, 0, 0);
		waitFor(() -> search.isFinishing());
		MediaEntity playing = app.getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		assertEquals("http://mp3.baidu.com/songs/rabbit.mp3", playing.url);
		// A searched track is played under the keyword as its category name, and MainTabs switches
		// to the playing tab.
		assertEquals("兔子", app.getPlayingCategoryName());
		assertEquals(MainTabs.TAB_PLAYING, tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> app.getPlayerEngineInterface().isPlaying());
	}

	@Test
	public void keywordOnlySogouHasIsFoundThereAndResolved() {
		Robolectric.buildService(PlayerService.class).create();
		// No MainTabs here: the check is only that the Sogou result resolves to its mp3 URL and
		// the screen finishes.
		TabSearch search = search("燕子");
		waitFor(() -> list(search).getAdapter() != null);
		View row = list(search).getAdapter().getView(0, null, list(search));
		assertEquals("小燕子", text(row, R.id.labTitle));
		assertEquals("wma", text(row, R.id.labFormat));
		list(search).performItemClick(row, 0, 0);
		waitFor(() -> search.isFinishing());
		assertEquals("http://mp3.sogou.com/songs/swallow.mp3",
				app.getPlayerEngineInterface().getPlaylist().getSelectedTrack().url);
	}

	@Test
	public void nothingFoundAndUnresolvableResultsAreToasted() {
		search("恐龙");
		// A keyword with no results on either site toasts the empty-list string.
		waitFor(() -> app.getString(R.string.list_is_empty).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		TabSearch search = search("摇篮");
		waitFor(() -> list(search).getAdapter() != null);
		// This keyword lists a result whose URL cannot be resolved, so picking it toasts the
		// invalid-file string.
		list(search).performItemClick(null, 0, 0);
		waitFor(() -> app.getString(R.string.error_play_fileinvalid).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void parsersTellNoResultTableFromAnEmptyOne() {
		// parseHTML returns null when a page has no song table, but an empty list when the table
		// is present with no rows. parseMP3Url returns null when the reply holds no URL.
		assertNull(new BaiduParser().parseHTML("<html><body>no songs</body></html>"));
		assertNull(new SogouParser().parseHTML("<html><body>no songs</body></html>"));
		assertEquals(0, new BaiduParser().parseHTML("<html><table class=\"table-song-list\"></table></html>").size());
		assertNull(new BaiduParser().parseMP3Url("<?xml version=\"1.0\"?><result></result>"));
		assertNull(new SogouParser().parseMP3Url("<html></html>"));
		MediaEntity m = new MediaEntity();
		m.url = "http://mp3.sogou.com/down.so?id=3";
		// For a Sogou entry, the request URL is the entry's own url, unchanged.
		assertEquals(m.url, new SogouParser().getMP3RequestUrl(m));
	}
}
