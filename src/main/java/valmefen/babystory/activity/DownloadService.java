/*
 * Runs one file download at a time and queues the rest, driven by intents whose action is add,
 * cancel, stop or cancel-all. Each download is carried out by an AsyncTaskDownload that streams
 * data into a ".dwl" cache file beside the target path and renames it to the target on success.
 * The service keeps the current download, a FIFO queue of waiting ones and a url-keyed history
 * map. It reports changes to handlers in a static map by posting Messages whose arg1 holds an ON_
 * code. After a task succeeds or fails, or after a stop with autoNext, the next queued download is
 * started.
 */
package valmefen.babystory.activity;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import valmefen.babystory.entity.Download;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.Utility;

public class DownloadService extends Service {

	/**
	 * Intent actions accepted by onStart; the extras read are "Url", "SaveAs" and "Title".
	 */
	public final static String ACTION_ADD = "add";
	public final static String ACTION_CANCEL = "cancel";
	public final static String ACTION_CANCEL_ALL = "cancelall";
	public final static String ACTION_STOP = "stop";

	/**
	 * Event codes placed in Message.arg1; msg.obj is either the affected Download or the history
	 * map.
	 */
	public final static int ON_START = 0x01;
	public final static int ON_STOP = 0x02;
	public final static int ON_QUEUE_CHANGED = 0x03;
	public final static int ON_DOWNLOAD_STATUS_CHANGED = 0x04;
	public final static int ON_DOWNLOAD_SUCCESSED = 0x05;
	public final static int ON_DOWNLOAD_FAILED = 0x06;
	public final static int ON_DOWNLOAD_NEXT = 0x07;
	public final static int ON_DOWNLOAD_CANCELED = 0x08;

