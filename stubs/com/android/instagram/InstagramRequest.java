/*
 * Small replacement of the Instagram client library's request (stubs/, not the real library): the
 * real HTTP GET or POST (form params) to the Instagram API stand-in on this machine (stubs/server),
 * made off the main thread, answered on the main thread.
 */
package com.android.instagram;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class InstagramRequest {
	/** The Instagram API's address: the stand-in server on this machine. */
	public static final String API_URL = "http://127.0.0.1:8765/v1";
	private final String mAccessToken;

	public InstagramRequest(String accessToken) {
		mAccessToken = accessToken;
	}

	public interface InstagramRequestListener {
		void onSuccess(String response);
		void onError(String error);
	}

	public void createRequest(final String method, final String url, final List<NameValuePair> params,
			final InstagramRequestListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String form = "access_token=" + URLEncoder.encode(mAccessToken, "UTF-8");
					if (params != null)
						for (NameValuePair param : params)
							form += "&" + param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
					boolean get = method.equals("GET");
					HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + url + (get ? "?" + form : "")).openConnection();
					connection.setRequestMethod(method);
					if (!get) {
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.getBytes("UTF-8"));
					}
					final String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(body);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e.toString());
						}
					});
				}
			}
		}).start();
	}
}
