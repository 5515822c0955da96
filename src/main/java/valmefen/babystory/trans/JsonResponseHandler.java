package valmefen.babystory.trans;

import android.content.Context;

import com.valmefen.android.minjiangushi.R;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.ResponseError;

/**
 * Fills its response from a story server answer: the parsed JSON in Result, or in Error the
 * server's error, the network's, or a parse failure (also for JSON that is not of the expected type).
 */
public class JsonResponseHandler extends ResponseHandler {
	public final ResponsePacket response = new ResponsePacket();
	private final Context context;
	private final Class<?> expected;

	public JsonResponseHandler(Context context, Class<?> expected) {
		this.context = context;
		this.expected = expected;
	}

	@Override
	public void onError(Object source, RequestPacket request, Exception ex) {
		response.Error = ResponseError.fromException(context, ex);
	}

	@Override
	public void onReceive(Object source, RequestPacket request, String resultHTML) {
		// An error body takes precedence; the result is parsed only when there is none.
		response.Error = ResponseError.parseJson(resultHTML);
		if (response.Error != null)
			return;
		try {
			response.Result = new JSONParser().parse(resultHTML);
		} catch (ParseException e) {
			// Unparseable text leaves Result null, which fails the type check below.
			response.Result = null;
		}
		// A result of the wrong JSON type, say an array when an object is expected, is reported as
		// a parse failure.
		if (!expected.isInstance(response.Result)) {
			response.Error = new ResponseError();
			response.Error.Code = R.string.error_parsejson_fail;
			response.Error.Message = context.getString(R.string.error_parsejson_fail);
		}
	}
}