	/**
	 * Static, so addListener works without a service instance; keyed by hashCode, so adding the
	 * same handler twice keeps one entry.
	 */
	private static Map<Integer, Handler> listeners = new ConcurrentHashMap<Integer, Handler>();
	/**
	 * Waiting downloads only; the one being transferred is held in current, not here.
	 */
	private Queue<Download> queue = new LinkedList<Download>();
	private Download current = null;
	/**
	 * Url-to-download map sent to listeners as msg.obj by reference; addDownload adds entries and
	 * removeDownload drops them.
	 */
	private Map<String, Download> downloadHistorys = new HashMap<String, Download>();
	/**
	 * Only the latest task is kept; download() cancels it if it is still running before replacing
	 * it.
	 */
	AsyncTaskDownload asyncTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		// binding is not supported
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("APP", "Download Service onCreate");
		queue.clear();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null)
			return;

		String action = intent.getAction();
		Log.i("APP", "Download Service onStart, action:" + action);
		if (action == null)
			return;

		if (action.equals(ACTION_ADD)) {
			Download d = new Download();
			d.url = intent.getStringExtra("Url");
			d.saveAs = intent.getStringExtra("SaveAs");
			d.title = intent.getStringExtra("Title");
			addDownload(d);
		}

		else if (action.equals(ACTION_CANCEL)) {
			String url = intent.getStringExtra("Url");
			// Cancelling the active url stops it and moves on to the next queued one; any other
			// url is only dropped from the queue and history.
			if (current != null && current.url.equals(url))
				stopDownload(url, true);
			else
				removeDownload(url);
		}

		else if (action.equals(ACTION_STOP)) {
			String url = intent.getStringExtra("Url");
			stopDownload(url, true);
		}

		else if (action.equals(ACTION_CANCEL_ALL)) {
			// status 1: downloading, 3: none
			if (current != null && current.status == 1)
				stopDownload(current.url, false);
			// Queued entries are marked status 3 before the queue is emptied, so listeners holding
			// these objects see them as inactive.
			for (Download d : queue) {
				d.status = 3;
			}
			clear();
		}

	}

	/**
	 * Linear search of the waiting queue only, so the current download is never matched; returns
	 * null when the url is absent.
	 */
	public Download find(String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url))
				return d;
		}
		return null;
	}

	/**
	 * Same search as find(String), over a queue supplied by the caller.
	 */
	public static Download find(Queue<Download> queue, String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url))
				return d;
		}
		return null;
	}

	public boolean exist(String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url))
				return true;
		}
		return false;
	}

	/**
	 * Rejects a url that is already waiting or currently downloading (status 1), but a finished or
	 * stopped current download with the same url can be added again. Example: adding A, then B
	 * while A runs, gives current A and queue [B].
	 */
	public boolean addDownload(Download d) {
		if (exist(d.url) || (current != null && current.status == 1 && current.url.equals(d.url)))
			return false;
		// Recorded in history and announced before it is started or queued, so listeners see it
		// even if download() fails the SD-card check.
		downloadHistorys.put(d.url, d);
		Utility.println("addDownload:" + d.title + d.url);
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		}
		boolean result = true;
		if (current == null || current.status != 1) {
			current = d;
			download(d);
		} else
			result = queue.add(d);
		return result;
	}

	/**
	 * Touches only history and the queue, so it returns false for the current download, which has
	 * to go through stopDownload.
	 */
	public boolean removeDownload(String url) {
		downloadHistorys.remove(url);
		Download d = find(url);
		if (d != null) {
			d.status = 3;
			if (queue.remove(d)) {
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_QUEUE_CHANGED;
					msg.obj = downloadHistorys;
					listener.sendMessage(msg);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the current transfer without advancing, then moves the given url from the queue into
	 * current. If the url isn't queued, the stopped download stays current and false is returned.
	 */
	public boolean startDownload(String url) {
		if (current != null)
			stopDownload(current.url, false);
		Download d = find(url);
		if (d == null)
			return false;
		current = queue.remove(d) ? d : null;
		if (current == null)
			return false;
		download(current);
		return true;
	}

	/**
	 * If the SD card isn't writeable, only a toast is shown: status is not set and no ON_START is
	 * sent.
	 */
	private void download(Download d) {
		if (!FileUtils.isSDWriteable()) {
			Utility.showToast(this, R.string.error_SDCardInvalid,
					Toast.LENGTH_SHORT);
		} else {
			// A still-running task is cancelled so that only one transfer writes at a time. Its
			// onCancelled runs instead of onPostExecute, so it does not call downloadNext.
			if (asyncTask != null
					&& asyncTask.getStatus().equals(
							AsyncTask.Status.RUNNING)) {
				asyncTask.cancel(true);
			}
			asyncTask = new AsyncTaskDownload(d);
			d.status = 1; // downloading from now on, though the task may not have begun
			asyncTask.execute(d.url, d.saveAs);
			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_START;
				msg.obj = d;
				listener.sendMessage(msg);
			}
		}
	}

	/**
	 * Acts only when url is the current download. ON_DOWNLOAD_CANCELED is sent whenever it
	 * matches, but true is returned, and the next download is started when autoNext, only if this
	 * download's task is still running.
	 */
	public boolean stopDownload(String url, boolean autoNext) {
		if (current != null && current.url.equals(url)) {
			current.status = 3;
			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_DOWNLOAD_CANCELED;
				msg.obj = current;
				listener.sendMessage(msg);
			}
			if (asyncTask != null && asyncTask.getDownload() == current
					&& asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				asyncTask.cancel(true);
				if (autoNext)
					downloadNext();
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the queue head into current; with an empty queue current becomes null and false is
	 * returned, leaving the service idle. ON_DOWNLOAD_NEXT is sent first in both cases.
	 */
	public boolean downloadNext() {
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_DOWNLOAD_NEXT;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		}
		boolean result = false;
		current = queue.poll();
		if (current != null) {
			download(current);
			result = true;
		}
		return result;
	}

	/**
	 * Empties the waiting queue only; history and current are left untouched.
	 */
	public void clear() {
		queue.clear();
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		}
	}

	@Override
	public void onDestroy() {
		clear();
		listeners.clear();
		downloadHistorys.clear();
		if (asyncTask != null
				&& asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTask.cancel(true);
		}
	}

	public static void addListener(Handler listener) {
		listeners.put(listener.hashCode(), listener);
	}

	public static void removeListener(Handler handler) {
		listeners.remove(handler.hashCode());
	}

	/**
	 * Transfer for one Download: doInBackground streams into the cache file, then onPostExecute,
	 * on the main thread, renames it or reports failure and advances the queue.
	 */
	class AsyncTaskDownload extends AsyncTask<String, Void, ResponseError> {
		/**
		 * Set by onError or by an IOException and returned as the task result; null means success.
		 */
		private ResponseError error = null;
		private Download download = null;
		private FileOutputStream fileStream = null;

		public AsyncTaskDownload(Download d) {
			super();
			this.download = d;
		}

		public Download getDownload() {
			return download;
		}

		/**
		 * Callback passed to TransServer.Download, so it runs on the background thread.
		 */
		ResponseHandler listener = new ResponseHandler() {

			@Override
			public void onArriveSlice(Object source, int totalSize,
					int sliceSize, int completed, byte[] sliceData, int length)
					throws IOException {
				// Progress is written into the shared Download object itself, and listeners read
				// that same instance in ON_DOWNLOAD_STATUS_CHANGED.
				download.totalBytes = totalSize;
				download.downloadBytes = completed;
				fileStream.write(sliceData, 0, length);
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DOWNLOAD_STATUS_CHANGED;
					msg.obj = download;
					listener.sendMessage(msg);
				}
			}

			@Override
			public void onError(Object source, RequestPacket request, Exception ex) {
				error = new ResponseError();
				// Exact class match: a subclass of ServerException is reported as a network error.
				if (ex.getClass().equals(ServerException.class)) {
					error.Code = R.string.error_ServerErr;
					error.Message = getString(R.string.error_ServerErr);
				} else {
					error.Code = R.string.error_NetWorkErr;
					error.Message = getString(R.string.error_NetWorkErr);
				}
			}

		};

		@Override
		protected ResponseError doInBackground(String... params) {
			String url = params[0];
			// write to a cache file first, renamed once the download completes
			String saveAs = params[1] + ".dwl";
			try {
				fileStream = new FileOutputStream(new File(saveAs));
				download.status = 1;
				TransServer server = new TransServer();
				server.Download(url, listener);
				fileStream.close();
			} catch (IOException e) {
				error = new ResponseError();
				error.Message = e.getMessage();
				e.printStackTrace();
			}
			// Errors reported through onError don't throw here, so the field set there is what
			// gets returned.
			return error;
		}

		@Override
		protected void onPostExecute(ResponseError result) {
			if (result != null) {
				Utility.showToast(DownloadService.this, result.Message,
						Toast.LENGTH_LONG);
				download.status = 3;
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DOWNLOAD_FAILED;
					msg.obj = download;
					listener.sendMessage(msg);
				}
			} else {
				// Any existing file at the target is deleted before the cache file is renamed onto
				// its path.
				File file = new File(download.saveAs);
				if (file.exists())
					file.delete();
				File cacheFile = new File(
						download.saveAs + ".dwl");

				cacheFile.renameTo(file);
				Utility.println("rename download cache to:" + file.getName());

				// Status 2 marks a completed download.
				download.status = 2;
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DOWNLOAD_SUCCESSED;
					msg.obj = download;
					listener.sendMessage(msg);
				}
			}
			// Runs after both success and failure, so a failed url does not stall the queue.
			downloadNext();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Tells the response handler to stop, then closes the cache file; the partial ".dwl"
			// file stays on disk.
			listener.Stop();
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reported as a status change; the ON_DOWNLOAD_CANCELED message comes from
			// stopDownload, not from here.
			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_DOWNLOAD_STATUS_CHANGED;
				msg.obj = download;
				listener.sendMessage(msg);
			}

		}

	}

}
