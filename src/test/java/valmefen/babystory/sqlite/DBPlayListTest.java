/*
 * Tests DBPlayList on the database of the Robolectric application. Each test builds a DBPlayList
 * on the application context, then checks list totals and item fields after create, add, save,
 * remove, rename, delete and URL refresh.
 */
package valmefen.babystory.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;

@RunWith(RobolectricTestRunner.class)
public class DBPlayListTest {
	private DBPlayList db;

	@Before
	public void setUp() {
		db = new DBPlayList(RuntimeEnvironment.getApplication());
	}

	/**
	 * Derives size and duration from the id, so a row read back can be matched field by field; for
	 * example, id 2 gives 1002 and 62.
	 */
	static MediaEntity media(int id, String title) {
		MediaEntity m = new MediaEntity();
		m.id = id;
		m.title = title;
		m.format = "mp3";
		m.size = 1000 + id;
		m.duration = 60 + id;
		m.url = "http://story.media.example/media/" + id + ".mp3";
		return m;
	}

	@Test
	public void defaultPlaylistsComeFromResourcesFavouritesFirst() {
		// Before anything is created, only the favourites list exists, and it is empty.
		List<CategoryEntity> lists = db.getPlayLists();
		assertEquals(1, lists.size());
		assertEquals("我的收藏", lists.get(0).title);
		assertEquals(0, lists.get(0).total);
	}

	@Test
	public void createWithItemsThenReadDetails() {
		// The returned row id is positive and reads back with its title and item count, with items
		// in insert order.
		long id = db.createPlayList("Night", new ArrayList<MediaEntity>(Arrays.asList(media(1, "a"), media(2, "b"))));
		assertTrue(id > 0);
		CategoryEntity list = db.getPlayList((int) id);
		assertEquals("Night", list.title);
		assertEquals(2, list.total);
		List<MediaEntity> items = db.getPlayListDetail((int) id);
		assertEquals(2, items.size());
		MediaEntity b = items.get(1);
		assertEquals(2, b.id);
		assertEquals("b", b.title);
		assertEquals(1002, b.size);
		assertEquals(62, b.duration);
		// No author is set, yet the field reads back as an empty string.
		assertEquals("", b.author);
		assertEquals("http://story.media.example/media/2.mp3", b.url);
	}

	@Test
	public void addSaveAndRemoveKeepTheTotal() {
		int id = (int) db.createPlayList("Empty");
		assertEquals(0, db.getPlayList(id).total);
		// add appends (2 + 1 = 3), and save replaces the whole list, leaving 1.
		db.addtoPlayList(id, Arrays.asList(media(1, "a"), media(2, "b")));
		db.addtoPlayList(id, Arrays.asList(media(3, "c")));
		assertEquals(3, db.getPlayList(id).total);
		db.savePlayList(id, Arrays.asList(media(4, "d")));
		assertEquals(1, db.getPlayList(id).total);
		assertEquals(4, db.getPlayListDetail(id).get(0).id);
		db.addtoPlayList(id, Arrays.asList(media(5, "e")));
		int other = (int) db.createPlayList("Other", new ArrayList<MediaEntity>(Arrays.asList(media(4, "d"))));
		// Removing story 4 drops only this list's row, leaving story 5 here and story 4 in the
		// other list.
		assertTrue(db.removeFromList(id, new int[] { 4 }));
		assertEquals(1, db.getPlayList(id).total);
		assertEquals("e", db.getPlayListDetail(id).get(0).title);
		assertEquals(1, db.getPlayListDetail(other).size()); // the same story in another list stays
	}

	@Test
	public void renameAndDelete() {
		int id = (int) db.createPlayList("Old", new ArrayList<MediaEntity>(Arrays.asList(media(1, "a"))));
		assertTrue(db.rename(id, "New"));
		assertEquals("New", db.getPlayList(id).title);
		assertTrue(db.deletePlayList(id));
		// After deletion, getPlayList returns an entity with id 0, not null, and the detail is
		// empty.
		assertEquals(0, db.getPlayList(id).id);
		assertEquals(0, db.getPlayListDetail(id).size());
	}

	@Test
	public void refreshUrlUpdatesTheMatchingStories() {
		int id = (int) db.createPlayList("L", new ArrayList<MediaEntity>(Arrays.asList(media(1, "a"), media(2, "b"))));
		// Only the story titled a gets the new URL; story 2 keeps its own.
		assertTrue(db.refreshUrl("http://new/a.mp3", "a", ""));
		List<MediaEntity> items = db.getPlayListDetail(id);
		assertEquals("http://new/a.mp3", items.get(0).url);
		assertEquals("http://story.media.example/media/2.mp3", items.get(1).url);
	}
}
