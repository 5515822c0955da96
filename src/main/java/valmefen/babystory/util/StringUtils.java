/*
 * Static helpers for joining arrays, MD5 hex digests, turning seconds and byte counts into display
 * text, replacing {n} placeholders, and stripping HTML tags. The search parsers rely on innerText
 * to turn table cell markup into plain values.
 */
package valmefen.babystory.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtils {

	public static String join(String separator, String[] strings) 
	{
		// Returns null for a null array and "" for an empty one; otherwise the separator goes only
		// between elements, so "," with {"a","b","c"} gives "a,b,c".
		if (strings == null) return null;
		else if (strings.length == 0) return "";
		
		StringBuilder result = new StringBuilder(strings[0]);
		int length = strings.length;
		for (int i = 1; i < length; i++) {
			result.append(separator);
			result.append(strings[i]);
		}
		return result.toString();
	}
	
	public static String join(String separator, Integer[] integers)
	{
		// Follows the same rules as the String version, for example "-" with {1, 2} gives "1-2".
		if (integers == null) return null;
		else if (integers.length == 0) return "";
		
		StringBuilder result = new StringBuilder(integers[0].toString());
		int length = integers.length;
		for (int i=1; i < length; i++)
		{
			result.append(separator);
			result.append(integers[i]);
		}
		return result.toString();
	}
	
	public String encoderByMd5(String inputStr, String inputEncoding)
	{
		  String encodeStr = null;
		try {
			// Hashes the input's bytes in the given encoding and returns 32 lowercase hex digits,
			// or null if the encoding is unsupported.
			encodeStr = DigestUtils.md5Hex(inputStr
					  .getBytes(inputEncoding));
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}
		  return encodeStr;
	}
	
	/**
	 * 将单位为秒的整数转换为“分:秒”的格式，如：“4:50”
	 * @param duration 秒，如：290
	 * @return 字符串，如：“4:50”
	 */
	public static String secondsToString(int duration)
	{
		// e.g. 293 --> 4:53
		return duration / 60 + ":" + (duration % 60 < 10 ? "0" + duration % 60 : duration % 60);
	}

	public static String formatFileSize(int length) {
	    // Divides by 1024 at each step and stops at the first unit whose value is below 1024; for
	    // example, 1536 gives 1.5 KB, printed as "1.50KB", and anything under 1024 prints as
	    // "<n>Byte(s)".
	    double kiloByte = length / 1024.0;
	    if (kiloByte < 1) return length + "Byte(s)";
	    double megaByte = kiloByte / 1024;
	    // The BigDecimal is built from Double.toString, so half-up rounding applies to the printed
	    // decimal value.
	    if (megaByte < 1) return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
	    double gigaByte = megaByte / 1024;
	    if (gigaByte < 1) return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
	    double teraBytes = gigaByte / 1024;
	    if (teraBytes < 1) return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	    return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}
	
	/**
	 * For example, 125 gives minute 2 and second 5, which prints as "2:05"; under 60 seconds the
	 * minute part is 0.
	 */
	public static String formatDuration(int duration) {
		int minute = 0, second = 0;
		if (duration >= 60) {
			minute= duration / 60;
			duration = duration - minute * 60;
		}
		second = duration;
		return minute + ":" + (second < 10 ? "0" + second : second);
	}

	/**
	 * 格式化字符串
	 * @param template 模板
	 * @param args 字符串列表
	 * @return
	 */
	public static String format(String template, Object... args) {
		// Null or empty templates give "", and no arguments return the template unchanged.
		if (template == null || "".equals(template))
			return "";
		if(args.length == 0)
			return template;
		String pattern = "\\{(\\d+)\\}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(template);
		String str = template;
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			// A placeholder whose number has no argument is left as it is, so "{0}-{2}" with ("a")
			// gives "a-{2}"; replace swaps every copy of a matched placeholder at once.
			if (index < args.length)
				str = str.replace(m.group(), args[index].toString());
		}
		return str;
	}
	
	/**
	 * Take the inner text of html.
	 * @param html
	 * @return
	 */
	public static String innerText(String html)
	{
		// Tags are stripped non-greedily before &nbsp; becomes a space, then ends are trimmed.
		return html.replaceAll("<.*?>", "").replace("&nbsp;", " ").trim();
	}
}
