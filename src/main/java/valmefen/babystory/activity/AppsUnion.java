/*
 * Shows a list of recommended apps fetched from the story server. onCreate wires the back button
 * and the list, shows a wait dialog and runs a GetApps request on an AsyncTask. The task's
 * onPostExecute closes the dialog, then either toasts the server's error or fills the list through
 * AppAdapter with the JSON objects of the result array. Each row shows an icon, a title and an
 * intro, and a tap opens the row's Url with a view intent.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import valmefen.babystory.trans.JsonResponseHandler;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.Utility;

/**
 * The apps that the story server recommends (GetApps); tapping one opens its page.
 */
public class AppsUnion extends Activity implements View.OnClickListener {
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_union);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		list = (ListView) findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are the JSON objects handed to AppAdapter, so this cast holds; the Url
				// field goes to Uri.parse as it stands.
				JSONObject app = (JSONObject) parent.getAdapter().getItem(position);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) app.get("Url"))));
			}
		});
		AsyncTaskRequestApps task = new AsyncTaskRequestApps();
		// The dialog is shown before execute, so it is already up when onPostExecute cancels it;
		// it is also given the task.
		Utility.showWaitDialog(this, R.string.alert_wait, task);
		RequestPacket request = new RequestPacket();
		request.action = "GetApps";
		task.execute(request);
	}

	public void onClick(View v) {
		finish();
	}

	class AsyncTaskRequestApps extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			JsonResponseHandler handler = new JsonResponseHandler(AppsUnion.this, Object.class);
			new TransServer(StoryApplication.getInstance().getHttpServerHost()).request(args[0], handler);
			// The handler's response field is what onPostExecute receives on the UI thread.
			return handler.response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			Utility.cancelWaitDialog();
			// An error wins over any result; a result that is not a JSON array leaves the list
			// empty with no message.
			if (response.Error != null) {
				Utility.showToast(AppsUnion.this, response.Error.Message, Toast.LENGTH_LONG);
			} else if (response.Result instanceof JSONArray) {
				@SuppressWarnings("unchecked")
				List<JSONObject> apps = (JSONArray) response.Result;
				list.setAdapter(new AppAdapter(apps));
			}
		}
	}

	class AppAdapter extends ArrayAdapter<JSONObject> {
		AppAdapter(List<JSONObject> apps) {
			super(AppsUnion.this, R.layout.item_app, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a null convertView inflates a new item_app row.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.item_app, null);
			JSONObject app = getItem(position);
			AutoImageView icon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
			// The default icon is set first so a reused row does not keep the previous app's
			// picture. autoDownload then shows this app's picture only if the view still points at
			// its URL.
			icon.setImageResource(R.drawable.icon_app1);
			icon.setUrl((String) app.get("IconUrl"));
			icon.autoDownload();
			((TextView) convertView.findViewById(R.id.labTitle)).setText((String) app.get("Title"));
			((TextView) convertView.findViewById(R.id.labIntro)).setText((String) app.get("Intro"));
			return convertView;
		}
	}
}
