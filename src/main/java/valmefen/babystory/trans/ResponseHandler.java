package valmefen.babystory.trans;

import java.io.IOException;

/**
 * Callbacks of TransServer; each does nothing unless overridden. Stop() asks a running
 * TransServer.Download to stop before its next chunk.
 */
public abstract class ResponseHandler {
	/**
	 * volatile, so the download's thread sees a Stop() called from another thread.
	 */
	public volatile boolean callStop = false;

	public void Stop() {
		callStop = true;
	}

	public void onReceive(Object source, RequestPacket request, String responseHTML) {
	}

	/**
	 * A download completed; totalSize is the length that the server gave.
	 */
	public void onReceive(Object source, RequestPacket request, Integer totalSize) {
	}

	public void onError(Object source, RequestPacket request, Exception ex) {
	}

	public void onArriveSlice(Object source, int totalSize, int sliceSize, int completed,
			byte[] sliceData, int length) throws IOException {
	}

	public void onStop(Object source, RequestPacket request) {
	}
}
