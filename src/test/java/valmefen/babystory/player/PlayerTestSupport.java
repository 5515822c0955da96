/*
 * Shared fixtures for the player tests: a table of story durations in seconds, registration of
 * media sources with ShadowMediaPlayer, MediaEntity builders, and a listener that records engine
 * events. registerMedia and stories both look ids up in DURATIONS, so an id absent from the table
 * is skipped without any error.
 */
package valmefen.babystory.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import valmefen.babystory.entity.MediaEntity;

/**
 * ShadowMediaPlayer stands for the device's player: the stand-in server's stories play for their
 * duration in the data. The recorder writes down what the engine tells its listener.
 */
public class PlayerTestSupport {
	/**
	 * Pairs of story id and duration in seconds; for example, {111, 240} makes story 111 a
	 * four-minute track.
	 */
	public static final int[][] DURATIONS = { { 111, 240 }, { 112, 310 }, { 113, 205 }, { 121, 120 }, { 122, 95 },
			{ 201, 185 }, { 202, 142 }, { 203, 98 } };

	public static void registerMedia(String host, int... ids) {
		for (int id : ids)
			for (int[] d : DURATIONS)
				if (d[0] == id)
					register("http://" + host + "/media/" + id + ".mp3", d[1]);
	}

	public static void register(String source, int seconds) {
		// MediaInfo takes milliseconds, hence seconds * 1000, and 0 sets no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	public static MediaEntity story(int id, int duration) {
		MediaEntity m = new MediaEntity();
		m.id = id;
		m.title = "story " + id;
		m.format = "mp3";
		m.duration = duration;
		// The URL always uses the story.media.example host, whatever server the test runs.
		m.url = "http://story.media.example/media/" + id + ".mp3";
		return m;
	}

	/**
	 * Keeps the order of the given ids, and a repeated id yields a repeated entry.
	 */
	public static List<MediaEntity> stories(int... ids) {
		List<MediaEntity> list = new ArrayList<MediaEntity>();
		for (int id : ids)
			for (int[] d : DURATIONS)
				if (d[0] == id)
					list.add(story(id, d[1]));
		return list;
	}

	/** Writes down each event as text: changed:ID, start, progress:S/T, pause, stop, error:RESID. */
	public static class Recorder implements PlayerEngineListener {
		public final List<String> events = new ArrayList<String>();

		public void onTrackChanged(MediaEntity track) { events.add("changed:" + track.id); }
		public boolean onTrackStart() { events.add("start"); return true; }
		public void onTrackProgress(int progress, int total) { events.add("progress:" + progress + "/" + total); }
		public void onTrackBuffering(int percent) { events.add("buffering:" + percent); }
		public void onTrackPause() { events.add("pause"); }
		public void onTrackStop() { events.add("stop"); }
		public void onTrackStreamError(int code) { events.add("error:" + code); }

		public String last() {
			// Null when no event has been recorded yet.
			return events.isEmpty() ? null : events.get(events.size() - 1);
		}
	}
}
