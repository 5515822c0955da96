/*
 * Tests the engine that PlayerService creates, with ShadowMediaPlayer playing the registered
 * stories for their data durations on the fake clock. Before each test, a create listener keeps
 * the shadow of the newest MediaPlayer so that source() can tell which file was opened. The
 * Recorder is set as the engine's listener, so tests assert on the events it wrote down. open
 * builds a playlist, selects an index, opens the playlist and plays it, idling once so that the
 * start runs.
 */
package valmefen.babystory.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valmefen.android.minjiangushi.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.activity.PlayerService;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.util.Utility;

@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest extends ServerTestSupport {
	private ServiceController<PlayerService> service;
	private PlayerEngine engine;
	private PlayerTestSupport.Recorder recorder = new PlayerTestSupport.Recorder();
	/**
	 * This is replaced on each MediaPlayer construction, so it refers to the player of the story
	 * that was opened last.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void startService() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		PlayerTestSupport.registerMedia(server.getHost(), 111, 112, 113, 201);
		service = Robolectric.buildService(PlayerService.class).create();
		engine = app.getPlayerEngineInterface();
		app.setPlayerEngineListener(recorder);
	}

	private static void idle(int seconds) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The selection is made before openPlaylist, so the engine starts at that index.
	 */
	private void open(int selected, int... ids) {
		Playlist pl = new Playlist(PlayerTestSupport.stories(ids));
		pl.select(selected);
		engine.openPlaylist(pl);
		engine.play();
		idle(0);
	}

	private String source() {
		return lastPlayer.getDataSource().toString();
	}

	@Test
	public void playbackMovesThroughTheListAndTellsTheListener() {
		open(0, 111, 112, 113);
		assertTrue(engine.isPlaying());
		assertEquals(DataSource.toDataSource("http://" + server.getHost() + "/media/111.mp3").toString(), source());
		assertTrue(recorder.events.containsAll(Arrays.asList("changed:111", "start")));
		idle(3);
		// Three seconds of playback, out of the 240 s registered for story 111.
		assertEquals("progress:3/240", recorder.last());
		// Seeking to 100 s and playing one more second gives 101.
		engine.seekTo(100);
		idle(1);
		assertEquals("progress:101/240", recorder.last());
		engine.pause();
		assertFalse(engine.isPlaying());
		assertEquals("pause", recorder.last());
		engine.play(); // resume: no second start, which would report the story again
		assertTrue(engine.isPlaying());
		assertEquals("pause", recorder.last());

		// At the first story, prev reports error_play_tofirst.
		engine.prev();
		assertEquals("error:" + R.string.error_play_tofirst, recorder.last());
		engine.next();
		idle(0);
		assertEquals(1, engine.getPlaylist().getSelectedIndex());
		engine.skipTo(2);
		idle(0);
		assertTrue(recorder.events.contains("changed:113"));
		// At the last story, next reports error_play_tolast.
		engine.next();
		assertEquals("error:" + R.string.error_play_tolast, recorder.last());

		idle(205); // the last story ends: without loop mode the player stops
		assertFalse(engine.isPlaying());
		assertEquals("stop", recorder.last());
	}

	@Test
	public void finishedStoryMovesOnAndLoopModeStartsAgain() {
		// Loop mode is read from the LoopPlayMode preference. Starting at index 1 (story 112, 310
		// s), 311 s lets it end and wrap to index 0; 241 more seconds let story 111 (240 s) end
		// and move on to index 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LoopPlayMode", true).commit();
		open(1, 111, 112);
		idle(311);
		assertEquals(0, engine.getPlaylist().getSelectedIndex());
		assertTrue(engine.isPlaying());
		idle(241);
		assertEquals(1, engine.getPlaylist().getSelectedIndex());
	}

	@Test
	public void savedCopyIsPlayedInsteadOfTheServer() throws Exception {
		// A file named after the story id in APP_DIR is played instead of the URL, and it is
		// registered with 310 s so the shadow can prepare it. Story 111 has no saved file, so
		// skipping to it plays from the server again.
		File saved = new File(Utility.APP_DIR + "112.mp3");
		saved.getParentFile().mkdirs();
		new FileOutputStream(saved).close();
		PlayerTestSupport.register(saved.getPath(), 310);
		open(1, 111, 112);
		assertTrue(engine.isPlayingLocal());
		assertEquals(DataSource.toDataSource(saved.getPath()).toString(), source());
		engine.skipTo(0);
		assertFalse(engine.isPlayingLocal());
	}

	@Test
	public void streamErrorIsReported() {
		// Preparing 113's URL throws, so the engine is left stopped and the listener gets
		// error_play_fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://" + server.getHost() + "/media/113.mp3"),
				new java.io.IOException("no such file"));
		open(0, 113);
		assertFalse(engine.isPlaying());
		assertEquals("error:" + R.string.error_play_fail, recorder.last());
	}

	@Test
	public void randomOrderFollowsTheSetting() {
		// A random-play preference set before opening is applied to the playlist the engine opens.
		Utility.setRandPlayMode(app, true);
		open(0, 111, 112, 113);
		assertTrue(engine.getPlaylist().isRandomPlay());
	}

	@Test
	public void sleepTimerStopsPlayback() {
		open(0, 201);
		// The timer starts with the ACTION_SLEEP command: playback still runs at 59 s and stops at
		// 60 s, well before story 201's 185 s end.
		Utility.setSleepMinute(app, 1);
		service.withIntent(new Intent(PlayerService.ACTION_SLEEP)).startCommand(0, 1);
		idle(59);
		assertTrue(engine.isPlaying());
		idle(1);
		assertFalse(engine.isPlaying());
	}

	@Test
	public void offlineProxyStreamsAndSavesTheStory() throws Exception {
		service.withIntent(new Intent(PlayerService.ACTION_START_PROXY)).startCommand(0, 1);
		assertEquals(app.getString(R.string.alert_proxy_server_started), ShadowToast.getTextOfLatestToast());
		assertTrue(engine.useProxy());
		MediaEntity story = PlayerTestSupport.story(201, 185);
		String proxied = ((MediaPlayerEngine) engine).resolve(story);
		assertTrue(proxied.startsWith("http://127.0.0.1:"));

		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reading the proxied URL to the end streams the whole file, and the proxy also saves a
		// copy. The test waits for it, expects it to be byte-equal, and expects no .part file to
		// remain.
		try (InputStream in = new URL(proxied).openStream()) {
			in.transferTo(got);
		}
		byte[] expected = Files.readAllBytes(new File("stubs/data/story/media/201.mp3").toPath());
		assertTrue(Arrays.equals(expected, got.toByteArray()));
		File saved = new File(Utility.APP_DIR + "201.mp3");
		waitFor(() -> saved.isFile());
		assertTrue(Arrays.equals(expected, Files.readAllBytes(saved.toPath())));
		assertFalse(new File(saved.getPath() + ".part").exists());

		service.withIntent(new Intent(PlayerService.ACTION_STOP_PROXY)).startCommand(0, 2);
		assertFalse(engine.useProxy());
		assertEquals(app.getString(R.string.alert_proxy_server_stoped), ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the proxy start is refused with the SD card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		service.withIntent(new Intent(PlayerService.ACTION_START_PROXY)).startCommand(0, 3);
		assertFalse(engine.useProxy());
		assertEquals(app.getString(R.string.error_SDCardInvalidWhenStartProxy), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stoppingTheServiceStopsPlaybackAndWithdrawsTheEngine() {
		open(0, 111);
		// Destroying the service stops playback and clears the engine from the application.
		service.destroy();
		assertFalse(engine.isPlaying());
		assertEquals(null, app.getPlayerEngineInterface());
	}
}
