/*
 * Builds GBK-encoded request URLs for a music search service, scrapes song rows out of its result
 * page into MediaEntity objects, and extracts a playable link from its XML lookup reply. parseHTML
 * fills each entity's title and author, which getMP3RequestUrl puts into a lookup URL. parseMP3Url
 * then reads the encode and decode element pairs from that lookup's reply. No state is shared
 * between calls apart from the CHARSET constant.
 */
package valmefen.babystory.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import valmefen.babystory.entity.MediaEntity;

public class BaiduParser implements ISearchParser {
	/**
	 * GBK is used both to percent-encode the query parts and to turn the XML reply text back into
	 * bytes for the parser.
	 */
	public static final String CHARSET = "GBK";

	@Override
	public String getSearchPortal(String keyword) {
		String result;
		try {
			// The keyword is percent-encoded in GBK, so each non-ASCII character becomes a pair of
			// %XX escapes; the method returns null if the charset is unsupported.
			result = "http://mp3.baidu.com/m?f=ms&tn=baidump3&ct=134217728&lf=&rn=&word="
				+ URLEncoder.encode(keyword, CHARSET)
				+ "&lm=-1";
		} catch (UnsupportedEncodingException ex) {
			Utility.printStackTrace(ex);
			result = null;
		}
		return result;
	}

	@Override
	public String getMP3RequestUrl(MediaEntity media) {
		String result;
		try {
			// Title and author are encoded separately so the "$$" and "$$$$" separators stay
			// literal, because URLEncoder would turn a '$' into %24.
			result = "http://box.zhangmen.baidu.com/x?op=12&count=1&title="
					+ URLEncoder.encode(media.title, CHARSET)
					+ "$$"
					+ URLEncoder.encode(media.author, CHARSET)
					+ "$$$$";
			System.out.println(result);
		} catch (UnsupportedEncodingException ex) {
			Utility.printStackTrace(ex);
			result = null;
		}
		return result;
	}

	@Override
	public ArrayList<MediaEntity> parseHTML(String html) {
		// Returns null when the result table's opening tag is missing or sits at index 0; only the
		// text from that tag through its closing tag is scanned.
		int beginPosition = html.indexOf("<table class=\"table-song-list\"", 0);
		if (beginPosition <= 0) return null;
		int endPosition = html.indexOf("</table>", beginPosition) + 8;		// "</table>".length = 8
		String tbHTML = html.substring(beginPosition, endPosition);

		ArrayList<MediaEntity> results = new ArrayList<MediaEntity>();
		
		// Group 1 is the cell content; since '.' does not cross line breaks, a cell matches only
		// if its content has at most one run of line-break characters.
		Pattern tbRegExp = Pattern.compile("<td [^>]*?>(.*?[\\r\\n]*.*?)</td>");
		Pattern linkRegExp = Pattern.compile("<a href=\"(.*?)\"");
		Pattern speedRegExp = Pattern.compile("<div class=\"bar-link-speed speed_5\">(.*?)</div>");
		Matcher math = tbRegExp.matcher(tbHTML);
		// Starts at -1 so that the first "first" cell moves it to 0, and each later cell writes
		// into the most recently added entity.
		int rowIndex = -1;
		while (math.find()) {
			// A cell's kind is taken from its class prefix. A "first" cell starts a new entity
			// whose id is parsed from the cell text; non-numeric text throws NumberFormatException
			// out of the method.
			if (math.group().startsWith("<td class=\"first\">")) {
				MediaEntity media = new MediaEntity();
				results.add(media);
				rowIndex++;
				results.get(rowIndex).id = Integer.parseInt(StringUtils.innerText(math.group(1)));
			}
			else if (math.group().startsWith("<td class=\"second\">")) {
				results.get(rowIndex).title = StringUtils.innerText(math.group(1)).trim();
			}
			else if (math.group().startsWith("<td class=\"third\">"))
				results.get(rowIndex).author = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
			else if (math.group().startsWith("<td class=\"fourth\">"))
				results.get(rowIndex).album = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
			else if (math.group().startsWith("<td class=\"down\">"))
				continue;
			else if (math.group().startsWith("<td class=\"seventh\">")) {
				// For example, "3.5M" gives 3.5 * 1024 * 1024 = 3670016 bytes; text that does not
				// parse as a number gives 0.
				try {
					// from Mb to byte(s)
					results.get(rowIndex).size = (int) (Double.parseDouble(
							StringUtils.innerText(math.group(1)).replace("M", "")) * 1024 * 1024);
				} catch(NumberFormatException ex) {
					results.get(rowIndex).size = 0;
				}
			}
			else if (math.group().startsWith("<td class=\"eighth\">"))
				results.get(rowIndex).format = StringUtils.innerText(math.group(1).trim());
			else if (math.group().startsWith("<td class=\"ninth\">")) {
				// Speed is read only from a div whose class is speed_5; for any other speed class
				// the field keeps its default.
				Matcher speedMath = speedRegExp.matcher(math.group(1));
				if (speedMath.find())
					results.get(rowIndex).speed = Integer.parseInt(StringUtils.innerText(speedMath.group(1)));
			}
		}
		// An entity whose row lacks some cells keeps the default values for the missing fields.
		return results;
	}

