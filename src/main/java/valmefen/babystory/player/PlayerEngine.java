package valmefen.babystory.player;

import valmefen.babystory.entity.Playlist;

/**
 * Plays a playlist; PlayerService creates it and StoryApplication hands it to the screens.
 */
public interface PlayerEngine {
	/**
	 * Stops whatever plays. The list's order follows the saved random setting.
	 */
	void openPlaylist(Playlist playlist);

	Playlist getPlaylist();

	void play();

	void pause();

	void stop();

	void next();

	void prev();

	/**
	 * An index outside the playlist reports an error instead of playing.
	 */
	void skipTo(int index);

	/**
	 * @param seconds the position from the start of the story
	 */
	void seekTo(int seconds);

	boolean isPlaying();

	/**
	 * @return true when the story playing is a copy saved on the SD card
	 */
	boolean isPlayingLocal();

	/**
	 * @return true while the offline proxy streams and saves the stories
	 */
	boolean useProxy();

	void setListener(PlayerEngineListener listener);
}
