/*
 * Reads and edits the playlists stored by DBFactory. Every data method opens the database, runs
 * its statements and closes the helper before returning, so no connection is held between calls.
 * Multi-row changes run inside one transaction. The methods that add or remove items recompute
 * PlayList.total with a count over PlayListDetail, so the stored count follows the item rows. The
 * write methods catch SQL errors, print them and report -1 or false instead of throwing. Items are
 * matched by media id plus playlist_id, and the local column is always written as an empty string.
 */
package valmefen.babystory.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.util.Utility;

public class DBPlayList extends DBFactory {
	private static final String TB_PLAYLIST = "PlayList";
	private static final String TB_PLAYLIST_DETAIL = "PlayListDetail";

	public DBPlayList(Context context) {
		super(context);
	}

	/**
	 * get All playlist
	 * 
	 * @return
	 */
	public List<CategoryEntity> getPlayLists() {
		// Builds one CategoryEntity per PlayList row in cursor order; an empty table gives an
		// empty list, not null.
		List<CategoryEntity> lists = new ArrayList<CategoryEntity>();
		SQLiteDatabase db = openDB();
		Cursor cursor;
		cursor = db
				.rawQuery(
						"select _id,title,total from PlayList",
						null);
		while (cursor != null && cursor.moveToNext()) {
			CategoryEntity c = new CategoryEntity();
			c.id = cursor.getInt(0);
			c.title = cursor.getString(1);
			c.total = cursor.getInt(2);
			lists.add(c);
		}
		// The cursor is closed before the helper, because closing the helper also closes the
		// database the cursor reads from.
		cursor.close();
		close();

		return lists;
	}

	/**
	 * get single playlist
	 * 
	 * @param playListId
	 * @return
	 */
	public CategoryEntity getPlayList(int playListId) {
		// If no row has this _id, the caller gets the entity as constructed rather than null, so a
		// missing playlist looks like an empty one.
		CategoryEntity c = new CategoryEntity();
		SQLiteDatabase db = openDB();
		Cursor cursor;
		cursor = db
				.rawQuery(
						"select _id,title,total from PlayList where _id="
								+ playListId,
						null);
		if(cursor != null && cursor.moveToNext()) {
			c.id = cursor.getInt(0);
			c.title = cursor.getString(1);
			c.total = cursor.getInt(2);
		}
		cursor.close();
		close();

		return c;
	}

	/**
	 * get detail media of playlist
	 * 
	 * @param playListId
	 * @return
	 */
	public List<MediaEntity> getPlayListDetail(int playListId) {
		List<MediaEntity> lists = new ArrayList<MediaEntity>();
		SQLiteDatabase db = openDB();
		Cursor cursor;
		// The local column is not selected, so the returned entities carry no local path from the
		// database.
		cursor = db
				.rawQuery(
						"select id,title,format,size,author,album,duration,url from PlayListDetail where playlist_id=?",
						new String[] { String.valueOf(playListId) });
		while (cursor != null && cursor.moveToNext()) {
			MediaEntity m = new MediaEntity();
			m.id = cursor.getInt(0);
			m.title = cursor.getString(1);
			m.format = cursor.getString(2);
			m.size = cursor.getInt(3);
			m.author = cursor.getString(4);
			m.album = cursor.getString(5);
			m.duration = cursor.getInt(6);
			m.url = cursor.getString(7);
			lists.add(m);
		}
		cursor.close();
		close();

		return lists;
	}

	/**
	 * create playlist with media
	 * 
	 * @param newListName
	 * @param playListDetails
	 * @return playlist id
	 */
	public long createPlayList(String newListName,
			ArrayList<MediaEntity> playListDetails) {
		// total is taken from the list size before any detail row exists. For example, three items
		// store total 3 at once, and the failure branch below removes the row if the items never
		// land.
		ContentValues values = new ContentValues();
		values.put("title", newListName);
		values.put("total", playListDetails.size());

		SQLiteDatabase database = openDB();
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so -1 stays the
		// failure value whether insert fails quietly or throws.
		long rowId = -1;
		try {
			rowId = database.insert(TB_PLAYLIST, null, values);
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
			rowId = -1;
		} catch (SQLException e) {
			Utility.printStackTrace(e);
			rowId = -1;
		}
		finally{
			close();
		}
		System.out.println("createPlayList:rowId=" + rowId);
		if (rowId > 0) {
			// The detail rows are written after the playlist row is already committed, so a
			// failure here removes the playlist row again and returns -1.
			SQLiteDatabase db = openDB();
			// rowId is a number returned by insert, so it is joined into the SQL text. The nine
			// remaining values are bound for each item, with indexes 1 to 9 following the column
			// list after playlist_id.
			SQLiteStatement sql = db
			.compileStatement("insert into PlayListDetail(playlist_id, title,format,size,author,album,duration,url,local,id) values("
					+ rowId + ",?,?,?,?,?,?,?,?,?)");
			// saved turns true only after setTransactionSuccessful, so while it stays false
			// endTransaction rolls back any items already inserted.
			boolean saved = false;
			db.beginTransaction();
			try {
				for (MediaEntity media : playListDetails) {
					sql.bindString(1, media.title);
					sql.bindString(2, media.format);
					sql.bindLong(3, media.size);
					sql.bindString(4, media.author);
					sql.bindString(5, media.album);
					sql.bindLong(6, media.duration);
					sql.bindString(7, media.url);
					sql.bindString(8, "");
					sql.bindLong(9, media.id);
	
					sql.executeInsert();
				}
				db.setTransactionSuccessful();
				saved = true;
			} catch (SQLiteException e) {
				Utility.printStackTrace(e);
			} catch (SQLException e) {
				Utility.printStackTrace(e);
			}
			finally{
				sql.close();
				db.endTransaction();
				close();
			}
			if (!saved) {
				// deletePlayList opens and closes its own connection, which is why it runs only
				// after the finally block has closed this one.
				deletePlayList((int) rowId);
				rowId = -1;
			}
		}

		return rowId;
	}

