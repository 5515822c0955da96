package valmefen.babystory.entity;

import android.content.Context;

import com.valmefen.android.minjiangushi.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.trans.ServerException;

/**
 * An error answered by the server ({"Code":n,"Message":"..."}) or met on the way to it.
 */
public class ResponseError {
	public int Code;
	public String Message;

	/**
	 * @return the error that the body holds, or null when the body is anything else
	 */
	public static ResponseError parseJson(String json) {
		// A blank body is not an error, so the caller goes on to parse a result.
		if (json == null || json.trim().length() == 0)
			return null;
		try {
			Object obj = new JSONParser().parse(json);
			if (!(obj instanceof JSONObject))
				return null;
			JSONObject jsonObject = (JSONObject) obj;
			// Both keys must be there; an object lacking either is a result, not an error.
			if (!jsonObject.containsKey("Code") || !jsonObject.containsKey("Message"))
				return null;
			ResponseError error = new ResponseError();
			// toString then parseInt takes a Long or a numeric string; anything else returns null.
			error.Code = Integer.parseInt(jsonObject.get("Code").toString());
			error.Message = String.valueOf(jsonObject.get("Message"));
			return error;
		} catch (ParseException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The error for a failed request: the server's (a status other than 200) or the network's.
	 */
	public static ResponseError fromException(Context context, Exception ex) {
		ResponseError error = new ResponseError();
		// Only ServerException itself, not a subclass, is a server error. Code holds the string
		// resource id, which Message is read from.
		error.Code = ex.getClass().equals(ServerException.class) ? R.string.error_ServerErr : R.string.error_NetWorkErr;
		error.Message = context.getString(error.Code);
		return error;
	}
}
