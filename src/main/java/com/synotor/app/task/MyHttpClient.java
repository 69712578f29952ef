/*
 * Sends JSON requests over Apache HttpClient (POST and PUT carry a JSON body, GET appends a query
 * string) and parses each reply body as a JSONObject. Every call first checks the device's active
 * network; when it is down, it returns {"ret": NETWORD_SHUTDOWN} without sending anything.
 * Otherwise each call builds its own client with getHttpsClient, reads the whole body through
 * readAndClose, which shuts that client's connection manager down, and copies any server "Date"
 * header into the result. Exceptions are printed and turn the result into null.
 */
package com.synotor.app.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpClient {

	/**
	 * Builds a new client on every call, with a 3000 ms connect timeout and a 6000 ms read
	 * timeout.
	 */
	public static HttpClient getHttpsClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 6000);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 9099));
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8099));

		if (FunctionUtils.testHttpsReg) {
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8099));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 9099));
		}

		// The manager belongs to this one client; readAndClose shuts it down once the body has
		// been read.
		ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, schReg);

		return new DefaultHttpClient(connMgr, params);
	}

	/** Reads the whole answer, then shuts the request's own connection manager down. */
	private static String readAndClose(HttpClient httpClient, HttpResponse httpRes) throws IOException {
		// The body must be read in full before shutdown, because shutting the manager down closes
		// its connections.
		String body = EntityUtils.toString(httpRes.getEntity());
		httpClient.getConnectionManager().shutdown();
		return body;
	}

	/**
	 * Sends the JSON text as a UTF-8 body. It returns the parsed reply, the offline marker, or
	 * null when an exception was caught, for example when the body is not JSON.
	 */
	public static JSONObject connectPost(String url, JSONObject parameters) {
		MyLog.Assert(url != null);
		MyLog.Assert(parameters != null);

		MyLog.debug("post url:" + url + " , para: " + parameters.toString());
		JSONObject json = null;

		try {
			// Uses the application context, because a plain static helper has no context of its
			// own.
			if (!isNetworkConnected(MyApplication.getInstance())) {
				MyLog.debug("error network");
				json = new JSONObject();
				json.put("ret", Constants.NETWORD_SHUTDOWN);
				return json;
			}

			HttpClient httpClient = getHttpsClient();
			HttpPost httpPost = new HttpPost(url);
			HttpEntity entity_content = new StringEntity(parameters.toString(), "UTF-8");
			httpPost.setEntity(entity_content);
			HttpResponse httpRes = httpClient.execute(httpPost);
			// The header is read before the body is consumed; only the first Date header is kept.
			Header head = httpRes.getFirstHeader("Date");
			String date = head != null ? head.getValue() : null;
			
			MyLog.debug("StatusCode: " + Integer.toString(httpRes.getStatusLine().getStatusCode()));
			
			// The HTTP status is only logged; a non-2xx reply with a JSON body is parsed and
			// returned like any other.
			json = new JSONObject(readAndClose(httpClient, httpRes));
			
			// pass the server's Date header on to the caller
			if (date != null) {
				// This overwrites any "Date" key the server put in the body, e.g. {"ret":0}
				// becomes {"ret":0,"Date":"<header value>"}.
				json.put("Date", date);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject connectGet(String url, String parameters) {
		MyLog.Assert(url != null);
		MyLog.Assert(parameters != null);

		MyLog.debug("get url:" + url + " para: " + parameters);
		JSONObject json = null;

		try {
			if (!isNetworkConnected(MyApplication.getInstance())) {
				MyLog.debug("error network");
				json = new JSONObject();
				json.put("ret", Constants.NETWORD_SHUTDOWN);
				return json;
			}

			HttpClient httpClient = getHttpsClient();
			String get_url = url + "?" + parameters;
			HttpGet httpGet = new HttpGet(get_url);
			HttpResponse httpRes = httpClient.execute(httpGet);
			Header head = httpRes.getFirstHeader("Date");
			String date = head != null ? head.getValue() : null;
			
			MyLog.debug("StatusCode: " + Integer.toString(httpRes.getStatusLine().getStatusCode()));
			
			json = new JSONObject(readAndClose(httpClient, httpRes));

			if (date != null) {
				json.put("Date", date);
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Works like connectPost but uses PUT, and it logs only the URL, never the body that carries
	 * the passwords.
	 */
	public static JSONObject connectPut(String url, JSONObject parameters) {
		MyLog.Assert(url != null);
		MyLog.Assert(parameters != null);

		MyLog.debug("put url:" + url);
		JSONObject json = null;

		try {
			if (!isNetworkConnected(MyApplication.getInstance())) {
				MyLog.debug("error network");
				json = new JSONObject();
				json.put("ret", Constants.NETWORD_SHUTDOWN);
				return json;
			}

			HttpClient httpClient = getHttpsClient();
			HttpPut httpPut = new HttpPut(url);
			HttpEntity entity_content = new StringEntity(parameters.toString(), "UTF-8");
			httpPut.setEntity(entity_content);
			HttpResponse httpRes = httpClient.execute(httpPut);
			Header head = httpRes.getFirstHeader("Date");
			String date = head != null ? head.getValue() : null;

			MyLog.debug("StatusCode: " + Integer.toString(httpRes.getStatusLine().getStatusCode()));
			
			json = new JSONObject(readAndClose(httpClient, httpRes));
			
			if (date != null) {
				json.put("Date", date);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns false when the context is null or there is no active network; otherwise it returns
	 * whether that network is available.
	 */
	private static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
