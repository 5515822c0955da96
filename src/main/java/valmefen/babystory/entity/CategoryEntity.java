package valmefen.babystory.entity;

/**
 * A story category from the server, or a playlist from the database.
 */
public class CategoryEntity {
	/**
	 * Fields are filled by whoever builds the entity; until then each holds Java's zero, false or
	 * null.
	 */
	public int id;
	public String title;
	public int total;
	public boolean hasChild;
	public String IconUrl;
	public int version;
}
