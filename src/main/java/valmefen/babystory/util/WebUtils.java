/*
 * Fetches HTTP resources with java.net connections: a HEAD request for response headers, a
 * content-length lookup built on it, and two downloads, one into a byte array and one into a file.
 * The three methods that open connections catch their own IO errors, log them through
 * Utility.printStackTrace and signal failure by returning null or false. Each connection sets a
 * 10-second connect timeout.
 */
package valmefen.babystory.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebUtils {

    /**
     * Maps each lowercased header name to its first value, only for an HTTP 200 response with at
     * least one header; any other status or an IO failure gives null. Lowercasing lets callers
     * look up "content-length" whatever case the server used.
     */
    public static Map<String, String> requestHeaders(String url) {
        try {
            Map<String, String> headers = null;
            Map<String, List<String>> hf;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10 * 1000);
            // getHeaderFields sends the request; getResponseCode then reads the status from the
            // same response.
            hf = conn.getHeaderFields();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && hf != null && hf.size() > 0) {
                headers = new HashMap<String, String>();

                Iterator<String> keyIterator = hf.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    List<String> value = hf.get(key);
                    if (value.size() > 0)
                        if (key != null) {
                            headers.put(key.toLowerCase(), value.get(0));
                        }
                }
                return headers;
            }
        } catch (MalformedURLException e) {
            Utility.printStackTrace(e);
        } catch (SocketTimeoutException e) {
            Utility.printStackTrace(e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
        }
        return null;
    }

    /**
     * Reads the whole body into memory in 5 KB chunks until read returns -1; any failure returns
     * null instead of partial data.
     */
    public static byte[] Download(String url) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        InputStream input = null;

        try {
            URLConnection conn;
            conn = new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.connect();
            input = conn.getInputStream();
            conn.getContentLength();

            byte[] bytes = new byte[5 * 1024];
            int nRead = 0;
            while ((nRead = input.read(bytes)) >= 0) {
                if (nRead != 0) {
                    buff.write(bytes, 0, nRead);
                }
            }
            input.close();

        } catch (MalformedURLException e) {
            Utility.printStackTrace(e);
            return null;
        } catch (IOException e) {
            Utility.printStackTrace(e);
            return null;
        } finally {
            try {
                buff.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                Utility.printStackTrace(e);
            }
        }

        return buff == null ? null : buff.toByteArray();
    }

    /**
     * Returns -1 when the HEAD request fails or the response has no content-length; a non-numeric
     * value makes Long.parseLong throw NumberFormatException to the caller.
     */
    public static long requestContentLength(String url) {
        long length = -1L;
        Map<String, String> headers = requestHeaders(url);
        if (headers != null && headers.containsKey("content-length")) {
            length = Long.parseLong(headers.get("content-length"));
        }
        return length;
    }

    /**
     * Streams the body into cacheFile in 2 KB chunks; returns true only after the whole body is
     * copied and both streams are closed. On failure it returns false, and a partly written file
     * is left in place.
     */
    public static boolean Download(String url, String cacheFile) {
        boolean ok = false;
        OutputStream output = null;
        InputStream input = null;

        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.connect();
            input = conn.getInputStream();

            byte[] bytes = new byte[2 * 1024];
            int nRead = 0;
            File file = new File(cacheFile);
            // Returns false without error when the file already exists, and FileOutputStream then
            // truncates it; a missing parent directory throws IOException, so the method returns
            // false.
            file.createNewFile();
            output = new FileOutputStream(file);
            while ((nRead = input.read(bytes)) >= 0) {
                if (nRead != 0) {
                    output.write(bytes, 0, nRead);
                }
            }
            output.close();
            input.close();
            ok = true;
        } catch (MalformedURLException e) {
            Utility.printStackTrace(e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }

            } catch (Exception e) {
                Utility.printStackTrace(e);
            }
        }

        return ok;
    }
}
