/*
 * Plays a Playlist's stories one at a time through a MediaPlayer that is released and built anew
 * for each story. play, next, prev and skipTo move the playlist's selection and call playSelected,
 * which stops the current player, turns the story into a saved file path, a proxy URL or the
 * server URL, and prepares it asynchronously. The prepared callback starts playback and the
 * once-a-second progress task. On completion the engine moves to the next story, goes back to the
 * first in loop mode, or stops. The prepared flag guards each call that needs a prepared player,
 * and failures reach the listener as string resource ids.
 */
package valmefen.babystory.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.valmefen.android.minjiangushi.R;

import java.io.IOException;

import valmefen.babystory.activity.StoryApplication;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

/**
 * The player engine over android.media.MediaPlayer. Its calls and events run on the main thread.
 */
public class MediaPlayerEngine implements PlayerEngine {
	/**
	 * resolve replaces this host in a story's URL with the host that StoryApplication reports, so
	 * the same stored URL can point at the chosen server.
	 */
	private static final String MEDIA_HOST = "story.media.example";

	private final Context context;
	private final Handler handler = new Handler();
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next stop; start, pause, seekTo and position queries are
	 * not valid on a MediaPlayer before it is prepared.
	 */
	private boolean prepared = false;
	private boolean playingLocal = false;
	private Playlist playlist;
	private PlayerEngineListener listener;
	private StreamProxy proxy;

	/**
	 * Reports whole seconds, e.g. a position of 65400 ms is sent as 65. It reposts itself every
	 * second, even while nothing plays, until stop or pause removes it.
	 */
	private final Runnable progressTask = new Runnable() {
		public void run() {
			if (player != null && prepared && player.isPlaying() && listener != null)
				listener.onTrackProgress(player.getCurrentPosition() / 1000, player.getDuration() / 1000);
			handler.postDelayed(this, 1000);
		}
	};

	public MediaPlayerEngine(Context context) {
		this.context = context;
	}

	public void setListener(PlayerEngineListener listener) {
		this.listener = listener;
	}

	public void setProxy(StreamProxy proxy) {
		this.proxy = proxy;
	}

	public boolean useProxy() {
		return proxy != null && proxy.isRunning();
	}

	public void openPlaylist(Playlist playlist) {
		// The old player is released before the playlist changes, so it cannot keep playing a
		// story from the previous list.
		stop();
		this.playlist = playlist;
		if (playlist != null)
			playlist.setRandomPlay(Utility.getRandPlayMode(context));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void play() {
		// Resume case: a prepared but paused player restarts in place. Removing the task before
		// posting it keeps a single progress loop running.
		if (player != null && prepared && !player.isPlaying()) {
			player.start();
			handler.removeCallbacks(progressTask);
			handler.post(progressTask);
			return;
		}
		if (playlist == null || playlist.isEmpty())
			return;
		if (playlist.getSelectedTrack() == null)
			playlist.selectFirst();
		playSelected();
	}

	public void pause() {
		if (player != null && prepared && player.isPlaying()) {
			player.pause();
			handler.removeCallbacks(progressTask);
			if (listener != null)
				listener.onTrackPause();
		}
	}

	public void stop() {
		handler.removeCallbacks(progressTask);
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
			if (listener != null)
				listener.onTrackStop();
		}
	}

	public void next() {
		if (playlist == null || playlist.isEmpty())
			return;
		// Unlike Playlist.selectNext, which would wrap around, next at the last story only reports
		// an error; prev does the same at the first.
		if (playlist.isLast()) {
			streamError(R.string.error_play_tolast);
			return;
		}
		playlist.selectNext();
		playSelected();
	}

	public void prev() {
		if (playlist == null || playlist.isEmpty())
			return;
		if (playlist.isFirst()) {
			streamError(R.string.error_play_tofirst);
			return;
		}
		playlist.selectPrev();
		playSelected();
	}

	public void skipTo(int index) {
		// For a playlist of 3 stories, index 2 plays and index 3 reports out of range; a null
		// playlist also reports out of range.
		if (playlist == null || index < 0 || index >= playlist.size()) {
			streamError(R.string.error_play_outofrange);
			return;
		}
		playlist.select(index);
		playSelected();
	}

	public void seekTo(int seconds) {
		if (player != null && prepared)
			player.seekTo(seconds * 1000);
	}

	public boolean isPlaying() {
		return player != null && prepared && player.isPlaying();
	}

	public boolean isPlayingLocal() {
		return playingLocal;
	}

	/**
	 * The saved copy when there is one, else the story's URL on the chosen server, through the
	 * offline proxy while it runs.
	 */
	String resolve(MediaEntity track) {
		// A URL ending in "b.mp3?x=1" is looked up as APP_DIR + "b.mp3", the same name under which
		// StreamProxy saves a completed copy. playingLocal is set here as a side effect.
		String local = Utility.APP_DIR + FileUtils.getFileName(track.url);
		playingLocal = FileUtils.isFileExist(local);
		if (playingLocal)
			return local;
		String url = track.url.replace(MEDIA_HOST, StoryApplication.getInstance().getMediaServerHost());
		// The proxy is used only while its socket is open; otherwise the player streams straight
		// from the server.
		return useProxy() ? proxy.getProxyUrl(url) : url;
	}

	private void playSelected() {
		// Releases the previous player and fires onTrackStop before the new player is built.
		stop();
		final MediaEntity track = playlist.getSelectedTrack();
		if (track == null || track.url == null) {
			streamError(R.string.error_play_fileinvalid);
			return;
		}
		player = new MediaPlayer();
		if (Utility.getWakeLock(context))
			player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Set before start, so that progressTask and the guarded calls accept the player
				// from the first tick.
				prepared = true;
				mp.start();
				handler.post(progressTask);
				if (listener != null)
					listener.onTrackStart();
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null)
					listener.onTrackBuffering(percent);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// At the last story, loop mode sends playback back to the first in the playlist's
				// order; without it the engine stops.
				if (!playlist.isLast()) {
					playlist.selectNext();
				} else if (Utility.getLoopPlayMode(context)) {
					playlist.selectFirst();
				} else {
					stop();
					return;
				}
				playSelected();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				streamError(R.string.error_play_fail);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// onCompletion, which would move to the next story.
				return true;
			}
		});
		// The listener learns of the new story before it is prepared, so a screen can show its
		// title while it buffers.
		if (listener != null)
			listener.onTrackChanged(track);
		try {
			player.setDataSource(resolve(track));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Utility.printStackTrace(e);
			stop();
			streamError(R.string.error_play_fail);
		}
	}

	private void streamError(int code) {
		if (listener != null)
			listener.onTrackStreamError(code);
	}
}
