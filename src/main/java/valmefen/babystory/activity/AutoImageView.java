/*
 * An ImageView that fills itself from the URL given to setUrl once autoDownload is called. It
 * looks first in a map shared by all instances. Next it looks for a file under the picture cache
 * directory named from the URL, and downloads into that file when it is missing; decoding is done
 * on a background task. The listener hears of each picture shown, with a flag telling memory hits
 * from loads.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.WebUtils;

/**
 * An image view that shows the picture at its URL: from memory, from its file under
 * Utility.PIC_CACHE_DIR, or downloaded there first.
 */
public class AutoImageView extends ImageView {
	/**
	 * Keyed by URL and shared by every instance; it is read in autoDownload and filled in
	 * onPostExecute, which runs on the UI thread.
	 */
	private static final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();

	private String url;
	private OnImageDownloadedListener onImageDownloadedListener;

	public AutoImageView(Context context) {
		super(context);
	}

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public OnImageDownloadedListener getOnImageDownloadedListener() {
		return onImageDownloadedListener;
	}

	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		onImageDownloadedListener = listener;
	}

	public void autoDownload() {
		// The URL is copied so the task keeps the one it started with, even if setUrl changes it
		// meanwhile, as when a list row is reused.
		final String url = this.url;
		if (url == null)
			return;
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			if (onImageDownloadedListener != null)
				onImageDownloadedListener.OnImageDownloaded(url, cacheFile(url), true);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... args) {
				String path = cacheFile(url);
				if (!FileUtils.isFileExist(path)) {
					new File(Utility.PIC_CACHE_DIR).mkdirs();
					if (!WebUtils.Download(url, path)) {
						// A failed download removes any partial file, so a later call does not
						// take it for a cached picture.
						new File(path).delete();
						return null;
					}
				}
				return BitmapFactory.decodeFile(path);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null)
					return;
				memory.put(url, result);
				// The map gets the bitmap either way, but only a view still pointing at this URL
				// shows it.
				if (url.equals(AutoImageView.this.url))
					setImageBitmap(result);
				if (onImageDownloadedListener != null)
					onImageDownloadedListener.OnImageDownloaded(url, cacheFile(url), false);
			}
		}.execute();
	}

	static String cacheFile(String url) {
		// The hex hash keeps names apart when two URLs end in the same file name, such as
		// a/icon.png and b/icon.png.
		return Utility.PIC_CACHE_DIR + Integer.toHexString(url.hashCode()) + "_" + FileUtils.getFileName(url);
	}
}
