package valmefen.babystory.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two music search sites that TabSearch reads (they cannot be reached). From
 * stubs/data/search/songs.json it builds, for the keyword asked, Baidu's result page
 * (table-song-list), its URL answer (XML with encode/decode), Sogou's result page (songlist) and
 * its download page, and serves the song files. It tells the sites apart by the Host header:
 * their fixed names reach it through stubs/hosts, so it listens on 127.0.0.1:80.
 */
public class SearchServer {
	private final HttpServer server;
	private final File dataDir;
	private final JSONArray songs;

	public SearchServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		try (Reader reader = Files.newBufferedReader(new File(dataDir, "songs.json").toPath(), StandardCharsets.UTF_8)) {
			songs = (JSONArray) new JSONParser().parse(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.createContext("/", this::handle);
	}

	public SearchServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
		}
		return query;
	}

	/** The songs on a site whose title or author holds the keyword. */
	private List<JSONObject> find(String site, String keyword) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : songs) {
			JSONObject song = (JSONObject) o;
			if (((JSONArray) song.get("Sites")).contains(site) && keyword != null && keyword.length() > 0
					&& (((String) song.get("Title")).contains(keyword) || ((String) song.get("Author")).contains(keyword)))
				found.add(song);
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange);
		StringBuilder page = new StringBuilder("<html><head><title>search</title></head><body>\n");
		if (path.startsWith("/songs/")) {
			File file = new File(dataDir, "songs/" + new File(path).getName());
			if (file.isFile())
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			else
				send(exchange, 404, new byte[0]);
			return;
		} else if (host.equals("mp3.baidu.com") && path.equals("/m")) {
			List<JSONObject> found = find("baidu", query.get("word"));
			if (!found.isEmpty()) {
				page.append("<table class=\"table-song-list\">\n");
				int row = 0;
				for (JSONObject s : found)
					page.append("<tr><td class=\"first\">").append(++row).append("</td><td class=\"second\"><a href=\"#\">")
							.append(s.get("Title")).append("</a></td><td class=\"third\">").append(s.get("Author"))
							.append("</td><td class=\"fourth\">").append(s.get("Album"))
							.append("</td><td class=\"down\">&nbsp;</td><td class=\"seventh\">").append(s.get("Size"))
							.append("</td><td class=\"eighth\">").append(s.get("Format"))
							.append("</td><td class=\"ninth\"><div class=\"bar-link-speed speed_5\">").append(s.get("Speed"))
							.append("</div></td></tr>\n");
				page.append("</table>\n");
			}
		} else if (host.equals("box.zhangmen.baidu.com") && path.equals("/x")) {
			String[] titleAuthor = query.getOrDefault("title", "").split("\\$\\$");
			page = new StringBuilder("<?xml version=\"1.0\" encoding=\"gbk\"?><result>");
			for (JSONObject s : find("baidu", titleAuthor[0]))
				if (s.get("Title").equals(titleAuthor[0]) && !"".equals(s.get("File")))
					page.append("<url><encode><![CDATA[http://mp3.baidu.com/songs/").append(Integer.toHexString(s.hashCode()))
							.append("]]></encode><decode><![CDATA[").append(s.get("File")).append("]]></decode></url>");
			send(exchange, 200, page.append("</result>").toString().getBytes("GBK"));
			return;
		} else if (host.equals("mp3.sogou.com") && path.equals("/music.so")) {
			List<JSONObject> found = find("sogou", query.get("query"));
			if (!found.isEmpty()) {
				page.append("<table id=\"songlist\">\n");
				for (JSONObject s : found)
					page.append("<tr><td  class=\"cbbox\"><input type=\"checkbox\"/></td>\n<td>").append(s.get("Title"))
							.append("</td><td>").append(s.get("Author")).append("</td><td>").append(s.get("Album"))
							.append("</td><td>&nbsp;</td><td>&nbsp;</td><td><a onclick=\"window.open('/down.so?id=")
							.append(s.get("Id")).append("')\">down</a></td><td>&nbsp;</td><td>").append(s.get("Size"))
							.append("</td><td>").append(s.get("Format")).append("</td><td><span class=\"spdbar")
							.append(s.get("Speed")).append("\"></span></td></tr>\n");
				page.append("</table>\n");
			}
		} else if (host.equals("mp3.sogou.com") && path.equals("/down.so")) {
			for (Object o : songs)
				if (String.valueOf(((JSONObject) o).get("Id")).equals(query.get("id")))
					page.append("<div class=\"dl\"><a href=\"http://mp3.sogou.com/songs/").append(((JSONObject) o).get("File"))
							.append("\">download</a></div>");
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, page.append("</body></html>").toString().getBytes("GBK"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : status == 200 ? 0 : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		new SearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File("stubs/data/search")).start();
	}
}