	@Override
	public String parseMP3Url(String html) 
	{
		String url = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the downloaded document
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
		try
		{
			// The reply text is turned back into GBK bytes so that the parser reads the same
			// characters.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(html.getBytes(CHARSET));
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			// Encode and decode elements are paired by position, so decodes needs at least as many
			// entries as encodes.
			NodeList encodes = doc.getElementsByTagName("encode");
			NodeList decodes = doc.getElementsByTagName("decode");

			if (encodes.getLength() <= 0 || decodes.getLength() <= 0) 
				return null;

			Random random = new Random();
			// A random entry is tried first, then the ones after it in turn, so every entry is
			// tried once.
			int first = random.nextInt(encodes.getLength());
			for (int trys=0; trys < encodes.getLength(); trys++)
			{
				int random_index = (first + trys) % encodes.getLength();
				System.out.println("random:" + random_index + ", len:" + (encodes.getLength() -1));  
				String encode = encodes.item(random_index).getChildNodes().item(0).getNodeValue();
				String decode = decodes.item(random_index).getChildNodes().item(0).getNodeValue();  
				// The encode text is kept up to and including its last '/', and the decode text is
				// appended as the file name, so "a/b/c" with "d.mp3" gives "a/b/d.mp3". With no
				// '/', only the decode text is used.
				int enLen = encode.lastIndexOf("/"); 
				url = encode.substring(0, enLen + 1) + decode;
				// Everything is escaped in GBK, then '/', ':', '?', '=', '-' and '_' are restored,
				// so only the other characters stay escaped; a space, for example, becomes '+'.
				url = URLEncoder.encode(url, CHARSET).replace("%2F", "/").replace("%3A", ":").replace("%3F", "?")
						.replace("%3D", "=").replace("%2D", "-").replace("%5F", "_");
				System.out.println("encodeUrl:" + url);
				
				// Skip .rm, .flash and .ram
				if (decode.endsWith(".rm") || decode.endsWith(".flash") || decode.endsWith(".ram"))
					continue;
				// When every entry is skipped, the loop ends and the URL built for the last entry
				// tried is returned at the end.
				return url;
			}
		}
		catch (ParserConfigurationException e)
		{
			// Parse failures are printed, and the method returns url, which is null if the failure
			// came before any entry was built.
			Utility.printStackTrace(e);
		}
		catch (SAXException e)
		{
			Utility.printStackTrace(e);
		}
		catch (IOException e)
		{
			Utility.printStackTrace(e);
		}
		return url;
	}
}
