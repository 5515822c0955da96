/*
 * Checks that ResponseError.parseJson returns an error only for a JSON object holding both Code
 * and Message, and null for an array, for any other object, for blank text and for text that is
 * not JSON.
 */
package valmefen.babystory.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseErrorTest {
	@Test
	public void onlyAnObjectWithCodeAndMessageIsAnError() {
		ResponseError error = ResponseError.parseJson("{\"Code\":3,\"Message\":\"No such category\"}");
		assertEquals(3, error.Code);
		assertEquals("No such category", error.Message);
		assertNull(ResponseError.parseJson("[{\"Code\":3,\"Message\":\"x\"}]"));
		assertNull(ResponseError.parseJson("{\"Version\":3,\"Items\":[]}"));
		assertNull(ResponseError.parseJson("  "));
		assertNull(ResponseError.parseJson("not json"));
	}
}
