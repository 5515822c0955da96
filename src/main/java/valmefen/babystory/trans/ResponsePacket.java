package valmefen.babystory.trans;

import valmefen.babystory.entity.ResponseError;

/**
 * What a request brought back: the raw body, the parsed result, or an error.
 */
public class ResponsePacket {
	public String ResponseHTML;
	public Object Result;
	/**
	 * When Error is set, Result is not the expected result and must not be used.
	 */
	public ResponseError Error;
}
