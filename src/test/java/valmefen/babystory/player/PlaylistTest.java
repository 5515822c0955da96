/*
 * Checks Playlist selection on plain JUnit: nothing is selected at first, an out-of-range select
 * leaves index -1, prev and next wrap at the ends, and random order keeps the chosen story and
 * visits every story once.
 */
package valmefen.babystory.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import valmefen.babystory.entity.Playlist;

public class PlaylistTest {
	@Test
	public void sequenceEndsWrapAndSelect() {
		Playlist pl = new Playlist(PlayerTestSupport.stories(111, 112, 113));
		assertNull(pl.getSelectedTrack());
		// Index 5 is past the three stories, so the selected index stays -1.
		pl.select(5);
		assertEquals(-1, pl.getSelectedIndex());
		pl.selectFirst();
		assertTrue(pl.isFirst());
		// From the first story prev wraps to index 2, and next then wraps back to story 111.
		pl.selectPrev();
		assertEquals(2, pl.getSelectedIndex());
		assertTrue(pl.isLast());
		pl.selectNext();
		assertEquals(111, pl.getSelectedTrack().id);
		pl.selectNext();
		assertFalse(pl.isFirst() || pl.isLast());
	}

	@Test
	public void randomOrderVisitsEveryStoryOnceAndKeepsTheSelection() {
		Playlist pl = new Playlist(PlayerTestSupport.stories(111, 112, 113, 121, 122, 201, 202, 203));
		pl.select(3);
		pl.setRandomPlay(true);
		assertEquals(3, pl.getSelectedIndex());
		pl.selectFirst();
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(pl.getSelectedIndex());
		// Walking next from the first story to the last collects eight distinct indexes, one for
		// each story.
		while (!pl.isLast()) {
			pl.selectNext();
			seen.add(pl.getSelectedIndex());
		}
		assertEquals(8, seen.size());
	}
}