	/**
	 * Creates an empty playlist with total 0 and returns its new _id, or -1 if the insert fails.
	 */
	public long createPlayList(String newListName) {
		ContentValues values = new ContentValues();
		values.put("title", newListName);
		values.put("total", 0);

		SQLiteDatabase database = openDB();
		long rowId = -1;
		try {
			rowId = database.insert(TB_PLAYLIST, null, values);
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
			rowId = -1;
		} catch (SQLException e) {
			Utility.printStackTrace(e);
			rowId = -1;
		} finally {
			close();
		}

		return rowId;
	}

	/**
	 * add media to a playlist ,cover:ture is deleting the previous
	 */
	public boolean addtoPlayList(int playListId, List<MediaEntity> mediaLists,
			boolean cover) {
		// When cover is true, the delete and the inserts share one transaction, so a failed insert
		// leaves the old items in place.
		boolean result = false;
		SQLiteDatabase db = openDB();
		SQLiteStatement sql = db
				.compileStatement("insert into PlayListDetail(playlist_id, title,format,size,author,album,duration,url,local,id) values("
						+ playListId + ",?,?,?,?,?,?,?,?,?)");
		db.beginTransaction();
		try {
			if (cover)
				db.execSQL("delete from PlayListDetail where playlist_id=?",
						new String[] { String.valueOf(playListId) });

			// The table has no unique constraint, so adding a media item that is already in the
			// playlist creates a second row, and total counts both.
			for (MediaEntity media : mediaLists) {
				sql.bindString(1, media.title);
				sql.bindString(2, media.format);
				sql.bindLong(3, media.size);
				sql.bindString(4, media.author);
				sql.bindString(5, media.album);
				sql.bindLong(6, media.duration);
				sql.bindString(7, media.url);
				sql.bindString(8, "");
				sql.bindLong(9, media.id);

				sql.executeInsert();
			}
			// Recounts instead of adding, so total always matches the rows. A playlist with 2
			// items plus 3 new ones gets total 5 with cover false and 3 with cover true.
			db.execSQL(
					"update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?",
					new String[] { String.valueOf(playListId),
							String.valueOf(playListId) });
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally{
			sql.close();
			db.endTransaction();
			close();
		}
		return result;
	}

	/**
	 * Appends without removing the existing items.
	 */
	public boolean addtoPlayList(int playListId, List<MediaEntity> mediaLists) {
		return addtoPlayList(playListId, mediaLists, false);
	}

	/**
	 * update play list (delete and recreate play list detail)
	 * 
	 * @param playListId
	 * @param mediaLists
	 */
	public boolean savePlayList(int playListId, List<MediaEntity> mediaLists) {
		// Replaces the whole item list; an empty mediaLists clears the playlist and sets total to
		// 0.
		return addtoPlayList(playListId, mediaLists, true);
	}

	/**
	 * delete a playlist with its items
	 */
	public boolean deletePlayList(int playListId) {
		// Items are deleted before their playlist in one transaction, so either both go or neither
		// does. An unknown id affects no rows and still returns true.
		boolean result = false;
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			db.execSQL("delete from PlayListDetail where playlist_id="
					+ playListId);
			db.execSQL("delete from PlayList where _id=" + playListId);
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally{
			db.endTransaction();
			close();
		}

		return result;
	}

	/**
	 * change the playlist name
	 * 
	 * @param id
	 * @param newName
	 * @return
	 */
	public boolean rename(int id, String newName) {
		// Returns true even when no playlist has this id, because an update that matches nothing
		// is not an error.
		boolean result = false;
		SQLiteDatabase db = openDB();
		try {
			db.execSQL("update PlayList set title=? where _id=" + id,
					new String[] { newName });
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally{
			close();
		}

		return result;
	}

	/**
	 * delete media from playlist
	 * 
	 * @param playListId
	 * @param mediaid
	 *            :id
	 * @return
	 */
	public boolean removeFromList(int playListId, int[] mediaid) {
		// One compiled delete is reused for every id. Ids not in the playlist are ignored, and an
		// empty array still recomputes total.
		boolean result = false;
		SQLiteDatabase db = openDB();
		SQLiteStatement sql = db
				.compileStatement("delete from PlayListDetail where playlist_id=? and id=?");
		db.beginTransaction();
		try {
			for (int id : mediaid) {
				sql.bindLong(1, playListId);
				sql.bindLong(2, id);
				sql.execute();
			}
			db.execSQL(
					"update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?",
					new String[] { String.valueOf(playListId),
							String.valueOf(playListId) });
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally{
			sql.close();
			db.endTransaction();
			close();
		}

		return result;
	}

	/**
	 * refresh url of all playlist-detail
	 * 
	 * @param url
	 * @param title
	 * @param author
	 * @return
	 */
	public boolean refreshUrl(String url, String title, String author) {
		// Changes the url of every matching item in every playlist, not in a single list, and
		// returns true even when nothing matches.
		boolean result = false;
		SQLiteDatabase db = openDB();
		try {
			db.execSQL(
					"update PlayListDetail set url=? where title=? and author=?",
					new String[] { url, title, author });
			result = true;
		} catch (SQLiteException e) {
			Utility.printStackTrace(e);
		} catch (SQLException e) {
			Utility.printStackTrace(e);
		}
		finally{
			close();
		}

		return result;
	}
}
