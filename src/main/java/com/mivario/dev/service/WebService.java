/*
 * Sends each action to the app's server as a GET on server_url and reads the whole reply on a
 * fresh thread per call. The reply then goes to the one WebServiceResponse on the main looper. A
 * success carries the action name, so a single listener can tell the four replies apart. Calls run
 * independently, so their replies can arrive in any order.
 */
package com.mivario.dev.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivario.dev.R;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the app's server (R.string.server_url) for one action, off the main thread, and hands the
 * reply back on the main thread.
 */
public class WebService {
	private Context mContext;
	private WebServiceResponse mResponse;

	public WebService(Context context, WebServiceResponse response) {
		mContext = context;
		mResponse = response;
	}

	public void requestGetFollowUsers(String userId) {
		request("getfollow5", "&user_id=" + userId);
	}

	public void requestGetFollowUserOnServer(String userId, String followid, String followuser) {
		// For example, user 7, target 101 and flag Y give
		// ?action=follow5&user_id=7&followid=101&followuser=Y.
		request("follow5", "&user_id=" + userId + "&followid=" + followid + "&followuser=" + followuser);
	}

	public void requestFollow(String followid) {
		request("follow", "&followid=" + followid);
	}

	public void requestLike(String followid) {
		request("like", "&followid=" + followid);
	}

	private void request(final String action, String params) {
		// Each params string starts with '&', because action has already opened the query.
		final String url = mContext.getString(R.string.server_url) + "?action=" + action + params;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null, error = null;
				try {
					// The \A delimiter makes the whole body a single token.
					response = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
				} catch (IOException e) {
					error = e.toString();
				}
				final String result = response, errorMsg = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A null error means the read worked, and result is never null then.
						if (errorMsg == null)
							mResponse.onSuccess(result, action);
						else
							mResponse.onFailure(errorMsg);
					}
				});
			}
		}).start();
	}
}
