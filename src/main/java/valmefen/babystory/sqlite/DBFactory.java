/*
 * Opens the app's SQLite database through SQLiteOpenHelper with two tables: PlayList holds one row
 * per playlist, and PlayListDetail holds media rows that point back to a playlist through
 * playlist_id. The constructor reads the default playlist names from a string-array resource, so
 * they are ready before the helper calls onCreate on first open. onCreate then seeds one empty
 * playlist for each name.
 */
package valmefen.babystory.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmefen.android.minjiangushi.R;

import valmefen.babystory.util.Log;

public class DBFactory extends SQLiteOpenHelper {
	private static final String DataBase_Name = "BabyStory.db";
	private String[] playLists = null;
	public DBFactory(Context context) {
		// SQLiteOpenHelper compares this version number with the one stored in the file. Raising
		// it runs onUpgrade, which discards every saved playlist.
		super(context, DataBase_Name, null, 13);
		playLists = context.getResources().getStringArray(R.array.DefaultPlayLists);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PlayList (_id INTEGER PRIMARY KEY AUTOINCREMENT, title NVARCHAR(128), total INTEGER)");
		db.execSQL("CREATE TABLE PlayListDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, playlist_id INTEGER, title NVARCHAR(128), format NVARCHAR(32), size INTEGER, author NVARCHAR(128), album NVARCHAR(128), duration INTEGER, url NVARCHAR(512), local NVARCHAR(512))");

        if(playLists != null){
            db.beginTransaction();
            for(String name : playLists){
                // Seeded playlists start with total 0. DBPlayList recomputes total later from the
                // PlayListDetail rows.
                db.execSQL("insert into PlayList(title, total) values(?,0)", new String[]{name});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
		Log.d("QN", "onDBCreate ver:"+db.getVersion());		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// An upgrade drops both tables and rebuilds them through onCreate, so user playlists are
		// lost and only the defaults come back.
		db.execSQL("DROP TABLE IF EXISTS PlayList");
		db.execSQL("DROP TABLE IF EXISTS PlayListDetail");
		onCreate(db);		
	}

	public SQLiteDatabase openDB() {
		// Callers also write through this handle; getReadableDatabase normally returns a writable
		// database when one can be opened.
		SQLiteDatabase db = this.getReadableDatabase();		
		return db;
	}

	@Override
	public void close() {
		super.close();
	}	
}
