package valmefen.babystory;

import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import valmefen.babystory.activity.StoryApplication;
import valmefen.babystory.stubs.StoryServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

/**
 * Starts the stand-in story server on 127.0.0.1 and points the app's server setting at it; the
 * device has a writable SD card.
 */
public abstract class ServerTestSupport {
	protected static StoryServer server;
	protected StoryApplication app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Tests reach the server only through getHost(), never through a fixed port.
		server = new StoryServer(0).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		// background tasks of the test before (a slow download) finish first: AsyncTask runs them
		// one at a time on an executor that outlives a test
		server.chunkDelayMillis = 0;
		server.answerDelayMillis = 0;
		// Both delays are zeroed before the drain, so a slow download left by the test before
		// finishes quickly instead of using up the wait.
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		// The result of the wait is ignored: after 30 seconds setup goes on even if the queue is
		// still busy.
		drained.await(30, TimeUnit.SECONDS);
		FileUtils.clearFiles(Utility.APP_DIR); // the folder outlives a test: it is a static path
		new java.io.File(Utility.APP_DIR).mkdirs();
		app = (StoryApplication) RuntimeEnvironment.getApplication();
		app.setMediaServerHost(server.getHost());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's SD card
		// Cleared after the drain, so requests sent by the previous test's late tasks are not
		// counted in this one.
		server.requests.clear();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) {
		// Gives up after 15 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Runs what background tasks posted back, such as onPostExecute, so the condition
				// sees the updated screen.
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by the condition fails the test at once rather than being
			// retried.
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}
}
