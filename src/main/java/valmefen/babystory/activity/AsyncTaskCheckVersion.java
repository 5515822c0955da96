/*
 * Checks the server for a newer app version and offers to install it. doInBackground reads the
 * request, the activity and the quiet flag from its arguments, in that order, and keeps the last
 * two for onPostExecute. When the server's VersionCode is above the installed one, a dialog shows
 * the version name and the update log. The update button installs from Url, and declining a
 * necessary update exits the app. Non-quiet checks also close the wait dialog and toast errors or
 * the up-to-date message.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import org.json.simple.JSONObject;

import valmefen.babystory.trans.JsonResponseHandler;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.Utility;

/**
 * Asks the server for a newer version: execute(RequestPacket, Activity, Boolean quiet). A quiet
 * check (at start) says nothing unless there is a newer version.
 */
public class AsyncTaskCheckVersion extends AsyncTask<Object, Void, ResponsePacket> {
	private Activity activity;
	private boolean quiet;

	@Override
	protected ResponsePacket doInBackground(Object... args) {
		RequestPacket request = (RequestPacket) args[0];
		activity = (Activity) args[1];
		// Unboxing requires the third argument to be a non-null Boolean.
		quiet = (Boolean) args[2];
		JsonResponseHandler handler = new JsonResponseHandler(activity, JSONObject.class);
		new TransServer(StoryApplication.getInstance().getHttpServerHost()).request(request, handler);
		return handler.response;
	}

	@Override
	protected void onPostExecute(ResponsePacket response) {
		if (!quiet)
			Utility.cancelWaitDialog();
		if (response.Error != null) {
			if (!quiet)
				Utility.showToast(activity, response.Error.Message, Toast.LENGTH_LONG);
			return;
		}
		JSONObject version = (JSONObject) response.Result;
		// VersionCode may arrive as a JSON number or as a string; toString followed by parseInt
		// takes both, so 12 and "12" both give 12.
		int versionCode = Integer.parseInt(version.get("VersionCode").toString());
		// Equal codes count as current: with 12 installed, only 13 or more reaches the dialog.
		if (versionCode <= StoryApplication.getInstance().getVersionCode()) {
			if (!quiet)
				Utility.showToast(activity, R.string.Setting_version_updated, Toast.LENGTH_LONG);
			return;
		}
		final String url = (String) version.get("Url");
		// String.valueOf turns a missing field into "null", which parses as false. Only true or a
		// "true" string, in any case, makes the update necessary.
		final boolean necessary = Boolean.parseBoolean(String.valueOf(version.get("Necessary")));
		String msg = activity.getString(R.string.Setting_version_foundnew) + version.get("VersionName") + "\n"
				+ activity.getString(R.string.Setting_version_updatelog) + "\n" + version.get("UpdateLog");
		new AlertDialog.Builder(activity).setTitle(R.string.alert_title).setMessage(msg)
				.setPositiveButton(R.string.btn_updatenow, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Utility.installUpdate(activity, url, necessary);
					}
				}).setNegativeButton(R.string.Setting_version_waitnext, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining a necessary update closes the client rather than letting it go
						// on.
						if (necessary)
							Utility.exitClient(activity);
					}
				}).show();
	}
}
