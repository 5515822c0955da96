package valmefen.babystory.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's story server (the real one cannot be had). It speaks TransServer's
 * protocol: POST /minjiangushi_do.asp with a GBK form (ClientOS, Action, ArgLen, Arg1..ArgN),
 * answered in GBK JSON computed from stubs/data/story/story.json; an error is
 * {"Code":n,"Message":".."}. Other paths serve the data folder's files (media, icons, update).
 * "{host}" in the data becomes the host that the request named. Run alone:
 * StoryServer PORT [DATA_DIR].
 */
public class StoryServer {
	private final HttpServer server;
	private final File dataDir;
	/** The data that the answers come from; a test may change it. */
	public final JSONObject data;
	/** When above 0, files are sent in 4 KB pieces this far apart, as a slow network would. */
	public volatile int chunkDelayMillis = 0;
	/** Milliseconds to wait before each answer of the protocol, as a slow network would. */
	public volatile int answerDelayMillis = 0;
	/** Each action received, with its arguments, e.g. "Report http://.. 1". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StoryServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		try (Reader reader = Files.newBufferedReader(new File(dataDir, "story.json").toPath(), StandardCharsets.UTF_8)) {
			data = (JSONObject) new JSONParser().parse(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.createContext("/", this::handle);
	}

	public StoryServer(int port) throws Exception {
		this(port, new File("stubs/data/story"));
	}

	public StoryServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** host:port, the value for the app's server setting. */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	public List<String> actions(String action) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests)
				if (r.startsWith(action + " ") || r.equals(action))
					found.add(r);
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (path.equals("/minjiangushi_do.asp") && exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String answer = answer(parseForm(body)).replace("{host}", host);
			try {
				Thread.sleep(answerDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			send(exchange, 200, answer.getBytes("GBK"), "text/html; charset=GBK");
			return;
		}
		File file = new File(dataDir, path).getCanonicalFile();
		if (!file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile() || file.getName().equals("story.json")) {
			send(exchange, 404, new byte[0], "text/plain");
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (chunkDelayMillis <= 0) {
			send(exchange, 200, bytes, "application/octet-stream");
			return;
		}
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int at = 0; at < bytes.length; at += 4096) {
				out.write(bytes, at, Math.min(4096, bytes.length - at));
				out.flush();
				Thread.sleep(chunkDelayMillis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "GBK"), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	String answer(Map<String, String> form) {
		String action = form.get("Action");
		List<String> args = new ArrayList<String>();
		try {
			int argLen = Integer.parseInt(form.get("ArgLen"));
			for (int i = 1; i <= argLen; i++) {
				if (!form.containsKey("Arg" + i))
					return error(2, "Missing Arg" + i);
				args.add(form.get("Arg" + i));
			}
		} catch (NumberFormatException e) {
			return error(2, "Bad ArgLen");
		}
		requests.add(action + (args.isEmpty() ? "" : " " + String.join(" ", args)));
		try {
			if ("GetStoryCategorysWithNewVersion".equals(action))
				return newVersion("Categorys", args);
			if ("GetStorysWithNewVersion".equals(action))
				return newVersion("Storys", args);
			if ("GetHotStorys".equals(action)) {
				int start = Integer.parseInt(args.get(0)), count = Integer.parseInt(args.get(1));
				JSONArray hot = new JSONArray();
				for (Object id : (JSONArray) data.get("Hot"))
					hot.add(story(((Number) id).intValue()));
				JSONArray page = new JSONArray();
				page.addAll(hot.subList(Math.min(start, hot.size()), Math.min(start + count, hot.size())));
				return page.toJSONString();
			}
			if ("Report".equals(action)) {
				if (args.size() != 2 || !(args.get(1).equals("1") || args.get(1).equals("0")))
					return error(2, "Bad arguments");
				return "";
			}
			if ("CheckVersion2".equals(action)) {
				Integer.parseInt(args.get(0));
				return ((JSONObject) data.get("Version")).toJSONString();
			}
			if ("GetApps".equals(action))
				return ((JSONArray) data.get("Apps")).toJSONString();
			return error(1, "Unknown action: " + action);
		} catch (RuntimeException e) {
			return error(2, "Bad arguments");
		}
	}

	/** {"Version":V,"Items":[..]}, or empty when the client's version is current. */
	@SuppressWarnings("unchecked")
	private String newVersion(String kind, List<String> args) {
		String cid = String.valueOf(Integer.parseInt(args.get(0)));
		int clientVersion = Integer.parseInt(args.get(1));
		JSONArray items = (JSONArray) ((JSONObject) data.get(kind)).get(cid);
		if (items == null)
			return error(3, "No such category: " + cid);
		int version = ((Number) ((JSONObject) data.get("Versions")).get(cid)).intValue();
		if (clientVersion >= version)
			return "";
		JSONObject answer = new JSONObject();
		answer.put("Version", version);
		answer.put("Items", items);
		return answer.toJSONString();
	}

	private JSONObject story(int id) {
		for (Object list : ((JSONObject) data.get("Storys")).values())
			for (Object s : (JSONArray) list)
				if (((Number) ((JSONObject) s).get("Id")).intValue() == id)
					return (JSONObject) s;
		throw new IllegalStateException("Hot story " + id + " is not in Storys");
	}

	@SuppressWarnings("unchecked")
	private static String error(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("Code", code);
		error.put("Message", message);
		return error.toJSONString();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// An empty 200 body goes chunked (0), so the client still gets an entity to read.
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : status == 200 ? 0 : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		StoryServer server = new StoryServer(port, new File(args.length > 1 ? args[1] : "stubs/data/story")).start();
		System.out.println("Story server on " + server.getHost());
	}
}
