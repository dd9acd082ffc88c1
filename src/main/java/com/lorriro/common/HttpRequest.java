package com.lorriro.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	// timestamp of the last error toast
	static long lastErrorToastTimestamp = 0;

	// the asynchronous task to perform the request in a background thread
	private AsyncTask<String, Void, InputStream> asyncTask;

	// flag indicating if an error toast will be shown in case of network errors
	private boolean mEnableToast = true;

	// flag indicating if the request was successful
	protected boolean mHttpRequestSuccessful = false;

	// the application resources context
	protected final Context mContext;

	// the URI of the last asynchronous request, including the query strings
	protected String mRequestURI;

	public HttpRequest(Context context) {
		mContext = context;
	}

	/**
	 * Enable an error toast in case of network errors
	 */
	public void enableHttpErrorToast() {
		mEnableToast = true;
	}

	/**
	 * Disable an error toast in case of network errors
	 */
	public void disableHttpErrorToast() {
		mEnableToast = false;
	}

	public void sendRequest(String url, ArrayList<URLAttribute> queryStrings) {
		if (asyncTask != null)
			asyncTask.cancel(true);

		String requestURLIncludingAttrs = appendQueryStrings(url, queryStrings);

		asyncTask = new HttpAsyncTask();
		mRequestURI = requestURLIncludingAttrs;
		asyncTask.execute(requestURLIncludingAttrs);
	}

	public void sendRequest(String url, ArrayList<URLAttribute> queryStrings, boolean async) {

		String requestURLIncludingAttrs = appendQueryStrings(url, queryStrings);

		if (async) {
			if (asyncTask != null)
				asyncTask.cancel(true);

			asyncTask = new HttpAsyncTask();
			mRequestURI = requestURLIncludingAttrs;
			asyncTask.execute(requestURLIncludingAttrs);
		} else {
			onPreHttpExecute();
			InputStream is = performRequest(requestURLIncludingAttrs);
			if (is == null)
				showErrorToast();
			mHttpRequestSuccessful = is != null;
			onPostHttpExecute(is);
		}

	}

	private String appendQueryStrings(String url, ArrayList<URLAttribute> queryStrings) {
		if (queryStrings != null) {
			if (url.indexOf("?") == -1) {
				url += "?";
			} else {
				url += "&";
			}

			for (URLAttribute qs : queryStrings) {
				url += qs.getQueryString() + "&";
			}
		}
		return url;
	}

	/**
	 * Synchronously send a get request
	 * 
	 * @param url
	 *            The URL to send the get request to
	 * @return An InputStream containing the result or null in case of an error, an error status
	 *         included
	 */
	protected InputStream performRequest(String url) {
		Utils.log("httprequest", url);
		InputStream is = null;
		ClientConnectionManager cm = null;

		try {
			HttpGet httpGet = new HttpGet(url);

			HttpParams connectionParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(connectionParameters, 30000);
			HttpConnectionParams.setConnectionTimeout(connectionParameters, 30000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			cm = new ThreadSafeClientConnManager(connectionParameters, schemeRegistry);

			HttpClient httpclient = new DefaultHttpClient(cm, connectionParameters);
			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity entity = response.getEntity();

			// read whole, so that the connection is released below
			if (response.getStatusLine().getStatusCode() < 300)
				is = new ByteArrayInputStream(EntityUtils.toByteArray(entity));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cm != null)
				cm.shutdown();
		}

		return is;
	}

	/**
	 * Display the no network toast through the UI handler of the
	 * {@link Utils} class. Error toasts are only shown if enabled and if the
	 * last one was shown more than INTERNETERRORTOAST_SLEEP_TIME ago
	 */
	private void showErrorToast() {
		// only show error message if enabled
		if (!mEnableToast)
			return;

		// if we already showed an error message at least INTERNETERRORTOAST_SLEEP_TIME
		// ago then display the no network toast otherwise suppress it
		if (lastErrorToastTimestamp == 0
				|| System.currentTimeMillis() - lastErrorToastTimestamp > Utils.getIntFromResource(
						R.integer.INTERNETERRORTOAST_SLEEP_TIME, mContext)) {
			lastErrorToastTimestamp = System.currentTimeMillis();

			Message newMessage = new Message();
			newMessage.what = 1;
			newMessage.obj = mContext;
			newMessage.arg1 = R.string.no_network;
			newMessage.arg2 = Toast.LENGTH_LONG;

			Utils.UIHandler.sendMessage(newMessage);
		}
	}

	/**
	 * Convenience method to get the String resource from the resource file
	 * 
	 * @param resource
	 *            The resource to get
	 * @return The String resource
	 */
	public String getStringResource(int resource) {
		return Utils.getStringFromResource(resource, mContext);
	}

	/**
	 * Called before the request is performed
	 */
	protected void onPreHttpExecute() {
	}

	/**
	 * Called after the request has been performed
	 * 
	 * @param result
	 *            The input stream containing the response, or null in case of an error
	 */
	protected void onPostHttpExecute(InputStream result) {
	}

	/**
	 * Called when the request task is cancelled
	 */
	protected void onCancelledHttp() {
	}

	/**
	 * The HttpAsyncTask class is a sub class of AsyncTask. It performs the
	 * request in a background thread and passes the response to
	 * onPostHttpExecute
	 * 
	 */
	class HttpAsyncTask extends AsyncTask<String, Void, InputStream> {

		@Override
		protected void onPreExecute() {
			onPreHttpExecute();
		}

		@Override
		protected InputStream doInBackground(String... url) {

			return performRequest(url[0]);
		}

		@Override
		protected void onPostExecute(InputStream result) {
			if (result == null) {
				showErrorToast();
				mHttpRequestSuccessful = false;
			} else
				mHttpRequestSuccessful = true;

			onPostHttpExecute(result);
		}

		@Override
		protected void onCancelled() {
			onCancelledHttp();
		}

	}

}
