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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ad servers (an outside ad service): the WeiQian ad request
 * (s2s.adwaken.cn:8090/wqs2s/getad, answered by its publisher key) and the API ad
 * (api.adsmogo.com, port 80, answered by its appid once its signature checks), both from
 * stubs/data/ads/ads.json. Every other request (beacons, impressions, clicks, images) is
 * recorded in hits and answered with an empty 200. The host names reach it through stubs/hosts.
 */
public class AdServer {
	private static final String API_SECRET = "YOUR_API_SECRET";
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final JSONObject data;
	/** Each request other than an ad request: host, path and query. */
	public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	public AdServer(File dataDir, int... ports) throws Exception {
		try (Reader reader = Files.newBufferedReader(new File(dataDir, "ads.json").toPath(), StandardCharsets.UTF_8)) {
			data = (JSONObject) new JSONParser().parse(reader);
		}
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
			server.createContext("/", this::handle);
			servers.add(server);
		}
	}

	public AdServer start() {
		for (HttpServer server : servers)
			server.start();
		return this;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (path.equals("/wqs2s/getad")) {
			Object answer = ((JSONObject) data.get("weiqian")).get(params.get("key"));
			if (answer == null)
				answer = "{\"status\":\"error\",\"message\":\"unknown publisher\"}";
			send(exchange, 200, answer instanceof JSONObject ? ((JSONObject) answer).toJSONString() : (String) answer);
		} else if (path.equals("/ad/get")) {
			String signed = DigestUtils.md5Hex(query.replace("%20", " ") + API_SECRET);
			Object ad = ((JSONObject) data.get("api")).get(params.get("appid"));
			if (!signed.equals(exchange.getRequestHeaders().getFirst("MOGO_API_SIGNATURE")))
				send(exchange, 403, "bad signature");
			else if (ad == null)
				send(exchange, 404, "no ad");
			else
				send(exchange, 200, ((JSONObject) ad).toJSONString());
		} else {
			hits.add(host.replaceAll(":\\d+$", "") + path + (query == null ? "" : "?" + query));
			send(exchange, 200, "");
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : status == 200 ? 0 : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		new AdServer(new File("stubs/data/ads"), 8090, 80).start();
	}
}
