/*
 * The application object, reachable through getInstance once onCreate has run, holding the
 * app-wide state. User settings and the playing state live in the default preferences. Server
 * lists are kept as raw JSON strings in a separate cache file and are parsed into entities on each
 * read. The favourites are the first playlist in the database, loaded lazily and mirrored in
 * memory. It also counts downloads per day, tells peak hours, reads the package version, and links
 * the player engine with its listener whichever of the two is set first.
 */
package valmefen.babystory.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerEngineListener;
import valmefen.babystory.sqlite.DBPlayList;
import valmefen.babystory.util.Utility;

/**
 * The app's settings and state, the cached lists, the favourites and the player engine.
 */
public class StoryApplication extends Application {
	/** Downloads allowed a day. */
	public static final int FreeDownloadOnDay = 5;
	/** Peak hours without downloads: from Begin up to, not including, End. */
	public static final int FastigiumRangeBegin = 19;
	public static final int FastigiumRangeEnd = 22;

	/**
	 * Set in onCreate; before that getInstance returns null.
	 */
	private static StoryApplication instance;

	private SharedPreferences settings;
	private SharedPreferences cache;
	private DBPlayList dbPlayList;
	private List<MediaEntity> favorites;
	private int favoritesId = -1;
	private MainTabs mainTabs;
	private PlayerEngine playerEngine;
	private PlayerEngineListener playerEngineListener;

