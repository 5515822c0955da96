package valmefen.babystory.entity;

/**
 * One download of DownloadService. status: 0 queued, 1 downloading, 2 done, 3 stopped or failed.
 */
public class Download {
	public String url;
	public String saveAs;
	public String title;
	public int status = 0;
	/**
	 * Byte counts are int, so the largest size they hold is 2,147,483,647 bytes.
	 */
	public int totalBytes;
	public int downloadBytes;
}
