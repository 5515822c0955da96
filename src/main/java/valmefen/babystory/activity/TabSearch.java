/*
 * Searches music sites for the keyword in the Keyword extra and plays a chosen hit.
 * AsyncTaskSearch does both jobs. Without a media, it tries BaiduParser and then SogouParser,
 * keeps the last parser tried, and fills the list. With a media, it fetches that parser's MP3
 * request URL and resolves the playable address. play then builds a one-item playlist, plays it
 * through the application's engine, switches to the playing tab and closes the screen.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import java.util.ArrayList;
import java.util.List;

import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.BaiduParser;
import valmefen.babystory.util.ISearchParser;
import valmefen.babystory.util.SogouParser;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;

/**
 * Searches the music sites for the "Keyword" extra: Baidu's page first, Sogou's when Baidu's has
 * no result table; a tapped result is resolved to its playable URL and played.
 */
public class TabSearch extends Activity implements View.OnClickListener {
	/**
	 * Icons for speed ratings 0 to 9, indexed by MediaEntity.speed after clamping.
	 */
	private static final int[] SPEEDS = { R.drawable.speed0, R.drawable.speed1, R.drawable.speed2,
			R.drawable.speed3, R.drawable.speed4, R.drawable.speed5, R.drawable.speed6, R.drawable.speed7,
			R.drawable.speed8, R.drawable.speed9 };

	private String keyword;
	/**
	 * Set on the background thread during the search and read on item taps. A tap can only come
	 * once the list is filled, which is after this is set.
	 */
	private ISearchParser parser;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the apps_union layout with AppsUnion.
		setContentView(R.layout.apps_union);
		keyword = getIntent().getStringExtra("Keyword");
		((TextView) findViewById(R.id.labTitle)).setText(keyword);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		list = (ListView) findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaEntity media = (MediaEntity) parent.getAdapter().getItem(position);
				// Resolving runs as a second task holding the tapped media, so that media's url
				// can be filled in once the address is found.
				new AsyncTaskSearch(media).execute(parser.getMP3RequestUrl(media));
			}
		});
		AsyncTaskSearch task = new AsyncTaskSearch(null);
		// Only the first search shows the wait dialog, but resolve tasks still call
		// cancelWaitDialog when they end.
		Utility.showWaitDialog(this, R.string.alert_wait, task);
		task.execute();
	}

	public void onClick(View v) {
		finish();
	}

	/**
	 * Fetches a page; ResponseHTML holds it, or Error says why not.
	 */
	private ResponsePacket fetch(String url) {
		// The two callbacks fill this packet in place, and it is returned as request leaves it.
		final ResponsePacket response = new ResponsePacket();
		new TransServer().request(url, new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request, Exception ex) {
				response.Error = ResponseError.fromException(TabSearch.this, ex);
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String resultHTML) {
				response.ResponseHTML = resultHTML;
			}
		});
		return response;
	}

	/**
	 * With no media, searches for the keyword; with one, resolves the URL given and plays it.
	 */
	class AsyncTaskSearch extends AsyncTask<String, Void, ResponsePacket> {
		private MediaEntity media;

		AsyncTaskSearch(MediaEntity media) {
			this.media = media;
		}

		@Override
		protected ResponsePacket doInBackground(String... args) {
			if (media != null) {
				ResponsePacket response = fetch(args[0]);
				// Parsing is skipped when the fetch failed, so Result stays null and onPostExecute
				// shows the error instead.
				if (response.Error == null)
					response.Result = parser.parseMP3Url(response.ResponseHTML);
				return response;
			}
			ResponsePacket response = null;
			// Baidu is tried first, and Sogou only when Baidu's page parses to null. A fetch error
			// returns at once, without trying the next site.
			for (ISearchParser p : new ISearchParser[] { new BaiduParser(), new SogouParser() }) {
				response = fetch(p.getSearchPortal(keyword));
				if (response.Error != null)
					return response;
				response.Result = p.parseHTML(response.ResponseHTML);
				// parser is set even when the result is null. If both sites fail, parser and
				// response are Sogou's.
				parser = p;
				if (response.Result != null)
					break;
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			Utility.cancelWaitDialog();
			if (response.Error != null) {
				Utility.showToast(TabSearch.this, response.Error.Message, Toast.LENGTH_LONG);
			} else if (media != null) {
				// A null address reaches play, which shows the invalid-file toast.
				play((String) response.Result);
			} else {
				@SuppressWarnings("unchecked")
				List<MediaEntity> result = (List<MediaEntity>) response.Result;
				// A null result means no site gave a result table, and an empty one means no hits;
				// both get the same toast.
				if (result == null || result.isEmpty())
					Utility.showToast(TabSearch.this, R.string.list_is_empty, Toast.LENGTH_LONG);
				else
					list.setAdapter(new SearchAdapter(result));
			}
		}

		private void play(String url) {
			if (url == null) {
				Utility.showToast(TabSearch.this, R.string.error_play_fileinvalid, Toast.LENGTH_LONG);
				return;
			}
			// The resolved address is stored on the tapped entity, which becomes the playlist's
			// only item.
			media.url = url;
			List<MediaEntity> medias = new ArrayList<MediaEntity>();
			medias.add(media);
			Playlist pl = new Playlist(medias);
			// Selecting index 0 makes the only item current before play is called.
			pl.select(0);
			StoryApplication app = StoryApplication.getInstance();
			app.setPlayingCategoryName(keyword);
			app.getPlayerEngineInterface().openPlaylist(pl);
			app.getPlayerEngineInterface().play();
			// The tab switch is skipped if MainTabs was never registered.
			if (app.getMainTabs() != null)
				app.getMainTabs().switchTab(R.id.radio_playing);
			finish();
		}
	}

	class SearchAdapter extends ArrayAdapter<MediaEntity> {
		SearchAdapter(List<MediaEntity> items) {
			super(TabSearch.this, R.layout.item_search, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.item_search, null);
			MediaEntity item = getItem(position);
			((TextView) convertView.findViewById(R.id.labTitle)).setText(item.title);
			((TextView) convertView.findViewById(R.id.labAuthor)).setText(item.author);
			((TextView) convertView.findViewById(R.id.labFormat)).setText(item.format);
			((TextView) convertView.findViewById(R.id.labSize)).setText(StringUtils.formatFileSize(item.size));
			((ImageView) convertView.findViewById(R.id.imgSpeed))
					.setImageResource(SPEEDS[Math.max(0, Math.min(9, item.speed))]);
			return convertView;
		}
	}
}
