/*
 * Does the same job for a second music search service: it builds a GBK-encoded search URL and
 * reads result rows by column position. Each row's download page link is stored in the entity's
 * url field, and getMP3RequestUrl returns that field unchanged. parseMP3Url takes the first link
 * inside a "dl" div on that page.
 */
package valmefen.babystory.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valmefen.babystory.entity.MediaEntity;

public class SogouParser implements ISearchParser {
	public final String CHARSET = "GBK";

	@Override
	public String getSearchPortal(String keyword) {
		String result;
		try {
			result = "http://mp3.sogou.com/music.so?query=" + URLEncoder.encode(keyword, CHARSET);
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			result = null;
		}
		return result;
	}

	@Override
	public String getMP3RequestUrl(MediaEntity media) {
		// This is the link parseHTML took from the row's sixth column; it is null if no
		// window.open link was found there.
		String result = media.url;
		return result;
	}

	@Override
	public ArrayList<MediaEntity> parseHTML(String html) {
		int beginPosition = html.indexOf("<table id=\"songlist\">", 0);
		if (beginPosition <= 0) return null;
		int endPosition = html.indexOf("</table>", beginPosition) + 8;		// "</table>".length = 8
		// Newlines are removed because the cell pattern's '.' does not cross line breaks, so a
		// multi-line cell would otherwise not match.
		String tbHTML = html.substring(beginPosition, endPosition).replace("\n", "");
		
		ArrayList<MediaEntity> results = new ArrayList<MediaEntity>();
		
		Pattern tbRegExp = Pattern.compile("<td.*?>(.*?)</td>");
		// colIndex counts the cells since the last row start. A "cbbox" cell (note the two spaces
		// before class) resets it to 0, so column 1 is the title, 2 the author, 3 the album, and
		// so on.
		int rowIndex = -1, colIndex = -1;
		Pattern linkRegExp = Pattern.compile("window.open\\('(.*?)'");
		Pattern speedRegExp = Pattern.compile("<span class=\"spdbar(\\d+)\"></span>");
		Matcher math = tbRegExp.matcher(tbHTML);
		while (math.find()) {
			colIndex++;
			if (math.group().startsWith("<td  class=\"cbbox\">")) {
				MediaEntity media = new MediaEntity();
				// The id comes from the new object's hash code, not from the page.
				media.id = media.hashCode();
				results.add(media);
				
				rowIndex++;
				colIndex = 0;
			}
			switch (colIndex)
			{
			case 1:
				results.get(rowIndex).title = StringUtils.innerText(math.group(1)).trim();
				break;
			case 2:
				results.get(rowIndex).author = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
				break;
			case 3:
				results.get(rowIndex).album = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
				break;
			case 6:
				Matcher linkMath = linkRegExp.matcher(math.group(1));
				if (linkMath.find()) 
					results.get(rowIndex).url = "http://mp3.sogou.com" + linkMath.group(1);
				break;
			case 8:
				try {
					// For example, "4M" gives 4 * 1024 * 1024 = 4194304 bytes; unparsable text
					// gives 0.
					results.get(rowIndex).size = (int) (Double.parseDouble(
							StringUtils.innerText(math.group(1)).replace("M", "")) * 1024 * 1024);
				} catch(NumberFormatException ex) {
					results.get(rowIndex).size = 0;
				}
				break;
			case 9:
				results.get(rowIndex).format = StringUtils.innerText(math.group(1).trim());
				break;
			case 10:
				// The speed is the digits in the class name, so "spdbar3" gives 3.
				Matcher speedMath = speedRegExp.matcher(math.group(1));
				if (speedMath.find())
					results.get(rowIndex).speed = Integer.parseInt(StringUtils.innerText(speedMath.group(1)));
				break;
			}
		}
		return results;
	}

	@Override
	public String parseMP3Url(String html) {
		// Returns the href of the first link in a div with class "dl", or null when there is none.
		Pattern linkRegExp = Pattern.compile("<div class=\"dl\"><a href=\"(.*?)\"");
		Matcher linkMath = linkRegExp.matcher(html);
		return linkMath.find() ? linkMath.group(1) : null;
	}
}