	public static StoryApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		cache = getSharedPreferences("cache", Context.MODE_PRIVATE);
		dbPlayList = new DBPlayList(this);
		// A stored Debug choice overrides Utility.debug; with none stored, its current value
		// stays.
		Utility.debug = settings.getBoolean("Debug", Utility.debug);
		new File(Utility.APP_DIR).mkdirs();
	}

	// ---- server ----

	public String getHttpServerHost() {
		// Requests and media share the same host setting.
		return getMediaServerHost();
	}

	public String getMediaServerHost() {
		// With no stored choice, the first entry of the HttpServerValue array is used.
		return settings.getString("HttpServer", getResources().getStringArray(R.array.HttpServerValue)[0]);
	}

	public void setMediaServerHost(String host) {
		settings.edit().putString("HttpServer", host).commit();
	}

	// ---- playing state ----

	public int getPlayingCategory() {
		// Returns -1 when no category was stored.
		return settings.getInt("PlayingCategory", -1);
	}

	public void setPlayingCategory(int cid) {
		settings.edit().putInt("PlayingCategory", cid).commit();
	}

	public String getPlayingCategoryName() {
		return settings.getString("PlayingCategoryName", getString(R.string.app_name));
	}

	public void setPlayingCategoryName(String name) {
		settings.edit().putString("PlayingCategoryName", name).commit();
	}

	public int getLastPlaying() {
		return settings.getInt("LastPlaying", 0);
	}

	public void setLastPlaying(int index) {
		settings.edit().putInt("LastPlaying", index).commit();
	}

	public void setDebug(boolean debug) {
		Utility.debug = debug;
		settings.edit().putBoolean("Debug", debug).commit();
	}

	public boolean useProxy() {
		return Utility.getEnableOffLine(this);
	}

	// ---- cached lists, kept as the JSON arrays that the server gave ----

	public List<CategoryEntity> getCategorys(int cid) {
		// Each category's list has its own key, such as Categorys7 for cid 7. A missing or
		// unparseable entry gives null, which differs from an empty list.
		JSONArray array = readCache("Categorys" + cid);
		if (array == null)
			return null;
		List<CategoryEntity> list = new ArrayList<CategoryEntity>();
		for (Object o : array) {
			JSONObject item = (JSONObject) o;
			CategoryEntity ent = new CategoryEntity();
			// Numbers go through toString so both JSON numbers, which json-simple parses as Long,
			// and numeric strings are accepted.
			ent.id = Integer.parseInt(item.get("Id").toString());
			ent.title = (String) item.get("Title");
			ent.total = Integer.parseInt(item.get("Total").toString());
			ent.hasChild = Boolean.parseBoolean(item.get("HasChild").toString());
			ent.IconUrl = (String) item.get("IconUrl");
			ent.version = Integer.parseInt(item.get("Version").toString());
			list.add(ent);
		}
		return list;
	}

	public void saveCategorys(int cid, String json) {
		cache.edit().putString("Categorys" + cid, json).commit();
	}

	public List<MediaEntity> getMedias(int cid) {
		JSONArray array = readCache("Medias" + cid);
		if (array == null)
			return null;
		List<MediaEntity> list = new ArrayList<MediaEntity>();
		for (Object o : array) {
			JSONObject item = (JSONObject) o;
			MediaEntity ent = new MediaEntity();
			ent.id = Integer.parseInt(item.get("Id").toString());
			ent.title = (String) item.get("Title");
			ent.format = (String) item.get("Format");
			ent.size = Integer.parseInt(item.get("Size").toString());
			ent.duration = Integer.parseInt(item.get("Duration").toString());
			ent.url = (String) item.get("Url");
			list.add(ent);
		}
		return list;
	}

	public void saveMedias(int cid, String json) {
		cache.edit().putString("Medias" + cid, json).commit();
	}

	public int getCategoryVersion(int cid) {
		// Returns 0 when no version was stored for this category.
		return cache.getInt("Version" + cid, 0);
	}

	public void setCategoryVersion(int cid, int version) {
		cache.edit().putInt("Version" + cid, version).commit();
	}

	private JSONArray readCache(String key) {
		String json = cache.getString(key, null);
		if (json == null)
			return null;
		try {
			Object obj = new JSONParser().parse(json);
			// Valid JSON that is not an array, such as an object, is treated as missing.
			return obj instanceof JSONArray ? (JSONArray) obj : null;
		} catch (ParseException e) {
			Utility.printStackTrace(e);
			return null;
		}
	}

	// ---- favourites: the first default playlist ----

	public synchronized List<MediaEntity> getFavorites() {
		if (favorites == null) {
			// Loaded once, on first use; favoritesId is set together with the list, so the other
			// members call this before relying on either.
			favoritesId = dbPlayList.getPlayLists().get(0).id;
			favorites = dbPlayList.getPlayListDetail(favoritesId);
		}
		return favorites;
	}

	public boolean isFavorite(int mediaId) {
		for (MediaEntity m : getFavorites()) {
			if (m.id == mediaId)
				return true;
		}
		return false;
	}

	public void addFavorite(MediaEntity media) {
		// Duplicates are ignored. The in-memory list grows only when the database insert reports
		// success, which keeps the two in step.
		if (isFavorite(media.id))
			return;
		List<MediaEntity> items = new ArrayList<MediaEntity>();
		items.add(media);
		if (dbPlayList.addtoPlayList(favoritesId, items))
			favorites.add(media);
	}

	public void removeFavorite(int mediaId) {
		// getFavoritesId loads the list first, so the memory loop below has a list even if nothing
		// read the favourites before.
		dbPlayList.removeFromList(getFavoritesId(), new int[] { mediaId });
		for (Iterator<MediaEntity> it = favorites.iterator(); it.hasNext();) {
			if (it.next().id == mediaId)
				it.remove();
		}
	}

	private int getFavoritesId() {
		getFavorites();
		return favoritesId;
	}

	// ---- downloads ----

	private String today() {
		// A day key in yyyyMMdd form, in the device's time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public int getDownloadCount() {
		// The stored count only holds for the stored day; on any other day this reads 0, so the
		// count restarts each day without a reset step.
		return today().equals(settings.getString("DownloadDate", "")) ? settings.getInt("DownloadCount", 0) : 0;
	}

	public void updateDownloadCount() {
		// Writes the incremented count with today's key, so the first download of a new day stores
		// 1.
		settings.edit().putInt("DownloadCount", getDownloadCount() + 1).putString("DownloadDate", today()).commit();
	}

	public boolean isFastigiumRange() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// With Begin 19 and End 22, hours 19, 20 and 21 are peak and 22 is not.
		return hour >= FastigiumRangeBegin && hour < FastigiumRangeEnd;
	}

	// ---- version and device ----

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Utility.printStackTrace(e);
			return null;
		}
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// 0 here, like "" in getVersion, stands for a version that could not be read.
		return info == null ? 0 : info.versionCode;
	}

	public String getVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	public String getDeviceId_2() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Never returns null; a missing id becomes an empty string.
		return id == null ? "" : id;
	}

	// ---- screens and player ----

	public void setMainTabs(MainTabs tabs) {
		mainTabs = tabs;
	}

	public MainTabs getMainTabs() {
		return mainTabs;
	}

	public PlayerEngine getPlayerEngineInterface() {
		return playerEngine;
	}

	public void setPlayerEngine(PlayerEngine engine) {
		playerEngine = engine;
		// Each setter passes on the other's value, so the listener reaches the engine whichever is
		// set first.
		if (engine != null)
			engine.setListener(playerEngineListener);
	}

	public void setPlayerEngineListener(PlayerEngineListener listener) {
		playerEngineListener = listener;
		if (playerEngine != null)
			playerEngine.setListener(listener);
	}
}
