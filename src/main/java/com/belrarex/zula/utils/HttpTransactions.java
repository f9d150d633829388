/*
 * Sends HTTP requests to the server at Definitions.BASE_URL with Apache HttpClient and returns
 * response bodies as strings, and also downloads files and uploads JPEG images as multipart forms.
 * The post, get and sendBitmap methods each build a fresh client, with post and get taking their
 * timeouts from a Configuration, and shut its connection manager down in a finally block after the
 * body has been read. getInputStream leaves its client open so the returned stream stays readable,
 * and downloadFile relies on that. Overloads without a Configuration share one mutable static
 * default.
 */
package com.belrarex.zula.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpTransactions {

	/**
	 * Shared by every overload without a Configuration argument, so changing its timeout through
	 * getDefaultConfiguration affects all later such calls.
	 */
	private static final Configuration defaultConfiguration = new Configuration();

	public static Configuration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	public static String post(String cmdName, String body) throws IOException {
		return post(cmdName, body, defaultConfiguration);
	}

	/**
	 * Sends body as a UTF-8 body to BASE_URL + cmdName and returns the response body. Lines are
	 * joined without their line breaks.
	 */
	public static String post(String cmdName, String body, Configuration config)
			throws IOException {
		// cmdName is appended directly to BASE_URL with no separator added.
		HttpPost post = new HttpPost(Definitions.BASE_URL + cmdName);

		StringEntity entity = new StringEntity(body, HTTP.UTF_8);
		entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
				Definitions.SERVER_CONTENT_TYPE));

		post.addHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE);
		// stringFromResponse unwraps the body when the server answers with a gzip
		// Content-Encoding.
		post.addHeader("Accept-Encoding", "gzip");
		post.setEntity(entity);

		HttpClient httpClient = getHttpClient(config, getHttpParams(config));

		// Registers a scheme named "SSLSocketFactory" on port 443 with this client only, so it
		// lasts for this one request.
		httpClient
				.getConnectionManager()
				.getSchemeRegistry()
				.register(
						new Scheme("SSLSocketFactory", SSLSocketFactory
								.getSocketFactory(), 443));
		String str;
		try {
			// The timer stops before the body is read, so the recorded time covers connecting and
			// waiting for the response headers only.
			long time = System.currentTimeMillis();

			HttpResponse response = httpClient.execute(post);

			if (Definitions.DebugFeatures.measureSendTimes) {
				HttpStatistics.getInstance().record(cmdName,
						(int) (System.currentTimeMillis() - time));
			}
			str = stringFromResponse(response);

		} catch (IOException ioe) {
			// Callers still see an IOException, while any other exception from execute or reading
			// is wrapped in a RuntimeException.
			throw new IOException(ioe);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs after stringFromResponse has consumed the body, so shutting down cannot cut the
			// read short.
			httpClient.getConnectionManager().shutdown();
		}

		return str;
	}

	/**
	 * Both the socket read timeout and the connect timeout equal config.getTimeout() in
	 * milliseconds. They are set once through the constructor params and again on the client's own
	 * params.
	 */
	private static HttpClient getHttpClient(Configuration config,
			HttpParams httpParams) {
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// Set timeout
		HttpParams params = httpClient.getParams();
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT,
				config.getTimeout());
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				config.getTimeout());

		return httpClient;
	}

	private static HttpParams getHttpParams(Configuration config) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				config.getTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, config.getTimeout());
		return httpParams;
	}

	/**
	 * Like post, the url is appended to BASE_URL. No gzip is requested, but a gzip response is
	 * still decoded by stringFromResponse.
	 */
	public static String get(String url, Configuration config)
			throws IOException {

		HttpClient httpClient = getHttpClient(config, getHttpParams(config));

		HttpGet httpGet = new HttpGet(Definitions.BASE_URL + url);

		httpGet.addHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			return stringFromResponse(response);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public static String get(String url) throws IOException {

		return get(url, defaultConfiguration);

	}

	/**
	 * Returns "" when the response has no entity or the entity has no content.
	 */
	private static String stringFromResponse(HttpResponse response)
			throws IOException {
		InputStream is = null;
		HttpEntity entity = response.getEntity();

		if (entity != null) {
			is = entity.getContent();
		}
		if (is == null) {
			return "";
		}

		InputStream returnedStream = is;

		Header header = response.getFirstHeader(HTTP.CONTENT_ENCODING);

		// Only a "gzip" value, compared case-insensitively, triggers decompression; any other
		// encoding is read as raw bytes.
		if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
			returnedStream = new GZIPInputStream(returnedStream);
		}

		// Decodes with the platform default charset, whereas sendBitmap names UTF-8 explicitly.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				returnedStream));
		StringBuilder outputStringBuilder = new StringBuilder();

		String line;
		try {
			// readLine drops the line terminators, so a body "a\r\nb\n" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				outputStringBuilder.append(line);
			}
		} finally {
			// Closing the reader also closes the gzip wrapper and the entity stream beneath it.
			reader.close();
		}

		return outputStringBuilder.toString();
	}

	/**
	 * Takes a full URL with no BASE_URL prefix and sets no timeouts. It returns null when there is
	 * no entity, and the caller must close the stream.
	 */
	public static InputStream getInputStream(String url) throws IOException {

		HttpClient httpClient;

		httpClient = new DefaultHttpClient();

		HttpGet httpGet = new HttpGet(url);

		httpGet.addHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE);
		HttpResponse response = httpClient.execute(httpGet);
		HttpEntity entity = response.getEntity();

		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		return is;
	}

	/**
	 * Returns the number of bytes copied. For example, a 100,000-byte body takes at least two
	 * reads into the 65,536-byte buffer and returns 100000.
	 */
	public static int downloadFile(String url, File dest) throws IOException {
		InputStream ins = getInputStream(url);
		int written = 0;
		BufferedInputStream bis = new BufferedInputStream(ins);

		// Creates the missing parent directories and an empty file before opening the file for
		// writing.
		if (!dest.exists()) {
			dest.getParentFile().mkdirs();
			dest.createNewFile();
		}

		// Opening without append truncates any existing file, so the file ends up holding only the
		// new download.
		FileOutputStream out = new FileOutputStream(dest);
		if (!dest.exists()) {
			Log.d(Definitions.LOG_TAG,
					"After creating the file: File "
							+ dest.getAbsolutePath() + " WAS NOT CREATED!");
		}

		BufferedOutputStream bos = new BufferedOutputStream(out);
		byte[] buffer = new byte[64 * 1024];
		int bytesRead = 0;
		try {
			while ((bytesRead = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, bytesRead);
				written += bytesRead;
			}
			bos.flush();
		} finally {
			// The nested finally closes the input even if flushing or closing the output throws.
			try {
				bos.close();
			} finally {
				bis.close();
			}
		}
		if (!dest.exists()) {
			Log.d(Definitions.LOG_TAG,
					"After close: File " + dest.getAbsolutePath()
							+ " WAS NOT CREATED!");
		}
		bis.close();

		return written;
	}

	/**
	 * Returns null when any of the three strings fails StrUtils.allValid, when the file is
	 * missing, when the bitmap cannot be loaded, or when sendBitmap throws an IOException.
	 * Otherwise it returns the server's reply.
	 */
	public static String uploadImageFile(String cmdName, String sessionToken,
			String file_path, Attribute... attributes) {
		String result = null;
		if (StrUtils.allValid(file_path, sessionToken, cmdName)
				&& new File(file_path).exists()) {

			Bitmap image = BitmapUtils.LoadBitmapFromFileForSending(file_path);
			if (image != null) {
				try {
					result = sendBitmap(cmdName, sessionToken, image,
							attributes);
				} catch (IOException e) {

				}
			}
		}
		return result;
	}

	public static String sendBitmap(String cmdName, String session_token,
			Bitmap bitmap, Attribute... attributes) throws IOException {

		HttpClient httpclient = new DefaultHttpClient();

		httpclient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("SSLSocketFactory", SSLSocketFactory
						.getSocketFactory(), 443));

		// A cmdName of "upload" gives BASE_URL + "upload?request_id=upload", with cmdName inserted
		// without URL encoding.
		String strURL = String.format(Definitions.BASE_URL+"%s?request_id=%s", cmdName, cmdName);
		
		HttpPost postRequest = new HttpPost(strURL);

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		// The session token part uses StringBody's default charset, while the attribute parts
		// below are explicitly UTF-8.
		reqEntity.addPart("session_token", new StringBody(session_token));

		for (Attribute attr: attributes) {
			reqEntity.addPart(attr.tag, new StringBody(attr.value, Charset.forName("UTF-8")));
		}
        
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The image is sent as a JPEG at quality 95 under the part name "image" and the
			// filename "photo.jpg".
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
			byte[] data = baos.toByteArray();

			ByteArrayBody bab = new ByteArrayBody(data, "photo.jpg");
			reqEntity.addPart("image", bab);
		} catch (Exception e) {
			Log.v("Exception in Image", "" + e);
			// If compression throws, an empty "image" part is sent so that the request still goes
			// out.
			reqEntity.addPart("image", new StringBody(""));
		}

		postRequest.setEntity(reqEntity);

		// The reply is decoded as UTF-8 with lines joined without breaks, and "" is returned when
		// there is no entity. The client is shut down after the reader closes.
		try {
			HttpResponse response = httpclient.execute(postRequest);
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				return "";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseEntity.getContent(), "UTF-8"));
			try {
				String sResponse;
				StringBuilder s = new StringBuilder();
				while ((sResponse = reader.readLine()) != null) {
					s = s.append(sResponse);
				}

				return s.toString();
			} finally {
				reader.close();
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Holds a timeout in milliseconds; the setters return this so calls can be chained.
	 */
	public static class Configuration {
		private int timeout = DEFAULT_POST_TIMEOUT;

		public int getTimeout() {
			return timeout;
		}

		public Configuration setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public Configuration setTimeoutSec(int timeout) {
			// Converts seconds to milliseconds in long arithmetic before the cast, so 30 becomes
			// 30000. Values above 2,147,483 seconds wrap when cast to int.
			return setTimeout((int) (timeout * 1000L));
		}
	}

	/**
	 * One extra text field in sendBitmap's multipart form; sendBitmap reads the private fields
	 * directly as the enclosing class.
	 */
	public static class Attribute {
		public Attribute(String tag, String value) {
			this.tag = tag;
			this.value = value;
		}
		private String tag;
		private String value;
	} 
	
	public final static int DEFAULT_POST_TIMEOUT = 15 * 1000;
}
