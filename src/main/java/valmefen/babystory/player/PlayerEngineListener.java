package valmefen.babystory.player;

import valmefen.babystory.entity.MediaEntity;

/**
 * What the player engine tells the playing screen; called on the main thread.
 */
public interface PlayerEngineListener {
	void onTrackChanged(MediaEntity track);

	/**
	 * @return true when the screen took the start
	 */
	boolean onTrackStart();

	/**
	 * Both values are in whole seconds.
	 */
	void onTrackProgress(int progress, int total);

	/**
	 * percent is MediaPlayer's buffered share, from 0 to 100.
	 */
	void onTrackBuffering(int percent);

	void onTrackPause();

	void onTrackStop();

	/**
	 * @param code a string resource id that tells what went wrong
	 */
	void onTrackStreamError(int code);
}
