/*
 * Tests the favourites screen's download buttons together with DownloadService: progress, a queue,
 * cancel, a failure that lets the queue move on, the daily limit and the peak-hour refusal.
 * Robolectric does not run a started service by itself, so deliver hands each start intent for
 * DownloadService to a ServiceController, and every tap is followed by deliver. Four favourites
 * are added so that rows 0 to 3 are stories 201, the missing story 123, 202 and 203. The server's
 * chunkDelayMillis slows streaming enough to see a download mid-way. setHour moves the default
 * time zone to choose the local hour; the After step restores the zone and destroys the service.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.ServerTestSupport;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.player.PlayerTestSupport;
import valmefen.babystory.util.Utility;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServerTestSupport {
	/**
	 * Read when the class loads, before any setHour, so restoreClock always puts back the zone the
	 * JVM started with.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private ServiceController<DownloadService> service;
	private TabFavorite tab;
	/**
	 * Raised for each delivered intent, so every onStartCommand call gets a new start id.
	 */
	private int startId = 0;

	/** Moves the clock's time zone so that the local hour is the one given. */
	static void setHour(int hour) {
		// Java's % can be negative, so the sum is taken modulo 24 twice to keep the offset between
		// 0 and 23. Example: UTC hour 22 and wanted hour 10 give (10-22)%24 = -12; adding 24 gives
		// 12; 12%24 = 12, so the zone is GMT+12 and the local hour is 10.
		int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + offset));
	}

	@Before
	public void openFavourites() {
		// 10 o'clock is an hour at which the other tests expect downloads to go ahead.
		setHour(10);
		MediaEntity missing = PlayerTestSupport.story(123, 150);
		// The tests expect downloading this story to fail with the network error toast.
		missing.url = "http://story.media.example/media/missing.mp3";
		app.addFavorite(PlayerTestSupport.story(201, 185));
		app.addFavorite(missing);
		app.addFavorite(PlayerTestSupport.story(202, 142));
		app.addFavorite(PlayerTestSupport.story(203, 150));
		// favourites screens of earlier tests are still listening: a stopped service forgets them
		Robolectric.buildService(DownloadService.class).create().destroy();
		// The controller is created but not started; deliver starts it with each intent the screen
		// sends.
		service = Robolectric.buildService(DownloadService.class).create();
		tab = Robolectric.buildActivity(TabFavorite.class).setup().get();
		server.chunkDelayMillis = 0;
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(ZONE);
		service.destroy();
	}

	/** Hands what the screen sent to DownloadService, as the system would. */
	private void deliver() {
		Intent intent;
		// Drains every started intent, including ones for other services, which are skipped, so
		// that no stale intent is left for the next deliver or assertNull.
		while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(DownloadService.class.getName()))
				service.withIntent(intent).startCommand(0, ++startId);
	}

	private View row(int position) {
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		// Idling first applies posted adapter updates. getChildAt counts visible children, which
		// equal positions here because the four-row list is not scrolled.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	private void tap(int position, int button) {
		row(position).findViewById(button).performClick();
		deliver();
	}

	private boolean shows(int position, int button) {
		return row(position).findViewById(button).getVisibility() == View.VISIBLE;
	}

	private static File saved(int id) {
		return new File(Utility.APP_DIR + id + ".mp3");
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown since the last reset.
		return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void downloadSavesTheStoryAndShowsProgress() throws Exception {
		// 100 ms per chunk keeps the download running long enough to see the progress bar move and
		// the cancel button appear.
		server.chunkDelayMillis = 100;
		tap(0, R.id.btnDownload);
		ProgressBar progress = (ProgressBar) row(0).findViewById(R.id.prsDownload);
		waitFor(() -> progress.getProgress() > 0 && progress.getMax() == 20000);
		assertTrue(shows(0, R.id.btnCancel));
		waitFor(() -> saved(201).isFile() && shows(0, R.id.btnDone));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/story/media/201.mp3").toPath()),
				Files.readAllBytes(saved(201).toPath()));
		// One finished download raises the day's count to 1.
		assertEquals(1, app.getDownloadCount());
		tap(0, R.id.btnDone);
		assertEquals("该故事文件已下载到本地", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queuedDownloadsFollowAndAFailureLetsTheQueueMoveOn() {
		server.chunkDelayMillis = 100;
		tap(0, R.id.btnDownload);
		ProgressBar progress = (ProgressBar) row(0).findViewById(R.id.prsDownload);
		waitFor(() -> progress.getProgress() > 0);
		// Tapped while 201 is still running, so rows 1 and 2 wait in the queue and show cancel.
		tap(1, R.id.btnDownload);
		tap(2, R.id.btnDownload);
		assertTrue(shows(1, R.id.btnCancel)); // queued
		waitFor(() -> saved(202).isFile() && shows(2, R.id.btnDone));
		assertTrue(saved(201).isFile());
		assertTrue(shows(1, R.id.btnDownload)); // the missing file failed: offered again
		assertEquals(app.getString(R.string.error_NetWorkErr), ShadowToast.getTextOfLatestToast());
		// Only 201 and 202 finished; the failed download is not counted.
		assertEquals(2, app.getDownloadCount());
	}

	@Test
	public void addsBeforeTheFirstTaskRunsQueueAndAQueuedOneCanBeStartedFirst() throws Exception {
		server.chunkDelayMillis = 100;
		// The blocking task occupies the serial executor that the tasks run on, so every tap below
		// only queues.
		CountDownLatch busy = new CountDownLatch(1); // no download task may run yet
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			tap(0, R.id.btnDownload);
			tap(2, R.id.btnDownload);
			tap(3, R.id.btnDownload);
			// Starting 203 directly returns true. The test expects 203 saved first, then 202, and
			// 201 never, so a direct start moves ahead of the queue and stops the pending first
			// one.
			assertTrue(service.get().startDownload("http://" + server.getHost() + "/media/203.mp3"));
		} finally {
			// Released in finally, so the executor is unblocked even if an assertion fails;
			// otherwise the next setup would wait its full drain timeout.
			busy.countDown();
		}
		waitFor(() -> saved(203).isFile());
		assertFalse(saved(202).isFile());
		waitFor(() -> saved(202).isFile());
		assertFalse(saved(201).isFile()); // stopped by the start of 203
	}

	@Test
	public void screensMayComeAndGoWhileADownloadRuns() {
		server.chunkDelayMillis = 20;
		// 500 main-looper handlers are added and removed as listeners over and over while the
		// download thread posts progress. The test passes only if the download still completes
		// within 15 seconds.
		List<Handler> screens = new ArrayList<Handler>();
		for (int i = 0; i < 500; i++)
			screens.add(new Handler(Looper.getMainLooper()));
		tap(0, R.id.btnDownload);
		long end = System.currentTimeMillis() + 15000;
		while (!saved(201).isFile() && System.currentTimeMillis() < end) {
			for (Handler screen : screens)
				DownloadService.addListener(screen);
			for (Handler screen : screens)
				DownloadService.removeListener(screen);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(saved(201).isFile());
	}

	@Test
	public void cancelAsksWhileDownloadingAndAtOnceWhenQueued() {
		// 300 ms chunks keep 201 running while the queued row is cancelled and the confirm dialog
		// is answered.
		server.chunkDelayMillis = 300;
		tap(0, R.id.btnDownload);
		ProgressBar progress = (ProgressBar) row(0).findViewById(R.id.prsDownload);
		waitFor(() -> progress.getProgress() > 0);
		tap(2, R.id.btnDownload);
		tap(2, R.id.btnCancel); // queued: no question
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shows(2, R.id.btnDownload));

		// Cancelling the running download asks first. Confirming, idling and delivering sends the
		// cancel to the service, and the row offers download again.
		tap(0, R.id.btnCancel);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_cancel_download), dialogMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		deliver();
		waitFor(() -> shows(0, R.id.btnDownload));
		server.chunkDelayMillis = 0;
		assertFalse(saved(201).isFile());
		// 202 was taken off the queue before it started, so it is never written.
		assertFalse(saved(202).isFile());
	}

	@Test
	public void dailyLimitRefusesAndReachingItCancelsTheRest() {
		// Records one fewer than the daily limit, so finishing 201 reaches it. The test expects
		// the limit to be 5: four recorded plus 201 make 5, the limit dialog appears, and the
		// queued 202 and 203 are cancelled.
		for (int i = 0; i < StoryApplication.FreeDownloadOnDay - 1; i++)
			app.updateDownloadCount();
		server.chunkDelayMillis = 100;
		tap(0, R.id.btnDownload);
		ProgressBar progress = (ProgressBar) row(0).findViewById(R.id.prsDownload);
		waitFor(() -> progress.getProgress() > 0);
		tap(2, R.id.btnDownload);
		tap(3, R.id.btnDownload);
		waitFor(() -> saved(201).isFile() && dialogMessage() != null);
		assertEquals("每天最多下载5个故事，请明天再来。", dialogMessage());
		deliver(); // the cancelall that the screen sent: it starts nothing more
		waitFor(() -> shows(2, R.id.btnDownload) && shows(3, R.id.btnDownload));
		assertFalse(saved(202).isFile());
		assertEquals(5, app.getDownloadCount());

		// Reset so that dialogMessage reads only the dialog from the next tap. At the limit the
		// tap is refused before any intent is started.
		ShadowAlertDialog.reset();
		tap(2, R.id.btnDownload);
		assertEquals("每天最多下载5个故事，请明天再来。", dialogMessage());
		assertNull(Shadows.shadowOf(app).getNextStartedService());
	}

	@Test
	public void peakHoursRefuseDownloads() {
		// One hour after the start of the peak range is refused with a dialog and no service
		// intent. The test expects the range's end hour itself to be allowed.
		setHour(StoryApplication.FastigiumRangeBegin + 1);
		tap(0, R.id.btnDownload);
		assertEquals("19点到22点是网络高峰，暂停下载，请稍后再试。", dialogMessage());
		assertNull(Shadows.shadowOf(app).getNextStartedService());
		setHour(StoryApplication.FastigiumRangeEnd);
		tap(0, R.id.btnDownload);
		waitFor(() -> saved(201).isFile());
	}
}
