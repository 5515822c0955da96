package valmefen.babystory.entity;

/**
 * A story (or a search result): what the lists show and the player plays.
 */
public class MediaEntity {
	public int id;
	public String title;
	public String format;
	public int size;
	/**
	 * author and album default to "" rather than null.
	 */
	public String author = "";
	public String album = "";
	public int duration;
	public String url;
	public int speed;
}
