/*
 * Lists the user's favorite stories and lets each row be played, unfavorited, downloaded,
 * cancelled or checked as already downloaded. Download progress comes from DownloadService through
 * the Handler registered in onCreate and removed in onDestroy; it replaces the shared downloadList
 * map, refreshes the adapter, or moves a single progress bar. Each resume re-reads the media host
 * and the favorites, and getView builds each row from three things: a local file, the downloadList
 * entry, or neither. Rows, the map and the service are matched by the download URL after its host
 * is rewritten to the current media server, so every path must rewrite it the same way.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmefen.babystory.entity.Download;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;

public class TabFavorite extends Activity implements View.OnClickListener {

	private StoryApplication app;
	private Button btnBack;
	private TextView labTitle;
	private TextView labNothing;
	private ListView list;
	private String mediaServer;
	/**
	 * Resolves the img src names in the empty-list help text. Any name other than the two love
	 * icons, for example "btn_download", gets btn_addto_dl_0. Bounds are set to the intrinsic size
	 * because an Html image span with no bounds draws nothing.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.equals("btn_love_0")) {
				drawable = getResources().getDrawable(R.drawable.btn_love_0);
			} else if (source.equals("btn_love_1")) {
				drawable = getResources().getDrawable(R.drawable.btn_love_1);
			} else {
				drawable = getResources()
						.getDrawable(R.drawable.btn_addto_dl_0);
			}
			drawable.setDither(true);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
					.getIntrinsicHeight());
			return drawable;
		}
	};
	/**
	 * Keyed by the rewritten download URL and replaced whole on each ON_QUEUE_CHANGED message;
	 * getView and the row buttons read it. While it is empty, every row without a local file shows
	 * the download button.
	 */
	private Map<String, Download> downloadList = new HashMap<String, Download>();
	/**
	 * Makes the cancel-all step in ON_DOWNLOAD_NEXT run at most once per activity instance;
	 * nothing resets it.
	 */
	boolean hadAlertDownloadMaxLimit = false;
	private Handler downloadListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages from DownloadService are told apart by arg1, not by what; obj is a Map of
			// downloads for ON_QUEUE_CHANGED and a single Download for ON_DOWNLOAD_STATUS_CHANGED.
			switch (msg.arg1) {
			case DownloadService.ON_START:
				MobclickAgent.onEvent(TabFavorite.this,"Download","Download");
				break;
			case DownloadService.ON_QUEUE_CHANGED:
				downloadList = (Map<String, Download>) msg.obj;
				Utility.println("downloadList changed, size:"+downloadList.size());
				if(list.getAdapter() !=null){
					MediaAdapter adapter = (MediaAdapter) list.getAdapter();
					adapter.notifyDataSetChanged();
				}
				break;
			case DownloadService.ON_DOWNLOAD_STATUS_CHANGED:
				Download d = (Download) msg.obj;
				// Finds the bar by its URL tag. getView clears the tag on rows whose file is
				// already on disk, so a recycled row of a finished story cannot match. Only a
				// visible bar is updated, so a progress tick never redraws the whole list.
				ProgressBar prsDownload = (ProgressBar) list.findViewWithTag(d.url);
				if(prsDownload != null && prsDownload.getVisibility() == View.VISIBLE){
					prsDownload.setMax(d.totalBytes);
					prsDownload.setProgress(d.downloadBytes);
				}
				break;
			case DownloadService.ON_DOWNLOAD_SUCCESSED:
				app.updateDownloadCount();
				if(list.getAdapter() !=null){
					MediaAdapter adapter = (MediaAdapter) list.getAdapter();
					adapter.notifyDataSetChanged();
				}
				MobclickAgent.onEvent(TabFavorite.this,"Download","Success");
				break;
			case DownloadService.ON_DOWNLOAD_FAILED:
				if(list.getAdapter() !=null){
					MediaAdapter adapter = (MediaAdapter) list.getAdapter();
					adapter.notifyDataSetChanged();
				}
				MobclickAgent.onEvent(TabFavorite.this,"Download","Faild");
				break;
			// Once the daily count reaches the free limit, every queued download is cancelled and
			// the limit dialog is shown. For example, with a limit of 5 and a count of 5 after the
			// last success, the next download never starts.
			case DownloadService.ON_DOWNLOAD_NEXT:
				if(!hadAlertDownloadMaxLimit && app.getDownloadCount()>=StoryApplication.FreeDownloadOnDay){
					Utility.println("cancel all Download");
					Intent intent = new Intent(TabFavorite.this,DownloadService.class);
					intent.setAction(DownloadService.ACTION_CANCEL_ALL);
					startService(intent);
					hadAlertDownloadMaxLimit = true;
					Utility.showMessageDialog(TabFavorite.this, getString(R.string.alert_download_restricted, StoryApplication.FreeDownloadOnDay));
				}
				break;
			case DownloadService.ON_DOWNLOAD_CANCELED:
				if(list.getAdapter() !=null){
					MediaAdapter adapter = (MediaAdapter) list.getAdapter();
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabfavorite);

		app = StoryApplication.getInstance();
		// Paired with removeListener in onDestroy, so the service holds the handler only while
		// this activity exists.
		DownloadService.addListener(downloadListener);

		initView();
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);

		labNothing = (TextView) findViewById(R.id.labNothing);
		// The free limit is written into the text when the view is built; each img tag is resolved
		// through imgGetter.
		labNothing
				.setText(Html
						.fromHtml(
								"你还没有收藏喜欢的故事"
										+ "<br/><br/><img src=\"btn_love_0\"/>点击它收藏喜欢的故事。"
										+ "<br/><img src=\"btn_love_1\"/>点击它取消收藏。"
										+ "<br/><img src=\"btn_download\"/>点击它下载故事，每天限下载"+StoryApplication.FreeDownloadOnDay+"个故事!"
								, imgGetter, null));

		list = (ListView) findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The playlist is built from the adapter's whole favorites list and selected at
				// the tapped position, so playback continues through the favorites in list order.
				// The cast requires this tab to be hosted by MainTabs.
				app
						.setPlayingCategory(-2);
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(position);
				Playlist pl = new Playlist(((MediaAdapter) parent.getAdapter())
						.getAllItem());
				pl.select(position);
				app.getPlayerEngineInterface().openPlaylist(pl);
				app.getPlayerEngineInterface().play();
				
				((MainTabs) TabFavorite.this.getParent())
				.switchTab(R.id.radio_playing);
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed before bindData because getView and the row buttons rewrite URLs with this
		// host.
		mediaServer = StoryApplication.getInstance().getMediaServerHost();
		bindData();

		 MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The adapter is created only on the first non-empty result and keeps the list it was given;
	 * later calls only notify it. A null or empty result hides the list and shows the help text
	 * instead.
	 */
	private void bindData() {
		List<MediaEntity> medias = app.getFavorites();
		if (medias != null && medias.size() > 0) {
			if (list.getAdapter() == null) {
				MediaAdapter adapter = new MediaAdapter(medias);
				list.setAdapter(adapter);
			} else {
				MediaAdapter adapter = (MediaAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
			}
			list.setVisibility(View.VISIBLE);
			labNothing.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			labNothing.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			Utility.confirmQuit(this);
			break;
		case R.id.btnBird:
			Intent intent = new Intent(this,AppsUnion.class);
			startActivity(intent);
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK goes to the quit confirmation and returns true, so the default finish does not run;
		// other keys use the default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClick(btnBack);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		DownloadService.removeListener(downloadListener);
		super.onDestroy();
	}

	protected class MediaAdapter extends BaseAdapter {
		private List<MediaEntity> list;

		/**
		 * Only stored and returned here; nothing in getView reads it.
		 */
		private int currentPosition = 0;

		private LayoutInflater inflater;

		public MediaAdapter(List<MediaEntity> list) {
			super();
			this.list = list;
			inflater = getLayoutInflater();
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			// A position past the end returns null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void addItem(MediaEntity item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<MediaEntity> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		/**
		 * A ViewHolder is filled on every call and is not stored on the view. The download
		 * controls are hidden first because a recycled view may still show the previous row's
		 * state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaEntity item = list.get(position);

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_favorite, null);
			}

			holder = new ViewHolder();

			holder.labTitle = (TextView) convertView
					.findViewById(R.id.labTitle);
			holder.labDurable = (TextView) convertView
					.findViewById(R.id.labdurable);

			holder.btnLove = (Button) convertView.findViewById(R.id.btnLove);
			holder.btnLove.setOnClickListener(onClickListener);

			holder.btnDownload = (Button) convertView
					.findViewById(R.id.btnDownload);
			holder.btnDownload.setOnClickListener(onClickListener);

			holder.btnCancel = (Button) convertView
					.findViewById(R.id.btnCancel);
			holder.btnCancel.setOnClickListener(onClickListener);

			holder.btnDone = (Button) convertView.findViewById(R.id.btnDone);
			holder.btnDone.setOnClickListener(onClickListener);

			holder.prsDownload = (ProgressBar) convertView
					.findViewById(R.id.prsDownload);

			holder.btnLove.setTag(item);
			holder.btnDownload.setTag(item);
			holder.btnCancel.setTag(item);
			holder.btnDone.setTag(item);

			if (app.isFavorite(item.id)) {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			} else {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			holder.labTitle.setText(item.title);
			holder.labDurable
					.setText(StringUtils.secondsToString(item.duration));

			holder.btnDownload.setVisibility(View.GONE);
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnDone.setVisibility(View.GONE);
			holder.prsDownload.setVisibility(View.GONE);
			holder.prsDownload.setTag(null);
			// A file already on disk wins over any queue state, so the row shows only the done
			// button and the highlighted duration colour.
			if (FileUtils.isFileExist(Utility.APP_DIR
					+ FileUtils.getFileName(item.url))) {
				holder.btnDone.setVisibility(View.VISIBLE);
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light));
			} else {
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general));
				String url = item.url;

				if (item.url.toLowerCase().indexOf("http://story.media.example") >= 0) {
					url = item.url.replace("story.media.example", mediaServer);

				}
				holder.prsDownload.setTag(url);
				if(downloadList.containsKey(url)){
					Download d  = downloadList.get(url);
					// Status 1 shows cancel and a bar with its byte counts, and 0 shows cancel
					// with an empty bar. Status 2 shows done and 3 shows the download button
					// again. Any other status leaves all four controls hidden.
					switch (d.status) {
					case 1:
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						holder.prsDownload.setMax(d.totalBytes);
						holder.prsDownload.setProgress(d.downloadBytes);
						break;

					case 3:
						holder.btnDownload.setVisibility(View.VISIBLE);
						break;

					case 2:
						holder.btnDone.setVisibility(View.VISIBLE);
						break;
					case 0:
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						holder.prsDownload.setMax(0);
						holder.prsDownload.setProgress(0);
						break;
					default:
						break;
					}
				}else{
					holder.btnDownload.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		/**
		 * One listener is shared by all rows: the view's tag carries the MediaEntity and the view
		 * id picks the action. The URL is rewritten here the same way as in getView so it matches
		 * the downloadList keys.
		 */
		View.OnClickListener onClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				MediaEntity media = (MediaEntity) v.getTag();
				String url = media.url;
				if (media.url.toLowerCase().indexOf("http://story.media.example") >= 0) {
					url = media.url.replace("story.media.example", mediaServer);

				}
				switch (v.getId()) {
				case R.id.btnLove:
					// The row disappears on the following bindData because this tab lists only
					// favorites.
					app.removeFavorite(media.id);
					bindData();
					break;
				case R.id.btnDownload:
					// During the blocked hour range, downloads are refused; the {0} and {1}
					// placeholders become the range bounds.
					if(app.isFastigiumRange()){
						Utility.showMessageDialog(TabFavorite.this, getString(R.string.alert_fastigium_nodownload).replace("{0}", String.valueOf(StoryApplication.FastigiumRangeBegin)).replace("{1}", String.valueOf(StoryApplication.FastigiumRangeEnd)));
					}else{
						int count = app.getDownloadCount();
						Utility.println("getDownloadCount="+count);
						// Checked before queueing. The same limit is enforced again on
						// ON_DOWNLOAD_NEXT for downloads already queued.
						if(count >= StoryApplication.FreeDownloadOnDay){
							Utility.showMessageDialog(TabFavorite.this, getString(R.string.alert_download_restricted, StoryApplication.FreeDownloadOnDay));
						}else{
							String fileName = FileUtils.getFileName(url);
							File file = new File(Utility.APP_DIR + fileName);
							// An existing file at the target path is deleted first; otherwise
							// getView would keep showing the row as done while the new download
							// runs.
							if (file.exists()) {
								file.delete();
							}
							Intent intent = new Intent(TabFavorite.this,DownloadService.class);
							intent.setAction(DownloadService.ACTION_ADD);
							intent.putExtra("Url", url);
							intent.putExtra("SaveAs",	Utility.APP_DIR + fileName);
							intent.putExtra("Title", media.title);
							startService(intent);
						}
					}
					break;
				case R.id.btnCancel:
					if (downloadList.containsKey(url)) {
						final Download download = downloadList
								.get(url);
						// Only status 1 asks for confirmation before cancelling. Other statuses,
						// and URLs missing from the map, are cancelled at once.
						if(download.status == 1){
							final String cancelUrl = url;
							Utility.showQuestionDialog(
									TabFavorite.this,
									getString(R.string.alert_cancel_download),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											cancelDownload(cancelUrl);
										}
									}, null);
						}else{
							cancelDownload(url);
						}
					}else{
						cancelDownload(url);
					}
					break;

				case R.id.btnDone:
					Utility.showToast(TabFavorite.this, "该故事文件已下载到本地",
							Toast.LENGTH_SHORT);
					break;
				}

			}

		};

		/**
		 * Sends ACTION_CANCEL with the rewritten URL. The row changes only when the service
		 * reports back through the handler.
		 */
		private void cancelDownload(String cancelUrl) {
			Utility.println("cancelDownload:"+cancelUrl);
			Intent intent = new Intent(TabFavorite.this,DownloadService.class);
			intent.setAction(DownloadService.ACTION_CANCEL);
			intent.putExtra("Url",cancelUrl);
			  startService(intent);
		}

		/**
		 * Holds one row's views while getView fills them.
		 */
		private class ViewHolder {
			public TextView labTitle;
			public TextView labDurable;
			public Button btnLove;
			public Button btnDownload;
			public Button btnCancel;
			public Button btnDone;
			public ProgressBar prsDownload;
		}
	}

}
