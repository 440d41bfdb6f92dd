/*
 * Prints, without asserting, what the launched follow screen shows with the shipped settings, then
 * stops the server.
 */
package com.mivario.dev;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start command (README), not part of the test suite: starts the stand-in server, then the
 * launcher under Robolectric, and prints what the screen shows once the first target is in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	/**
	 * Has no assertions, so it passes whenever launch returns, even after the ten-second wait has
	 * run out.
	 */
	@Test
	public void launch() throws Exception {
		// Started first, because launch waits for Follow to turn on or for a toast, and those come
		// from the server's answers.
		StubServer server = FragFollowTest.startStubServer();
		Activity activity = FragFollowTest.launch(null);
		int[] ids = { R.id.txtName, R.id.txtPosts, R.id.txtFollowers, R.id.txtFollowing, R.id.txtInfo };
		for (int id : ids)
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' '));
		System.out.println("picture shown: " + (((ImageView) activity.findViewById(R.id.imgProfile)).getDrawable() != null));
		System.out.println("Follow enabled: " + activity.findViewById(R.id.btnFollow).isEnabled());
		// Null when no toast was shown.
		System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		server.stop();
	}
}
