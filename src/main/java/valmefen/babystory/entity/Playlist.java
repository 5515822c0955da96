package valmefen.babystory.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stories that the player goes through, the selected one, and the order (sequence or random).
 */
public class Playlist {
	private List<MediaEntity> tracks;
	/**
	 * order holds each track index once; next and prev walk it, not tracks.
	 */
	private List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means nothing is selected, and getSelectedTrack then gives null.
	 */
	private int selected = -1;
	private boolean randomPlay = false;

	public Playlist(List<MediaEntity> tracks) {
		// A null list becomes an empty one. A given list is kept as is, not copied.
		this.tracks = tracks == null ? new ArrayList<MediaEntity>() : tracks;
		// Fills order with 0..size-1, so next and prev work before any random setting.
		setRandomPlay(false);
	}

	public List<MediaEntity> getAllTracks() {
		return tracks;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isEmpty() {
		return tracks.isEmpty();
	}

	public void select(int index) {
		// An index out of range is ignored and the old selection stays.
		if (index >= 0 && index < tracks.size())
			selected = index;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public MediaEntity getSelectedTrack() {
		return selected >= 0 && selected < tracks.size() ? tracks.get(selected) : null;
	}

	public boolean isRandomPlay() {
		return randomPlay;
	}

	/**
	 * Random play shuffles the order in which next and prev move; the selected story stays.
	 */
	public void setRandomPlay(boolean random) {
		randomPlay = random;
		// Rebuilt from tracks, so order matches the current size: 3 tracks give [0,1,2], shuffled
		// perhaps to [2,0,1].
		order.clear();
		for (int i = 0; i < tracks.size(); i++)
			order.add(i);
		if (random)
			Collections.shuffle(order);
	}

	public boolean isFirst() {
		// With nothing selected, indexOf gives -1, which counts as first.
		return order.isEmpty() || order.indexOf(selected) <= 0;
	}

	public boolean isLast() {
		// With nothing selected (-1), this is true only for an empty order.
		return order.isEmpty() || order.indexOf(selected) >= order.size() - 1;
	}

	/**
	 * Selects the next story in the order; past the last it wraps to the first.
	 */
	public void selectNext() {
		if (order.isEmpty())
			return;
		int pos = order.indexOf(selected);
		// With nothing selected, pos -1 gives order[0]. With order [2,0,1] and selected 1 (pos 2),
		// it wraps to 2.
		selected = order.get((pos + 1) % order.size());
	}

	/**
	 * Selects the previous story in the order; before the first it wraps to the last.
	 */
	public void selectPrev() {
		if (order.isEmpty())
			return;
		int pos = order.indexOf(selected);
		// With nothing selected (pos -1), it goes to the last in order, as from pos 0.
		selected = order.get(pos <= 0 ? order.size() - 1 : pos - 1);
	}

	public void selectFirst() {
		if (!order.isEmpty())
			selected = order.get(0);
	}
}
