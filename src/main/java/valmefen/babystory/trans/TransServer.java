/*
 * Runs blocking HTTP transfers and reports every outcome to a ResponseHandler instead of returning
 * it. request(RequestPacket, …) posts a form-encoded action with numbered arguments to a fixed
 * script on the configured server and strips markup from the reply. request(String, …) fetches a
 * URL as text. Download streams a URL in slices and checks how many bytes arrived. Both request
 * methods build their own HttpClient and shut it down in finally, so one TransServer can serve
 * repeated calls.
 */
package valmefen.babystory.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import valmefen.babystory.util.Utility;

public class TransServer {
	/**
	 * Both timeouts are in milliseconds (30 seconds) and are applied to all three transfer
	 * methods.
	 */
	public static final int CONNECTION_TIMEOUT = 30 * 1000;
	public static final int SO_TIMEOUT = 30 * 1000;

	private String serverAddress;
	/**
	 * The same charset encodes the posted form and decodes both kinds of text reply.
	 */
	private String charset = "GBK";
	public TransServer()
	{

	}
	public TransServer(String serverAddr)
	{
		this.serverAddress = serverAddr;
	}

	public void request(RequestPacket request, ResponseHandler listener) {
		String url = "http://" + serverAddress + "/minjiangushi_do.asp";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		// The form fields are ClientOS, Action and ArgLen, then Arg1 to ArgN numbered from 1. For
		// example, two arguments give ArgLen=2, Arg1 and Arg2.
		params.add(new BasicNameValuePair("ClientOS", request.clientOS));
		params.add(new BasicNameValuePair("Action", request.action));
		System.out.print("Request("+Thread.currentThread().getId()+"):do?Action=" + request.action);
		params.add(new BasicNameValuePair("ArgLen", String
				.valueOf(request.arguments.size())));
		for (int i = 0; i < request.arguments.size(); i++) {
			params.add(new BasicNameValuePair("Arg" + (i + 1), request
					.getArgument(i).toString()));

			System.out.print("&Arg"+(i + 1)+"="+request.getArgument(i).toString());
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {

			HttpEntity entity = new UrlEncodedFormEntity(params, charset);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);

			// Any status other than 200 becomes a ServerException carrying the code. A 404, for
			// example, gives "Server error code:404", and the body is not read.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseHTML = EntityUtils.toString(response
						.getEntity(), charset);
				// strip markup tags and surrounding whitespace
				responseHTML = responseHTML.replaceAll(
						"\\s*<.*>\\s*", "");
				// Because .* is greedy but stops at line breaks, everything on a line from the
				// first < to the last > is removed, text between tags included. "<p>1</p>" becomes
				// empty, while a line holding only "1" is kept.
				System.out.println("Response("+Thread.currentThread().getId()+"):"+responseHTML);
				listener.onReceive(this, request, responseHTML);
			} else {
				listener.onError(this, request, new ServerException("Server error code:"
						+ response.getStatusLine().getStatusCode()));
			}

		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		}catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		}  catch (IOException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} finally {
			// Shutting down in finally releases the connection on every path, including after a
			// handler callback has thrown.
			client.getConnectionManager().shutdown();
		}

	}
	
	public void request(String url, ResponseHandler listener) {
		HttpGet httpGet = new HttpGet(url);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = client.execute(httpGet);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseHTML = EntityUtils.toString(response
						.getEntity(), charset);
				// The handler receives null in place of a request packet, and the body is passed
				// as-is without the tag stripping done by the other request method.
				listener.onReceive(this, null, responseHTML);
			} else {
				listener.onError(this, null, new ServerException("Server error code:"
						+ response.getStatusLine().getStatusCode()));
			}

		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		}catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		}  catch (IOException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * listener.callStop is checked after each read, before the block is counted. A stop therefore
	 * discards the block just read and ends with onStop instead of onReceive or onError.
	 */
	public void Download(String url, ResponseHandler listener) {
        int totalSize = 0;
        int count = 0;
		int completedSize = 0;
		InputStream is = null;
        try {
            URLConnection cn = (new URL(url)).openConnection();
            cn.setConnectTimeout(TransServer.CONNECTION_TIMEOUT);
            cn.setReadTimeout(TransServer.SO_TIMEOUT);
            cn.connect();
            is = cn.getInputStream();
            // getContentLength returns -1 when the server sends no length. Any completedSize is
            // then at least -1, so completion is reported with a total of -1.
            totalSize = cn.getContentLength();
            
            byte buffer[] = new byte[8192];
            int l;

            // read returns -1 only at end of stream. A 0-byte read is skipped without counting a
            // slice.
            while((l = is.read(buffer)) >= 0) {
            	if(listener.callStop){            		
    				is.close();
            		listener.onStop(this, null);
            		  return;
            	}         	   
				if(l == 0)
               		continue;
                completedSize += l;
                // count is the slice number, starting at 1, and completedSize is the running byte
                // total passed alongside it.
                count++;
                // The same buffer is refilled on the next read, so the handler must use or copy
                // bytes 0 to l-1 before it returns.
                listener.onArriveSlice(this, totalSize, count, completedSize, buffer, l);
            }
          
            // Completion is reported only when at least the advertised length arrived. A shorter
            // stream is reported as an error.
            if(completedSize >=totalSize)
            	listener.onReceive(this, null, Integer.valueOf(totalSize));
            else
            	listener.onError(this, null, new IOException("Received " + completedSize + " of " + totalSize + " bytes"));

        } catch(MalformedURLException e) {
        	Utility.printStackTrace(e);
			listener.onError(this, null, e);
        } catch(IOException e) {
        	Utility.printStackTrace(e);
			listener.onError(this, null, e);
        }
		finally
		{
        	// Closing here covers the paths where a read or connect throws after the stream was
        	// opened.
        	try {
				if(is!=null)
					is.close();
			} catch (IOException e) {
	        	Utility.printStackTrace(e);
				}
		}
	}

}
