package valmefen.babystory.activity;

/**
 * Told when an AutoImageView shows its image: from memory, or from a file that it downloaded.
 */
public interface OnImageDownloadedListener {
	/**
	 * path is the cache file name in both cases; fromMemory is true when no download task ran.
	 */
	void OnImageDownloaded(String url, String path, boolean fromMemory);
}
