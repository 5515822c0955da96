/*
 * start binds a server socket on the loopback address, on a port the system picks, and runs the
 * accept loop on its own thread; each connection is then served on a new thread. getProxyUrl puts
 * the encoded story URL into the url parameter. serve reads the request line, and relay copies the
 * upstream bytes both to the socket and to the ".part" file. stop closes the socket, which ends
 * accept and the loop.
 */
package valmefen.babystory.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

/**
 * The offline mode's local HTTP proxy on 127.0.0.1: it fetches a story from the server, streams it
 * to the player as the bytes arrive, and keeps it under Utility.APP_DIR once complete. Until then
 * the copy has a ".part" name, so an interrupted one is never taken for a saved story.
 */
public class StreamProxy implements Runnable {
	private ServerSocket serverSocket;
	private Thread thread;

	public synchronized void start() throws IOException {
		if (isRunning())
			return;
		// Port 0 lets the system choose a free port, which getProxyUrl then reads back; 8 is the
		// backlog of pending connections.
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "StreamProxy");
		thread.start();
	}

	/**
	 * Closing makes the blocked accept in run throw; the loop then sees the socket closed and
	 * ends. Connections already being served carry on.
	 */
	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Utility.printStackTrace(e);
			}
			serverSocket = null;
		}
	}

	public synchronized boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public String getProxyUrl(String url) {
		try {
			// Percent-encoding the whole URL keeps its own '?' and '&' inside the single url
			// parameter. This needs start to have run, since serverSocket is read directly.
			return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/?url=" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	public void run() {
		// The loop uses the socket it started with, so a later start with a new socket does not
		// change which socket this thread checks.
		ServerSocket server = serverSocket;
		while (server != null && !server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			int c;
			// Reads one byte at a time up to the blank line that ends the headers, or to end of
			// stream; each byte becomes one char.
			while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
				head.append((char) c);
			String line = head.toString().split("\r\n")[0];
			int at = line.indexOf("?url=");
			// For a request line such as "GET /?url=ENC HTTP/1.1", the text between "?url=" and
			// the last space is decoded. A line without "?url=" gets a 400.
			String url = at < 0 ? null : URLDecoder.decode(line.substring(at + 5, line.lastIndexOf(' ')), "UTF-8");
			OutputStream out = client.getOutputStream();
			if (url == null) {
				out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				relay(url, out);
			}
			out.flush();
		} catch (IOException e) {
			Utility.printStackTrace(e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Utility.printStackTrace(e);
			}
		}
	}

	private void relay(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TransServer.CONNECTION_TIMEOUT);
		conn.setReadTimeout(TransServer.SO_TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// The upstream status is passed on to the player with an empty body, and nothing is
			// saved.
			out.write(("HTTP/1.0 " + conn.getResponseCode() + " Upstream\r\n\r\n").getBytes("ISO-8859-1"));
			return;
		}
		// -1 when the server gives no length; then no Content-Length is sent, and the player reads
		// until the socket closes.
		int length = conn.getContentLength();
		StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: ");
		head.append(conn.getContentType() == null ? "audio/mpeg" : conn.getContentType()).append("\r\n");
		if (length >= 0)
			head.append("Content-Length: ").append(length).append("\r\n");
		out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));

		File saved = new File(Utility.APP_DIR + FileUtils.getFileName(url));
		File part = new File(saved.getPath() + ".part");
		part.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		FileOutputStream file = new FileOutputStream(part);
		int total = 0;
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				file.write(buffer, 0, n);
				total += n;
				out.write(buffer, 0, n);
			}
		} finally {
			file.close();
			in.close();
		}
		// A copy is kept only if every announced byte arrived: with a length of 5000 and 4096
		// bytes read, the part file is deleted. An exception in the copy loop skips this step, so
		// the copy keeps its ".part" name.
		if (length < 0 || total == length)
			part.renameTo(saved);
		else
			part.delete();
	}
}
