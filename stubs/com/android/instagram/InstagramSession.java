/*
 * Stand-in for the Instagram client library's session (stubs/, not the real library): Instagram
 * sign-in is not rebuilt, so this session is always signed in with the stand-in server's token.
 */
package com.android.instagram;

import android.content.Context;

public class InstagramSession {
	public InstagramSession(Context context) {
	}

	public String getAccessToken() {
		return "stand-in-token";
	}
}
