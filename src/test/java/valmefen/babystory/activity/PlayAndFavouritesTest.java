/*
 * Tests playing stories from the category list and from favourites, and adding and removing
 * favourites with the heart button. Before each test, PlayerService is created, tracks 111 to 113
 * and 201 are registered for the server's host, and MainTabs is built and switched to the category
 * tab. openClassicStories walks two levels down to a three-story list inside the tabs, so that
 * tapping a story can switch MainTabs to the playing tab.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valmefen.babystory.activity.BrowseTest.grid;
import static valmefen.babystory.activity.BrowseTest.inTabs;
import static valmefen.babystory.activity.BrowseTest.list;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.player.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlayAndFavouritesTest extends ServerTestSupport {
	private MainTabs tabs;

	@Before
	public void startPlayerAndTabs() {
		Robolectric.buildService(PlayerService.class).create();
		PlayerTestSupport.registerMedia(server.getHost(), 111, 112, 113, 201);
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		tabs.switchTab(R.id.radio_category);
	}

	/** Opens 童话故事 / 经典童话 (id 11) in the category tab. */
	private TabCategory openClassicStories() {
		TabCategory tab = inTabs(TabCategory.class, tabs);
		waitFor(() -> grid(tab).getAdapter() != null && grid(tab).getAdapter().getCount() == 2);
		grid(tab).performItemClick(null, 0, 0);
		// Waits for the level-1 list and the new title, so the second click lands on the child
		// grid and not on the old top grid.
		waitFor(() -> app.getCategorys(1) != null && grid(tab).getAdapter().getCount() == 2
				&& ((TextView) tab.findViewById(R.id.labTitle)).getText().toString().equals("童话故事"));
		grid(tab).performItemClick(null, 0, 0);
		waitFor(() -> list(tab).getAdapter() != null && list(tab).getAdapter().getCount() == 3);
		return tab;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes a fresh row each call, so every click acts on the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void tappingAStoryPlaysTheWholeListFromIt() {
		TabCategory tab = openClassicStories();
		// Tapping position 1 loads all three stories into the playlist, selects index 1, and
		// records category 11 with its name and last position 1.
		list(tab).performItemClick(null, 1, 1);
		assertEquals(3, app.getPlayerEngineInterface().getPlaylist().size());
		assertEquals(1, app.getPlayerEngineInterface().getPlaylist().getSelectedIndex());
		assertEquals(11, app.getPlayingCategory());
		assertEquals("经典童话", app.getPlayingCategoryName());
		assertEquals(1, app.getLastPlaying());
		assertEquals(MainTabs.TAB_PLAYING, tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> app.getPlayerEngineInterface().isPlaying());
	}

	@Test
	public void heartAddsAndRemovesFavourites() {
		TabCategory tab = openClassicStories();
		row(list(tab), 0).findViewById(R.id.btnLove).performClick();
		assertTrue(app.isFavorite(111));
		assertEquals("收藏 小红帽 成功", ShadowToast.getTextOfLatestToast());
		// A second tap on row 0 removes 111 again. Tapping row 2 then adds 113, which leaves
		// exactly one favourite.
		row(list(tab), 0).findViewById(R.id.btnLove).performClick();
		assertFalse(app.isFavorite(111));
		row(list(tab), 2).findViewById(R.id.btnLove).performClick();

		TabFavorite favourites = inTabs(TabFavorite.class, tabs);
		ListView favList = (ListView) favourites.findViewById(R.id.listView1);
		assertEquals(1, favList.getAdapter().getCount());
		favList.performItemClick(null, 0, 0);
		// Playing from favourites records category -2 under the first DefaultPlayLists name, and
		// the selected track is 113.
		assertEquals(-2, app.getPlayingCategory());
		assertEquals(app.getResources().getStringArray(R.array.DefaultPlayLists)[0], app.getPlayingCategoryName());
		assertEquals(113, app.getPlayerEngineInterface().getPlaylist().getSelectedTrack().id);
		assertEquals(MainTabs.TAB_PLAYING, tabs.getTabHost().getCurrentTabTag());

		// Removing the last favourite hides the list and shows the empty help text, which holds
		// three image spans.
		row(favList, 0).findViewById(R.id.btnLove).performClick();
		assertEquals(0, app.getFavorites().size());
		TextView nothing = (TextView) favourites.findViewById(R.id.labNothing);
		assertEquals(View.VISIBLE, nothing.getVisibility());
		assertEquals(View.GONE, favList.getVisibility());
		Spanned help = (Spanned) nothing.getText();
		assertEquals(3, help.getSpans(0, help.length(), ImageSpan.class).length);
	}
}
