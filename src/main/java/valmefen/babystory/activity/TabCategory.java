/*
 * Browses a tree of story categories: each category level appears in a grid, and picking a
 * category without children swaps in a list of its stories, where tapping one starts playback and
 * switches to the playing tab. Each level is first drawn from the copy cached in StoryApplication.
 * A background request then sends the cached version (0 when nothing is cached) and redraws only
 * if the server returns new items, which are also written back to the cache. Starting either kind
 * of request cancels any running task of both kinds, so a late reply for a level the user has left
 * does not redraw the screen. A stack of visited id and title pairs drives the back button and the
 * back key.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.minjiangushi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;

public class TabCategory extends Activity implements View.OnClickListener {

	// UI对象
	private Button btnBack;
	private Button btnSearch;
	private TextView labTitle;
	private EditText txtKeyword;
	private ListView list;
	private GridView grdView = null;
	/**
	 * Navigation path, root first: each entry is {category id as text, title}. pushStack keeps the
	 * ids unique, and the back handler pops the top entry and reshows the new top.
	 */
	private Stack<String[]> comeBackPaths = new Stack<String[]>();
	/**
	 * Running category request; requestCategorys and requestMedias both cancel it before starting
	 * a new task.
	 */
	AsyncTaskRequestCategorys asyncTaskRequest = null;

	private StoryApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = StoryApplication.getInstance();
		setContentView(R.layout.tabcategory);
		initView();
		// Category id 0 is the root level.
		gotoShowCategorys(0, getString(R.string.tab_category_title));
	}

	// 初始化界面字段
	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		ImageView btnBird = (ImageView) this.findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		txtKeyword = (EditText) this.findViewById(R.id.txtKeyword);

		grdView = (GridView) this.findViewById(R.id.gridView1);
		grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				CategoryEntity item = (CategoryEntity) parent.getAdapter()
						.getItem(position);
				// hasChild decides the next level: another grid of subcategories, or the story
				// list of a leaf category.
				if (item.hasChild)// 子节点
					gotoShowCategorys(item.id, item.title);
				else
					gotoShowMedias(item.id, item.title);
			}
		});

		list = (ListView) this.findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The playlist is built from the adapter's whole list so the player can move on
				// past the tapped story; select(position) marks the one that plays first.
				Playlist pl = new Playlist(((MediaAdapter) parent.getAdapter())
						.getAllItem());
				pl.select(position);
				app.getPlayerEngineInterface().openPlaylist(pl);
				app.getPlayerEngineInterface().play();
				// The title tag holds the current category id as an Integer, boxed by setTag in
				// bindMediasData, so the app can record which category and entry are playing.
				app.setPlayingCategory((Integer) labTitle.getTag());
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(position);

				((MainTabs) (getParent())).switchTab(R.id.radio_playing);
			}
		});
	}

	private void gotoShowCategorys(int cid, String cname) {
		// A null list means nothing is cached for this id; version then stays 0, the grid keeps
		// its old content until the reply arrives, and requestCategorys shows a wait dialog.
		List<CategoryEntity> list = app.getCategorys(cid);
		int version = 0;
		if (list != null) {
			bindData(cid, cname, list);
			version = app.getCategoryVersion(cid);
		}

		// The request is sent even when cached data was drawn, so a newer server version can
		// replace it.
		requestCategorys(cid, cname, version);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Cancels any running request of either kind first; a cancelled AsyncTask skips onPostExecute,
	 * so a slow reply for the previous level cannot rebind the screen after the user moved on.
	 */
	private void requestCategorys(int cid, String cname, int version) {
		// 取消正在运行的下载任务
		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncTaskRequest.cancel(true);
		if (asyncTaskRequestMedias != null
				&& asyncTaskRequestMedias.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncTaskRequestMedias.cancel(true);
		asyncTaskRequest = new AsyncTaskRequestCategorys(cid, cname);

		// The wait dialog appears only when no cached version exists, that is, when the screen has
		// nothing current for this level.
		if (version <= 0)
			Utility.showWaitDialog(this, R.string.alert_wait, asyncTaskRequest);

		RequestPacket request = new RequestPacket();
		// Arguments are sent in order: the category id, then the cached version the server
		// compares against.
		request.action = "GetStoryCategorysWithNewVersion";
		request.addArgument(cid);
		request.addArgument(version);

		asyncTaskRequest.execute(request);
	}

	/**
	 * Called from both the cached path and the task's onPostExecute, so one level can be bound
	 * twice; pushStack skips an id already on the path, which keeps one entry per level.
	 */
	private void bindData(int cid, String cname, List<CategoryEntity> result) {
		labTitle.setText(cname);
		labTitle.setTag(cid);
		pushStack(cid, cname);
		printStack("bindData", comeBackPaths);

		// Only one of the grid and the story list is visible at a time.
		list.setVisibility(View.GONE);
		grdView.setVisibility(View.VISIBLE);

		// The adapter is created once and then reused through reload, which swaps its list
		// reference; notifyDataSetChanged makes the grid redraw from the new list.
		CategoryAdapter adapter = (CategoryAdapter) grdView.getAdapter();
		if (adapter == null) {
			adapter = new CategoryAdapter(result);
			grdView.setAdapter(adapter);
		} else {
			adapter.reload(result);
			adapter.notifyDataSetChanged();
		}
		// Scrolls back to the first cell so a new level does not open at the old scroll position.
		if (adapter.getCount() > 0)
			grdView.setSelection(0);

	}

	/**
	 * Builds the path as titles followed by arrows and hands it to Utility.println; for example, a
	 * path of titles A then B logs "tag:A->B->".
	 */
	private void printStack(String tag, Stack<String[]> stack) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < stack.size(); i++) {
			text.append(stack.get(i)[1] + "->");
		}
		Utility.println(tag + ":" + text.toString());
	}

	/**
	 * Checks the whole stack, not just the top, so revisiting any level already on the path adds
	 * nothing; ids compare as text, so cid 5 matches an entry "5".
	 */
	private void pushStack(int cid, String cname) {
		// already have
		for (int i = 0; i < comeBackPaths.size(); i++) {
			if (comeBackPaths.get(i)[0].equals(String.valueOf(cid)))
				return;
		}
		comeBackPaths.push(new String[] { String.valueOf(cid), cname });
	}

	private void gotoShowMedias(int cid, String cname) {
		List<MediaEntity> list = app.getMedias(cid);
		int version = 0;
		if (list != null) {
			bindMediasData(cid, cname, list);
			// Stories use the same version store as categories, keyed by the category id.
			version = app.getCategoryVersion(cid);
		} else {
			// With no cache the old adapter is dropped, so bindMediasData builds a fresh adapter
			// for this category instead of reloading the previous one.
			this.list.setAdapter(null);
		}

		requestMedias(cid, cname, version);
	}

	/**
	 * Mirrors requestCategorys with the stories action; cancelling both task kinds keeps a late
	 * reply of either kind from rebinding the screen.
	 */
	private void requestMedias(int cid, String cname, int version) {
		// 取消正在运行的下载任务
		if (asyncTaskRequestMedias != null
				&& asyncTaskRequestMedias.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncTaskRequestMedias.cancel(true);
		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncTaskRequest.cancel(true);
		asyncTaskRequestMedias = new AsyncTaskRequestMedias(cid, cname);

		if (version <= 0)
			Utility.showWaitDialog(this, R.string.alert_wait,
					asyncTaskRequestMedias);

		RequestPacket request = new RequestPacket();
		request.action = "GetStorysWithNewVersion";
		request.addArgument(cid);
		request.addArgument(version);

		asyncTaskRequestMedias.execute(request);
	}

	/**
	 * Running story request, used by both request methods alongside asyncTaskRequest.
	 */
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;

	/**
	 * Same flow as bindData but for the story list: sets the title and its id tag, records the
	 * path, then shows the list and hides the grid.
	 */
	private void bindMediasData(int cid, String cname, List<MediaEntity> result) {
		labTitle.setText(cname);
		labTitle.setTag(cid);
		pushStack(cid, cname);
		printStack("bindMediasData", comeBackPaths);

		list.setVisibility(View.VISIBLE);
		grdView.setVisibility(View.GONE);

		MediaAdapter adapter = (MediaAdapter) list.getAdapter();
		if (adapter == null) {
			adapter = new MediaAdapter(result);
			list.setAdapter(adapter);
		} else {
			adapter.reload(result);
			adapter.notifyDataSetChanged();
		}
		if (adapter.getCount() > 0)
			list.setSelection(0);
	}

	/**
	 * Fetches the stories of one leaf category and binds them. cid and cname are stored so the
	 * result is bound to the level that asked for it.
	 */
	class AsyncTaskRequestMedias extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestMedias(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// response is filled in by the handler callbacks below and returned as is; the fields
			// they set decide which branch onPostExecute takes.
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					response.Error = new ResponseError();
					// Exact class match: only a ServerException itself is reported as a server
					// error, and any other exception, subclasses included, is reported as a
					// network error. Code holds the string resource id.
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String resultHTML) {
					// A server error reply is detected first, and it ends handling with Error set.
					response.Error = ResponseError.parseJson(resultHTML);
					if (response.Error != null)
						return;

					response.ResponseHTML = resultHTML;
					// A blank body leaves Result unset; onPostExecute reads it as "the cached copy
					// is current" and leaves the screen as it is.
					if (response.ResponseHTML.trim().length() <= 0)
						return;

					JSONParser parser = new JSONParser();
					try {
						Object obj = parser.parse(response.ResponseHTML);
						JSONObject jsonObject = (JSONObject) obj;
						// The reply is an object holding a Version and an Items array; Version is
						// recorded for this cid and sent with the next request.
						int version = Integer.parseInt(jsonObject.get("Version")
								.toString());
						app.setCategoryVersion(cid, version);

						JSONArray array = (JSONArray) jsonObject.get("Items");
						List<MediaEntity> storys = new ArrayList<MediaEntity>();
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							MediaEntity ent = new MediaEntity();
							ent.id = Integer.parseInt(item.get("Id")
									.toString());
							ent.title = (String) item.get("Title");
							ent.format = (String) item.get("Format");
							ent.size = Integer.parseInt(item.get("Size")
									.toString());
							ent.duration = Integer.parseInt(item.get("Duration")
									.toString());
							ent.url = (String) item.get("Url");
							storys.add(ent);
						}
						// The raw Items array is cached as JSON text, so the next visit can draw
						// it without waiting.
						app.saveMedias(cid, array.toJSONString());
						response.Result = storys;
					} catch (ParseException e) {
						Utility.printStackTrace(e);
						response.Error = new ResponseError();
						response.Error.Code = R.string.error_parsejson_fail;
						response.Error.Message = getString(R.string.error_parsejson_fail);
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// Error is checked before ResponseHTML because the onError path never sets
			// ResponseHTML.
			if (response.Error != null) {
				Utility.showToast(TabCategory.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else if (response.ResponseHTML.trim().length() <= 0) {
				Utility.println("local medias is the last version");
			} else {
				@SuppressWarnings("unchecked")
				List<MediaEntity> storys = (List<MediaEntity>) response.Result;
				if (storys != null)
					bindMediasData(cid, cname, storys);
				else
					Utility.showToast(TabCategory.this,
							R.string.error_parsejson_fail, Toast.LENGTH_LONG);
			}
			// Runs on each branch of onPostExecute, whether or not this task showed the dialog.
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Same request and parse flow as AsyncTaskRequestMedias, but for one category level; each item
	 * also carries Total, HasChild, IconUrl and its own Version.
	 */
	class AsyncTaskRequestCategorys extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestCategorys(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					response.Error = new ResponseError();
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String resultHTML) {
					response.Error = ResponseError.parseJson(resultHTML);
					if (response.Error != null)
						return;

					response.ResponseHTML = resultHTML;
					if (response.ResponseHTML.trim().length() <= 0)
						return;

					JSONParser parser = new JSONParser();
					try {
						Object obj = parser.parse(response.ResponseHTML);
						JSONObject jsonObject = (JSONObject) obj;
						int version = Integer.parseInt(jsonObject.get("Version")
								.toString());
						app.setCategoryVersion(cid, version);

						JSONArray array = (JSONArray) jsonObject.get("Items");
						List<CategoryEntity> categorys = new ArrayList<CategoryEntity>();
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							CategoryEntity ent = new CategoryEntity();
							ent.id = Integer.parseInt(item.get("Id")
									.toString());
							ent.title = (String) item.get("Title");
							ent.total = Integer.parseInt(item.get("Total")
									.toString());
							// HasChild is read as text and parsed, so only "true" in any letter
							// case gives true.
							ent.hasChild = Boolean.parseBoolean(item.get(
									"HasChild").toString());
							ent.IconUrl = (String) item.get("IconUrl");
							ent.version = Integer.parseInt(item.get("Version")
									.toString());
							categorys.add(ent);
						}
						// Saved under the same cid that gotoShowCategorys reads with getCategorys.
						app.saveCategorys(cid, array.toJSONString());
						response.Result = categorys;
					} catch (ParseException e) {
						Utility.printStackTrace(e);
						response.Error = new ResponseError();
						response.Error.Code = R.string.error_parsejson_fail;
						response.Error.Message = getString(R.string.error_parsejson_fail);
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(TabCategory.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else if (response.ResponseHTML.trim().length() <= 0) {
				Utility.println("local is the last version");
			} else {
				@SuppressWarnings("unchecked")
				List<CategoryEntity> result = (List<CategoryEntity>) response.Result;
				if (result != null)
					bindData(cid, cname, result);
				else
					Utility.showToast(TabCategory.this,
							R.string.error_parsejson_fail, Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Story rows, each with a title, a duration and a favorite toggle.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private int currentPosition = 0;
		/**
		 * One listener shared by all rows; the story comes from the button tag set in getView, and
		 * the heart image flips to match the new favorite state.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnLove:
					MediaEntity ent = (MediaEntity) v.getTag();
					if (app.isFavorite(ent.id)) {
						app.removeFavorite(ent.id);
						v.setBackgroundResource(R.drawable.btn_love_0);
					} else {
						app.addFavorite(ent);
						v.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabCategory.this, "收藏 " + ent.title
								+ " 成功", Toast.LENGTH_SHORT);
					}
					break;
				}
			}
		};

		private List<MediaEntity> list;
		private LayoutInflater inflater = getLayoutInflater();

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		/**
		 * Replaces the list reference without notifying; callers follow it with
		 * notifyDataSetChanged.
		 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled: a row is inflated and its child views cached in a ViewHolder
			// only when convertView is null. Every value for the item is set again below, because
			// a reused row still shows its previous item.
			MediaEntity item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.labDurable = (TextView) convertView
						.findViewById(R.id.labdurable);
				holder.btnLove = (Button) convertView.findViewById(R.id.btnLove);
				holder.btnLove.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The tag is rewritten on each bind so the shared listener acts on this row's current
			// story, not the one the view was created for.
			holder.btnLove.setTag(item);
			if (app.isFavorite(item.id))
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			else
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);

			holder.labTitle.setText(item.title);
			holder.labDurable.setText(StringUtils
					.secondsToString(item.duration));
			// A story whose file exists under Utility.APP_DIR gets the light duration color and
			// all others get the general color, marking which stories are stored locally.
			String mediaFileName = FileUtils.getFileName(item.url);
			if (FileUtils.isFileExist(Utility.APP_DIR + mediaFileName))
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			else
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
			return convertView;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labDurable;
			Button btnLove;
		}
	}

	/**
	 * Category cells, each with an icon and a title, with the same list handling as MediaAdapter.
	 */
	protected class CategoryAdapter extends BaseAdapter {
		private List<CategoryEntity> list;
		private LayoutInflater inflater = getLayoutInflater();

		public CategoryAdapter(List<CategoryEntity> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(List<CategoryEntity> list) {
			this.list = list;
		}

		public void addItem(CategoryEntity item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<CategoryEntity> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryEntity item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_category, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.imgIcon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);
				// The listener is attached once per new cell; when an image comes from a download
				// rather than from memory, the grid is redrawn so its cells bind again and show
				// it.
				if (holder.imgIcon.getOnImageDownloadedListener() == null)
					holder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {
						@Override
						public void OnImageDownloaded(String url, String path, boolean fromMemory) {
							if (!fromMemory)
								notifyDataSetChanged();
						}
					});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item.IconUrl != null && item.IconUrl.startsWith("http://")) {
				holder.imgIcon.setUrl(item.IconUrl);
				holder.imgIcon.autoDownload();
			} else {
				holder.imgIcon.setImageResource(R.drawable.icon_category1);
			}
			holder.labTitle.setText(item.title);
			return convertView;
		}

		private class ViewHolder {
			TextView labTitle;
			AutoImageView imgIcon;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:// back
			{
		        printStack("back0", comeBackPaths);
		        // An empty path has nowhere to go back to, so the quit confirmation is shown.
		        if(comeBackPaths.isEmpty()){
		            Utility.confirmQuit(this);
		            break;
		        }
		        // The top entry is the level on screen, and popping it leaves its parent on top;
		        // for example, the path [0, 5, 12] pops 12 and reshows category 5.
		        comeBackPaths.pop();
		        // Popping the root empties the path, so the root is pushed back and the path is
		        // never left empty while the root grid is still shown.
		        if(comeBackPaths.isEmpty()){
		            Utility.confirmQuit(this);
		            //防止多次退出时找不到可返回的路径
		            pushStack(0, getString(R.string.tab_category_title));
		            break;
		        }
		        
		        String[] parent = comeBackPaths.get(comeBackPaths.size() -1);
		        int pid = Integer.parseInt(parent[0]);//父ID
		        String pname = parent[1];
		        // The parent is shown as a category grid; bindData's pushStack finds its id
		        // already on the path and adds nothing.
		        gotoShowCategorys(pid, pname);
			}
			break;
		case R.id.btnSearch:
			// An empty keyword shows an input error on the field instead of starting a search.
			if (txtKeyword.getText().length() <= 0) {
				txtKeyword.setError(getString(R.string.alert_miss_input));
				break;
			}
			Intent intent = new Intent(this, TabSearch.class);
			intent.putExtra("Keyword", txtKeyword.getText().toString());
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing TabSearch in this task forward and closes
			// the activities above it, instead of stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.btnBird:
			Intent appUnion = new Intent(this, AppsUnion.class);
			startActivity(appUnion);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key runs the same path logic as the back button and is consumed, so it never
		// finishes the activity directly.
		case KeyEvent.KEYCODE_BACK:
			onClick(btnBack);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
