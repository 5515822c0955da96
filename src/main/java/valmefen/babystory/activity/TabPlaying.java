/*
 * Shows the story playlist with play, pause, previous, next and seek controls, and drives the
 * player engine kept by the application singleton. On create, if the engine has no playlist, it
 * takes the stored list for the playing category (or the favorites for -2). If that list is empty
 * it fetches a hot list from the server in an AsyncTask instead. The list is wrapped in a
 * Playlist, kept in mPlaylist and opened on the engine, either at once or in onResume once the
 * engine exists. A listener registered in onResume and cleared in onPause receives track events
 * and updates the seek bar, time labels, play button and highlighted row. Track start and stream
 * errors also send a report request for http URLs.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.minjiangushi.R;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.player.PlayerEngine;
import valmefen.babystory.player.PlayerEngineListener;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;

public class TabPlaying extends Activity implements View.OnClickListener {
	private StoryApplication app;
	private Button btnBack,btnPrev,btnNext, btnPlayAndPause, btnSleep;
	private TextView labTitle,labPlayedTime, labDurable;
	private SeekBar skbProgress;
	private ProgressBar proWaitBuffer;
	private ListView list;
	/**
	 * Category id read from the application; -2 selects the favorites list, and -1 is the id a
	 * server-fetched hot list is saved under.
	 */
	private int playingCategory = 0;
	
	/**
	 * Last hot-list fetch; requestHotMedias cancels it while it is still RUNNING before starting a
	 * new one.
	 */
	AsyncTaskRequest asyncTaskRequest = null;
	/**
	 * True while the user drags the seek bar, so onTrackProgress stops moving the thumb under the
	 * finger.
	 */
	private boolean trackingTouch = false;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar){
			trackingTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			// Starts from where the thumb was dropped; the branch below only narrows it when
			// streaming through the proxy.
			int selProgress = seekBar.getProgress();
			if(getPlayerEngine().useProxy() 
					&& !getPlayerEngine().isPlayingLocal() 
					&& seekBar.getProgress() >= seekBar.getSecondaryProgress()){
				//使用代理时，查找的位置不能越过已经下载的位置
				selProgress = Math.max(seekBar.getSecondaryProgress() - 1, 0);
			}
			// Progress is in the same units the engine reports to onTrackProgress, because the
			// bar's max comes from that total or from the track duration.
			getPlayerEngine().seekTo(selProgress);
			// Cleared only after seeking, so the next progress event moves the bar from the new
			// position.
			trackingTouch = false;
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tabplaying);
		initView();
		app = StoryApplication.getInstance();
		// When the engine already holds a playlist nothing is loaded here; onResume builds the
		// list rows from the engine's own tracks.
		if(getPlayerEngine() == null || getPlayerEngine().getPlaylist() == null){
			//如果播放器未初始化，启动时加载播放列表
			playingCategory = app.getPlayingCategory();
			// -2 表示收藏列表
			List<MediaEntity> medias  =  (playingCategory == -2)
										? app.getFavorites() : app.getMedias(playingCategory);
			// A missing or empty stored list triggers a server fetch, whose result later replaces
			// the title and category.
			if(medias == null || medias.size() <= 0){
				requestHotMedias();
			}else{
				loadPlaylist(medias,false);
			}
			labTitle.setText(app.getPlayingCategoryName());
		}
		
	}

	
	/**
	 * Looks up the views and wires the click handlers. Previous, next and play stay disabled until
	 * loadPlaylist or onResume finds a playlist, so their click handlers never run without one.
	 * The buffering spinner stays hidden until onTrackChanged.
	 */
	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		ImageView btnBird = (ImageView)this.findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		list = (ListView)this.findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId){
				// Row positions are used directly as playlist indexes, so list rows must stay in
				// playlist order.
				getPlayerEngine().skipTo(position);
			}
		});
		labPlayedTime = (TextView) this.findViewById(R.id.labPlayedTime);
		labDurable = (TextView) this.findViewById(R.id.labDurable);
		skbProgress = (SeekBar) this.findViewById(R.id.SeekBar01);
		skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		btnSleep = (Button) this.findViewById(R.id.btnSleep);
		btnSleep.setOnClickListener(this);
		
		btnPlayAndPause = (Button) this.findViewById(R.id.btnPlayAndPause);
		btnPlayAndPause.setOnClickListener(this);
		btnPlayAndPause.setEnabled(false);
		
		btnNext = (Button) this.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnNext.setEnabled(false);
		
		btnPrev = (Button) this.findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		btnPrev.setEnabled(false);
		
		proWaitBuffer = (ProgressBar) this.findViewById(R.id.proWaitBuffer);
		proWaitBuffer.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With no engine yet, the list and buttons are left as they are, and only the listener and
		// title are set.
		if(getPlayerEngine() != null){
			// a playlist loaded before the player service was up is opened now
			if(getPlayerEngine().getPlaylist() == null && mPlaylist != null)
				getPlayerEngine().openPlaylist(mPlaylist);
			//如果listAdapter尚未初始化,且播放列表有数据,则绑定之
			if(getPlayerEngine().getPlaylist() == null){
				// An empty adapter is bound so the list is not left without one.
				bindData(new ArrayList<MediaEntity>());
			}else if(list.getAdapter() == null){
				List<MediaEntity> medias = getPlayerEngine().getPlaylist().getAllTracks();
				bindData(medias);
			}else{
				MediaAdapter adapter = (MediaAdapter)list.getAdapter();
				// Compares references, not contents: the rows are reloaded only when the engine's
				// track list is a different object from the adapter's.
				if(adapter.getAllItem() != getPlayerEngine().getPlaylist().getAllTracks()){
					adapter.reload(getPlayerEngine().getPlaylist().getAllTracks());
				}
				adapter.setCurrentPosition(getPlayerEngine().getPlaylist().getSelectedIndex());
				adapter.notifyDataSetChanged();
				refreshListView(getPlayerEngine().getPlaylist().getSelectedIndex());
			}
			
			// Controls are enabled only for a non-empty playlist, whatever path above was taken.
			if(getPlayerEngine().getPlaylist() != null
					&& getPlayerEngine().getPlaylist().size() > 0){
				btnPrev.setEnabled(true);
				btnNext.setEnabled(true);
				btnPlayAndPause.setEnabled(true);
			}
			
			// The listener was detached while paused and missed progress events, so the duration
			// label and seek range are restored from the current track.
			if(getPlayerEngine().isPlaying()){
				MediaEntity media = getPlayerEngine().getPlaylist().getSelectedTrack();
				if(media != null){
					labDurable.setText(StringUtils.secondsToString(media.duration));
					skbProgress.setMax(media.duration);
				}
			}
		}
		

		// Registered on every resume and cleared in onPause, so engine callbacks only touch these
		// views while the activity is in front.
		StoryApplication.getInstance().setPlayerEngineListener(mPlayerEngineListener); 
		labTitle.setText(app.getPlayingCategoryName());
		MobclickAgent.onResume(this);
	}
	
	/*
	 * 绑定列表数据
	 */
	private void bindData(List<MediaEntity> medias){
		// Builds a fresh adapter and selects the engine's current index, or 0 when there is no
		// playlist yet.
		MediaAdapter adapter = new MediaAdapter(medias);
		int position = (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null) ? getPlayerEngine().getPlaylist().getSelectedIndex() : 0;
		adapter.setCurrentPosition(position);
		list.setAdapter(adapter);
		//第一次绑定数据时，需要重置listView显示的位置
		if(position >= 0 && position < adapter.getCount() 
				&& (position > list.getLastVisiblePosition() || position < list.getFirstVisiblePosition())){
			// currentPosition was just set to position, so this scrolls to the selected row.
			list.setSelection(adapter.currentPosition);
		}
	}
	
	/*
	 * 加载播放列表，按需开始播放
	 */
	private void loadPlaylist(List<MediaEntity> medias, boolean playnow){
		Log.i("APP", "PlayerActivity.loadPlaylist");
		// Builds the Playlist, restores the last played index and opens the list on the engine
		// when it is up.
		Playlist playlist = new Playlist(medias);
		//恢复最后播放
		int lastPlaying = app.getLastPlaying();
		Utility.println("LastPlaying:" + lastPlaying);
		// Only an index below the size is restored. Example: lastPlaying 5 on a 3-track list
		// leaves the playlist's default selection.
		if(lastPlaying < playlist.size()){
			playlist.select(lastPlaying);
			// In the onCreate path no adapter is bound yet, so this call changes nothing; onResume
			// binds the rows later.
			refreshListView(lastPlaying);
		}

		
		mPlaylist = playlist;
		// The engine is only reopened (and possibly auto-played) when this playlist differs from
		// its current one. Since a new Playlist was just built, this holds on every call once the
		// player service is up; before that, onResume opens it.
		if(getPlayerEngine() != null && mPlaylist != getPlayerEngine().getPlaylist()){
			getPlayerEngine().openPlaylist(mPlaylist);
			if(playnow || Utility.getAutoPlay(this))
				getPlayerEngine().play();
		}
		
		// Enabled even when the engine is not up yet, because onResume will open mPlaylist on it.
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		btnPlayAndPause.setEnabled(true);
	}
	
	/*
	 * 开始后台从服务器异步加载播放列表内容
	 */
	private void requestHotMedias(){
		if(asyncTaskRequest != null ){
			if(asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
				asyncTaskRequest.cancel(true);
		}
		asyncTaskRequest = new AsyncTaskRequest();
		// The blocking wait dialog appears only when no list is shown yet; a refresh over existing
		// rows runs without it.
		if(list.getAdapter() == null ){
			Utility.showWaitDialog(this,R.string.alert_wait,asyncTaskRequest);
		}
		RequestPacket request = new RequestPacket();
		request.action = "GetHotStorys";
		// Two integer arguments, 0 and 20, are sent in this order after the action name.
		request.addArgument(0);
		request.addArgument(20);
		asyncTaskRequest.execute(request);
	}
	
	@Override
	public void onClick(View v) {
		// Previous, next and play-pause call the engine directly; they are enabled only after a
		// playlist was loaded, which here also means the engine was present.
		switch(v.getId()){
			case R.id.btnBack:
				Utility.confirmQuit(this);
				break;
			case R.id.btnBird:
				Intent intent=new Intent(this,AppsUnion.class); 
		        startActivity(intent);
				break;
			case R.id.btnSleep:
				SleepDialog dlg = new SleepDialog(this);
				dlg.show();
				break;
			case R.id.btnPrev:
				getPlayerEngine().prev();
				break;
			case R.id.btnPlayAndPause:
				if(getPlayerEngine().isPlaying()){
					getPlayerEngine().pause();
				}else{
					getPlayerEngine().play();
				}
				break;
			case R.id.btnNext:
				getPlayerEngine().next();
				break;						
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode)
		{
			// The hardware back key takes the same quit-confirmation path as the back button and
			// is always reported as handled.
			case KeyEvent.KEYCODE_BACK : 
				onClick(btnBack);
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}	
		return handled;
	}


	@Override
	public void onPause() {
		super.onPause();
		Log.i("APP", "PlayerActivity.onPause");
		// Detaches the listener so track events no longer reach this activity's views.
		StoryApplication.getInstance().setPlayerEngineListener(null); 
		MobclickAgent.onPause(this);
	}
	
	/*
	 * 列表控件适配器
	 */
	protected class MediaAdapter extends BaseAdapter {
		private LayoutInflater inflater;  
		private List<MediaEntity> list;
		
		BitmapDrawable iconUnlove = null;
		BitmapDrawable iconLove = null;
		
		/**
		 * Index of the highlighted row; callers must call notifyDataSetChanged after changing it
		 * for rows to redraw.
		 */
		private int currentPosition = 0;
		public int getCurrentPosition(){return currentPosition;}
		public void setCurrentPosition(int value){currentPosition = value;}
		
		public MediaAdapter(List<MediaEntity> list){
			this.list = list;
			inflater = getLayoutInflater(); 
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		@Override
		public Object getItem(int position) {	
			// Returns null for a position at or past the end instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Swaps the backing list by reference; onResume calls notifyDataSetChanged afterwards.
		 */
		public void reload(List<MediaEntity> list){
			this.list = list;
		}
		
		/**
		 * addItem, removeItem and clear change the list object itself, which in onResume is the
		 * one returned by the playlist's getAllTracks.
		 */
		public void addItem(MediaEntity item){
			list.add(item);
		}
		
		public void removeItem(int position){
			list.remove(position);
		}
		
		public List<MediaEntity> getAllItem(){
			return list;
		}
		
		public void clear(){
			list.clear();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final MediaEntity item = list.get(position);
			ViewHolder holder;
			// New views get a ViewHolder and the shared heart-button listener once; recycled views
			// reuse both through the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.pnlLayout = (LinearLayout)convertView.findViewById(R.id.pnlLayout); 
				holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle); 
				holder.imgMusic = (ImageView)convertView.findViewById(R.id.imgMusic); 
				holder.labDurable = (TextView)convertView.findViewById(R.id.labdurable); 
				holder.btnLove = (Button)convertView.findViewById(R.id.btnLove);
				holder.btnLove.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Favorite state is read again on every bind, so a recycled row never keeps another
			// track's heart.
			if(app.isFavorite(item.id)){
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			}else{
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			// The heart button's tag is reset on every bind so the shared listener acts on the
			// track now shown in this row.
			holder.btnLove.setTag(item);
			holder.labTitle.setText(item.title);
			holder.labDurable.setText(StringUtils.secondsToString(item.duration));
			if(currentPosition == position){
				holder.imgMusic.setVisibility(View.VISIBLE);
				holder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_light));
			}else{
				holder.imgMusic.setVisibility(View.GONE);
				holder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_general));
			}
			
			// The duration is drawn light when a file named after the URL's last path part exists
			// under APP_DIR, or when the row is the current one.
			if(FileUtils.isFileExist(Utility.APP_DIR + FileUtils.getFileName(item.url)) 
					|| currentPosition == position){
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light));
			}else{
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general));
			}
			return convertView;
		}
		
		private class ViewHolder {  
			LinearLayout pnlLayout; 
            ImageView imgMusic;  
            TextView labTitle;  
            TextView labDurable; 
            Button btnLove;
        }  

		
		/**
		 * Toggles the favorite in the application and switches the button background directly,
		 * without redrawing the list; adding also shows a toast with the title.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch( v.getId() ){
					case R.id.btnLove:
						MediaEntity media=(MediaEntity)v.getTag();
						if(app.isFavorite(media.id)){
							app.removeFavorite( media.id);
							v.setBackgroundResource(R.drawable.btn_love_0);
	    				} else {
	    					app.addFavorite(media);
	    					v.setBackgroundResource(R.drawable.btn_love_1);
	    					Utility.showToast(TabPlaying.this, String.format("收藏 %s 成功",media.title), Toast.LENGTH_SHORT);
	    				}
						break;
				}
			}

		};
	}
	
	/*
	 * 刷新显示列表
	 */
	private void refreshListView(int selectedIndex){
		// Does nothing when no adapter is bound yet.
		MediaAdapter adapter = (MediaAdapter)list.getAdapter();
		if(adapter != null){
			adapter.setCurrentPosition(selectedIndex);
			adapter.notifyDataSetChanged();
			//选中项不在可见范围内时，滚动到该项
			if(selectedIndex >= 0 && selectedIndex < adapter.getCount() 
					&& (selectedIndex > list.getLastVisiblePosition() || selectedIndex < list.getFirstVisiblePosition())){
				list.setSelection(selectedIndex);
			}
		}
	}
	
	private void reportResult(MediaEntity item, boolean isSuccessed){
		if(item != null && item.url != null && item.url.startsWith("http://")){
			RequestPacket request = new RequestPacket();
			request.action = "Report";
			request.addArgument(item.url);
			request.addArgument(isSuccessed? "1" : "0");
			AsyncTaskReport task = new AsyncTaskReport();
			task.execute(request);
		}
	}
	
	/**
	 * The play button's tag marks which image it shows: true means the play image, null means the
	 * pause image. onTrackProgress checks this tag to switch to pause only once.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener()
	{  
		public void onTrackChanged(MediaEntity mTrack)
		{  
			labPlayedTime.setText(StringUtils.secondsToString(0));
			labDurable.setText(StringUtils.secondsToString(mTrack.duration));
			skbProgress.setMax(mTrack.duration);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);
			
			// Shows the spinner and disables play until onTrackStart, onTrackStop or
			// onTrackStreamError turns it back on.
			proWaitBuffer.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(false);
			if(getPlayerEngine() != null){
				if(getPlayerEngine().isPlaying()){
					btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
					btnPlayAndPause.setTag(null);
				}else{
					btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
					btnPlayAndPause.setTag(true);
				}
			}
			int selectedIndex = getPlayerEngine().getPlaylist().getSelectedIndex();
			refreshListView(selectedIndex);
			MobclickAgent.onEvent(TabPlaying.this, "Play", "Play");
		}  
		
		public  void onTrackProgress(int progress, int total){
			if(btnPlayAndPause.getTag() != null){
				btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
				btnPlayAndPause.setTag(null);
			}
			
			//起播后重置进度条的最大时间值
			if(progress <= 2){
				labDurable.setText(StringUtils.secondsToString(total));
				skbProgress.setMax(total);
			}
			
			labPlayedTime.setText(StringUtils.secondsToString(progress));
			// While the user drags, only the elapsed-time label updates.
			if(!trackingTouch){
				skbProgress.setProgress(progress);
			}
		}
		

		@Override
		public void onTrackBuffering(int percent) {
			// Float division keeps partial percents. Example: 50% of a max of 300 gives 150, where
			// integer percent/100 would give 0.
			int secondaryProgressValue = (int)((float)(percent)/100 * skbProgress.getMax());
			skbProgress.setSecondaryProgress(secondaryProgressValue);
		}

		// Resets the bar and labels to zero, hides the spinner and re-enables play.
		public void onTrackStop(){
			labPlayedTime.setText(StringUtils.secondsToString(0));
			labDurable.setText(StringUtils.secondsToString(0));
			skbProgress.setMax(0);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);
			
			proWaitBuffer.setVisibility(View.GONE);
			btnPlayAndPause.setEnabled(true);
		};
		
		public boolean onTrackStart(){
			
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
			btnPlayAndPause.setTag(null);
			proWaitBuffer.setVisibility(View.GONE);
			btnPlayAndPause.setEnabled(true);
			
			if(getPlayerEngine().getPlaylist() != null){
				int selectedIndex = getPlayerEngine().getPlaylist().getSelectedIndex();
				// Saved so that loadPlaylist can restore this index the next time the list is
				// loaded.
				app.setLastPlaying(selectedIndex);
				reportResult(getPlayerEngine().getPlaylist().getSelectedTrack(),true);
			}
			return true;
		}
		
		public void onTrackPause(){
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
			btnPlayAndPause.setTag(true);
		}

		@Override
		public void onTrackStreamError(int code) {
			proWaitBuffer.setVisibility(View.GONE);
			btnPlayAndPause.setEnabled(true);
			
			btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
			btnPlayAndPause.setTag(true);
			// The error code is used as a string resource id for the message.
			Toast.makeText(TabPlaying.this,TabPlaying.this.getString(code),Toast.LENGTH_LONG).show();
			MobclickAgent.onEvent(TabPlaying.this, "Play", "Error");
			
			if(getPlayerEngine().getPlaylist() != null){
				reportResult(getPlayerEngine().getPlaylist().getSelectedTrack(),false);
			}
		}

		
	};
	
	/*
	 * 取得播放器服务
	 */
	private PlayerEngine getPlayerEngine(){
		return StoryApplication.getInstance().getPlayerEngineInterface();
	}
	
	/**
	 * Last playlist built by loadPlaylist; onResume opens it on the engine if the engine still has
	 * none.
	 */
	private Playlist mPlaylist;
	
	/**
	 * Sends a report request and ignores the outcome: both handler methods are empty and nothing
	 * is done after it finishes.
	 */
	class AsyncTaskReport extends AsyncTask<RequestPacket, Void, Void> {
		@Override
		protected Void doInBackground(RequestPacket...request) {
			RequestPacket body = request[0];
			TransServer server = new TransServer(StoryApplication
					.getInstance().getHttpServerHost());
			server.request(body,new ResponseHandler() {

				@Override
				public void onError(Object serverObj,RequestPacket request, Exception ex) {
				}

				@Override
				public void onReceive(Object serverObj,RequestPacket request,
						String responseHtml) {
				}
			});
			return null;
		}

		protected void onPostExecute(Void result) {

		}

		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}
	
	class AsyncTaskRequest extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... request) {

			RequestPacket body = request[0];
			// Filled in by the handler callbacks and returned right after request returns, so it
			// carries a result only if a callback ran by then.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication
					.getInstance().getHttpServerHost());
			server.request(body,new ResponseHandler() {

				@Override
				public void onError(Object serverObj,RequestPacket request, Exception ex) {
					response.Error = new ResponseError();
					// Only an exact ServerException maps to the server error; every other
					// exception, including subclasses, maps to the network error. Codes are string
					// resource ids, and their messages are resolved here.
					if(ex.getClass().equals(ServerException.class)){
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = TabPlaying.this.getString(R.string.error_ServerErr);
					}else{
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = TabPlaying.this.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object serverObj,RequestPacket request,
						String responseHtml) {

					// A null result means the body is not an error payload; the body is then kept
					// and stored as category -1.
					response.Error = ResponseError.parseJson(responseHtml);
					if(response.Error == null){
						response.ResponseHTML = responseHtml;
						// -1 表示热门列表
						app.saveMedias(-1,responseHtml);
					}
				}
			});
			return response;
		}

		protected void onPostExecute(ResponsePacket response) {

			Utility.cancelWaitDialog();
			// Runs on the UI thread, so it closes the wait dialog, then either shows the error or
			// builds the track list.
			if (response.Error != null) {
				Utility.showToast(TabPlaying.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					// Expects a JSON array of objects with the keys Id, Title, Format, Size,
					// Duration and Url. Numeric fields are parsed from toString, so both JSON
					// numbers and numeric strings work.
					Object recordJson = new JSONParser().parse(response.ResponseHTML);
					JSONArray jsonArray = (JSONArray) recordJson;
					List<MediaEntity> storys = new ArrayList<MediaEntity>();
					for(int i = 0; i < jsonArray.size(); i++){
						JSONObject obj = (JSONObject)jsonArray.get(i);
						MediaEntity story = new MediaEntity();
						story.id =Integer.parseInt(obj.get("Id").toString());
						story.title = (String)obj.get("Title");
						story.format = (String)obj.get("Format");
						story.size= Integer.parseInt(obj.get("Size").toString());
						story.duration = Integer.parseInt(obj.get("Duration").toString());
						story.url = (String)obj.get("Url");
						storys.add(story);
					}
					
					// Records the hot list as the playing category, keeps the current title and
					// sets the last played index to 0, so loadPlaylist selects the first track.
					app.setPlayingCategory(-1);
					app.setPlayingCategoryName(labTitle.getText().toString());
					app.setLastPlaying(0);
					// Rows are bound before loadPlaylist so that its refreshListView finds an
					// adapter; loadPlaylist is then called with playnow true to start playback at
					// once.
					bindData(storys);
					if(storys.size() <= 0){
						Utility.showToast(TabPlaying.this, "没有可播放的内容", Toast.LENGTH_LONG);
					}else{
						loadPlaylist(storys, true);
					}
					
				} catch (ParseException e) {
					Utility.printStackTrace(e);
					Utility.showToast(TabPlaying.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
				}
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}
	

}
