package valmefen.babystory.util;

import java.util.ArrayList;

import valmefen.babystory.entity.MediaEntity;

/**
 * A music search site: its result page, and the page that gives a result's playable URL.
 */
public interface ISearchParser {
	String getSearchPortal(String keyword);

	String getMP3RequestUrl(MediaEntity media);

	ArrayList<MediaEntity> parseHTML(String html);

	/**
	 * Takes the page fetched from getMP3RequestUrl and returns the playable URL.
	 */
	String parseMP3Url(String html);
}
