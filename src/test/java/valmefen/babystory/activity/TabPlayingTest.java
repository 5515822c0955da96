/*
 * Exercises the playing tab inside MainTabs against the test server, with the engine of a running
 * PlayerService. Before each test, stories 111, 112, 121 and 201 get durations in
 * ShadowMediaPlayer and the missing.mp3 URL is set to throw, so the third story in CLASSIC fails
 * to play. Tests seed the playing category, the last index and the favourites through the
 * application object, then open the tab with inTabs. They idle the main looper so the engine's
 * posted callbacks run before the checks.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valmefen.babystory.activity.BrowseTest.inTabs;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerTestSupport;
import valmefen.babystory.util.Utility;

@RunWith(RobolectricTestRunner.class)
public class TabPlayingTest extends ServerTestSupport {
	/**
	 * These are the three stories saved as category 11's list; the third points at missing.mp3,
	 * which gives the tab's play-failure path a target.
	 */
	private static final String CLASSIC = "[{\"Id\":111,\"Title\":\"小红帽\",\"Format\":\"mp3\",\"Size\":18000,\"Duration\":240,"
			+ "\"Url\":\"http://story.media.example/media/111.mp3\"},{\"Id\":112,\"Title\":\"白雪公主\",\"Format\":\"mp3\","
			+ "\"Size\":16000,\"Duration\":310,\"Url\":\"http://story.media.example/media/112.mp3\"},{\"Id\":123,"
			+ "\"Title\":\"晚安小熊\",\"Format\":\"mp3\",\"Size\":10000,\"Duration\":150,"
			+ "\"Url\":\"http://story.media.example/media/missing.mp3\"}]";
	private MainTabs tabs;
	private PlayerEngine engine;

	@Before
	public void startPlayer() {
		Robolectric.buildService(PlayerService.class).create();
		engine = app.getPlayerEngineInterface();
		PlayerTestSupport.registerMedia(server.getHost(), 111, 112, 121, 201);
		// Registering an IOException makes preparing that source fail, as a 404 would.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://" + server.getHost() + "/media/missing.mp3"),
				new java.io.IOException("404"));
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
	}

	/**
	 * Runs the main-looper tasks due within the given seconds of fake clock; idle(0) runs only
	 * what is already due.
	 */
	private static void idle(int seconds) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void withNothingCachedTheHotListIsFetchedPlayedAndReported() {
		// With no playing category stored, the tab fetches the first 20 hot stories, selects the
		// first one, plays it and reports it.
		TabPlaying tab = inTabs(TabPlaying.class, tabs);
		waitFor(() -> engine.isPlaying());
		assertEquals("GetHotStorys 0 20", server.actions("GetHotStorys").get(0));
		assertEquals(4, ((ListView) tab.findViewById(R.id.listView1)).getAdapter().getCount());
		// -1 marks the hot list as the playing category.
		assertEquals(-1, app.getPlayingCategory());
		assertEquals(111, engine.getPlaylist().getSelectedTrack().id);
		waitFor(() -> !server.actions("Report").isEmpty());
		// The report carries the story URL and 1 after a successful start; the failed story's
		// report further down carries 0.
		assertEquals("Report http://story.media.example/media/111.mp3 1", server.actions("Report").get(0));
		idle(2);
		// After two fake seconds the label reads 0:01 or 0:02, depending on when the first
		// progress tick landed; the 240 s duration shows as 4:00.
		assertTrue(((TextView) tab.findViewById(R.id.labPlayedTime)).getText().toString().matches("0:0[12]"));
		assertEquals("4:00", ((TextView) tab.findViewById(R.id.labDurable)).getText().toString());
	}

	@Test
	public void playingCategoryIsReloadedAtTheLastIndexAndTheControlsDriveTheEngine() {
		// Stored category 11 with last index 1 makes the tab reopen that list at the second story,
		// without playing it.
		app.saveMedias(11, CLASSIC);
		app.setPlayingCategory(11);
		app.setLastPlaying(1);
		TabPlaying tab = inTabs(TabPlaying.class, tabs);
		assertEquals(1, engine.getPlaylist().getSelectedIndex());
		assertFalse(engine.isPlaying()); // auto-play is off

		Button playPause = (Button) tab.findViewById(R.id.btnPlayAndPause);
		playPause.performClick();
		// idle(0) lets the start that the engine posted run before the check.
		idle(0);
		assertTrue(engine.isPlaying());
		assertEquals(112, engine.getPlaylist().getSelectedTrack().id);
		playPause.performClick();
		assertFalse(engine.isPlaying());
		tab.findViewById(R.id.btnPrev).performClick();
		idle(0);
		assertEquals(0, engine.getPlaylist().getSelectedIndex());
		((ListView) tab.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
		idle(0);
		assertEquals(1, engine.getPlaylist().getSelectedIndex());

		SeekBar seek = (SeekBar) tab.findViewById(R.id.SeekBar01);
		// Setting the progress alone does not seek; releasing the thumb does. One more second of
		// playback then gives 60 + 1 = 61 s, shown as 1:01.
		seek.setProgress(60);
		Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		idle(1);
		assertEquals("1:01", ((TextView) tab.findViewById(R.id.labPlayedTime)).getText().toString());

		tab.findViewById(R.id.btnNext).performClick(); // the story behind a missing file
		idle(0);
		// Preparing missing.mp3 throws, so the tab toasts the play failure and the server later
		// gets a report with 0.
		assertEquals(app.getString(R.string.error_play_fail), ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.actions("Report").contains("Report http://story.media.example/media/missing.mp3 0"));
	}

	@Test
	public void aListLoadedBeforeThePlayerServiceIsUpIsOpenedOnResume() {
		app.saveMedias(11, CLASSIC);
		app.setPlayingCategory(11);
		app.setLastPlaying(1);
		// With the engine nulled, onCreate has no engine to hand the list to. After the engine is
		// restored, pause and resume open the list at index 1 with all three rows.
		app.setPlayerEngine(null);
		ActivityController<TabPlaying> tab = Robolectric.buildActivity(TabPlaying.class).setup();
		app.setPlayerEngine(engine);
		tab.pause().resume();
		assertEquals(1, engine.getPlaylist().getSelectedIndex());
		assertEquals(3, ((ListView) tab.get().findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void favouritesAreLoadedAndAutoPlayStartsThem() {
		app.addFavorite(PlayerTestSupport.story(201, 185));
		// Category -2 holds the favourites; with auto-play on, opening the tab starts the single
		// favourite at index 0.
		app.setPlayingCategory(-2);
		app.setLastPlaying(0);
		Utility.setAutoPlay(app, true);
		inTabs(TabPlaying.class, tabs);
		idle(0);
		assertTrue(engine.isPlaying());
		assertEquals(201, engine.getPlaylist().getSelectedTrack().id);
	}

	@Test
	public void hotListNetworkErrorIsToasted() {
		// An unreachable host makes the hot-list request end in the network error toast;
		// String.valueOf turns the toast text into a String, so the comparison is made on its
		// content.
		app.setMediaServerHost("127.0.0.1:1");
		inTabs(TabPlaying.class, tabs);
		waitFor(() -> app.getString(R.string.error_NetWorkErr).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void sleepDialogActsAsOneChoiceAndTellsTheService() {
		TabPlaying tab = inTabs(TabPlaying.class, tabs);
		// On the first opening, 15 is checked with no timer running; tapping it stores the
		// minutes, asks PlayerService to start the sleep timer and toasts that sleep mode began.
		tab.findViewById(R.id.btnSleep).performClick();
		RadioButton rdo15 = (RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rdo15);
		assertTrue(rdo15.isChecked()); // the default, with no timer running: a tap on it starts one
		rdo15.performClick();
		assertEquals(PlayerService.ACTION_SLEEP, Shadows.shadowOf(app).getNextStartedService().getAction());
		assertEquals(app.getString(R.string.alert_start_sleepmode), ShadowToast.getTextOfLatestToast());

		tab.findViewById(R.id.btnSleep).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RadioButton rdo60 = (RadioButton) dialog.findViewById(R.id.rdo60);
		rdo15 = (RadioButton) dialog.findViewById(R.id.rdo15);
		// Picking 60 unchecks 15, stores 60, starts the timer again and closes the dialog.
		rdo60.performClick();
		assertFalse(rdo15.isChecked());
		assertEquals(60, Utility.getSleepMinute(app));
		assertEquals(PlayerService.ACTION_SLEEP, Shadows.shadowOf(app).getNextStartedService().getAction());
		assertEquals(app.getString(R.string.alert_start_sleepmode), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		tab.findViewById(R.id.btnSleep).performClick();
		// Choosing 0 stores zero and toasts that sleep mode stopped.
		ShadowDialog.getLatestDialog().findViewById(R.id.rdo0).performClick();
		assertEquals(0, Utility.getSleepMinute(app));
		assertEquals(app.getString(R.string.alert_stop_sleepmode), ShadowToast.getTextOfLatestToast());
	}
}
