package valmefen.babystory.player;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Registers the stand-in server's stories with ShadowMediaPlayer, which stands for the device's
 * player: each plays for its duration in the data (seconds).
 */
public class PlayerTestSupport {
	public static final int[][] DURATIONS = { { 111, 240 }, { 112, 310 }, { 113, 205 }, { 121, 120 }, { 122, 95 },
			{ 201, 185 }, { 202, 142 }, { 203, 98 } };

	public static void registerMedia(String host, int... ids) {
		for (int id : ids)
			for (int[] d : DURATIONS)
				if (d[0] == id)
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + host + "/media/" + id + ".mp3"),
							new ShadowMediaPlayer.MediaInfo(d[1] * 1000, 0));
	}
}
