/*
 * Robolectric tests that drive the real launcher and its follow fragment against a StubServer. The
 * server listens on the port of server_url and is reloaded from stubs/data.txt before every test,
 * so each test starts from the same targets, coins and done sets. A test launches, clicks buttons
 * and pumps the main looper until a toast, a name or an enabled button shows that a round trip
 * ended. It then checks both the screen and the server's in-memory maps. Tests named instagram
 * store login_id 1 before launch; the others keep the shipped 0.
 */
package com.mivario.dev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The follow screen as the launcher shows it, against the stand-in server with stubs/data.txt. */
@RunWith(RobolectricTestRunner.class)
public class FragFollowTest {
	/**
	 * Made again for every test, because follows and likes change its maps and the tests assert
	 * exact counts.
	 */
	private StubServer mServer;
	private Activity mActivity;

	@Before
	public void startServer() throws Exception {
		mServer = startStubServer();
	}

	@After
	public void stopServer() {
		// Frees the port, which the next test's server binds again.
		mServer.stop();
	}

	static StubServer startStubServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		// A path relative to the working directory the tests run in; pictures come from the pics
		// folder beside it.
		return new StubServer(URI.create(url).getPort(), new File("stubs/data.txt"));
	}

	/** Starts the launcher with these settings stored (null: the shipped ones) and waits for the first target. */
	static Activity launch(String settingInfo) throws Exception {
		// Written before the activity exists, so MainActivity finds the key and keeps this value.
		if (settingInfo != null)
			RuntimeEnvironment.getApplication().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("SettingInfo", settingInfo).commit();
		// setup() drives the activity through create, start and resume, so the fragment is on
		// screen when it returns.
		final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Stops when Follow turns on or when any toast appears, so a failed first load also ends
		// the wait, and the caller's checks decide.
		waitFor(() -> activity.findViewById(R.id.btnFollow).isEnabled() || ShadowToast.getTextOfLatestToast() != null);
		return activity;
	}

	/** Runs the main thread's messages until the condition holds, ten seconds at the most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Returns quietly after 1000 rounds of about 10 ms, so callers assert again afterwards;
		// the sleep lets worker threads finish and post before the next idle.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			// Robolectric keeps the main looper paused, so callbacks posted by WebService and
			// InstagramRequest run only here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Fails with both texts if the wait timed out.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void waitForName(final String name) throws Exception {
		waitFor(() -> name.equals(text(R.id.txtName)));
		assertEquals(name, text(R.id.txtName));
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private boolean pictureShown(int id) {
		ImageView view = (ImageView) mActivity.findViewById(id);
		// A visible view whose load failed has no drawable, so it counts as not shown.
		return view.getVisibility() == View.VISIBLE && view.getDrawable() != null;
	}

	private void click(int id, int times) {
		// performClick runs the listener right away; any request it starts still needs a wait.
		for (int i = 0; i < times; i++)
			mActivity.findViewById(id).performClick();
	}

	private boolean followEnabled() {
		return mActivity.findViewById(R.id.btnFollow).isEnabled();
	}

	@Test
	public void startStoresShippedSettingsAndShowsFirstPicture() throws Exception {
		mActivity = launch(null);
		// The setting_info resource must be exactly this JSON for the test to pass.
		assertEquals("{\"login_id\":0}", mActivity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("SettingInfo", null));
		assertTrue(pictureShown(R.id.imgProfile));
		assertTrue(followEnabled());
	}

	@Test
	public void followUserThenLikeMediaEarnCoins() throws Exception {
		mActivity = launch(null);
		// The first target, 101, is a user with flag Y. Following it pays 4 coins, and StubServer
		// raises its followed_by, field 4, from 950 to 951.
		click(R.id.btnFollow, 1);
		waitForToast("Mob! You earned +4 Coins!");
		assertEquals("951", mServer.targets.get("101")[4]);
		assertTrue(pictureShown(R.id.imgProfileForLike));
		// The next target, 201, is media with flag N. The like pays 2 coins and raises its likes,
		// field 3, to 42.
		click(R.id.btnFollow, 1);
		waitForToast("Mob! You earned +2 Coins!");
		assertEquals("42", mServer.targets.get("201")[3]);
		// 0 at the start, plus 4 and 2, makes 6.
		assertEquals(6, (int) mServer.coins.get("7"));
		// 100 was already in user 7's done set in the data, which is why the list never offered
		// it.
		assertEquals(new HashSet<>(Arrays.asList("100", "101", "201")), mServer.done.get("7"));
	}

	@Test
	public void refusedFollowAndMissingPicture() throws Exception {
		mActivity = launch(null);
		// Skips send no request, so only the follow below reaches the server, which refuses it.
		click(R.id.btnSkip, 3);
		click(R.id.btnFollow, 1);
		waitForToast("Your permission is invalid!");
		assertEquals(0, (int) mServer.coins.get("7"));
		click(R.id.btnSkip, 1);
		// Read at once, with no wait: ImageViewer blocks until its download ends, so the click has
		// already produced this toast.
		assertEquals("Networking Error", ShadowToast.getTextOfLatestToast());
		assertFalse(followEnabled());
	}

	@Test
	public void skipRecordsNothingAndPastTheEndEmpties() throws Exception {
		mActivity = launch(null);
		// Five skips run past every remaining target, which empties the screen.
		click(R.id.btnSkip, 5);
		assertEquals("You have followed everyone. Try again later", ShadowToast.getTextOfLatestToast());
		assertEquals("\nPost", text(R.id.txtPosts));
		assertFalse(followEnabled());
		// Skips recorded nothing: 0 coins, and the done set still holds only the one id from the
		// data.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(mServer.coins.get("7"), mServer.done.get("7").size()));
		// The screen made again on the same fragment fetches the list anew and starts at its first target.
		FragmentManager manager = ((FragmentActivity) mActivity).getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(android.R.id.content);
		manager.beginTransaction().detach(fragment).commit();
		// Runs the detach now, so the attach below builds the view afresh.
		manager.executePendingTransactions();
		manager.beginTransaction().attach(fragment).commit();
		manager.executePendingTransactions();
		waitFor(() -> followEnabled());
		assertTrue(followEnabled());
	}

	@Test
	public void backArrowLeaves() throws Exception {
		mActivity = launch(null);
		click(R.id.iv_back, 1);
		// True as soon as finish() has been called, before destroy runs.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void instagramShowsUserMediaAndPostsAgain() throws Exception {
		// Stored before launch, so login_id is 1 instead of the shipped 0.
		mActivity = launch("{\"login_id\":1}");
		waitForName("anna_b");
		// Each count is a number, a newline and a label, built from the user's media, followed_by
		// and follows in StubServer's reply.
		assertEquals(Arrays.asList("3\nPosts", "950\nFollowers", "180\nFollowings", "Coffee, trains and film cameras"),
				Arrays.asList(text(R.id.txtPosts), text(R.id.txtFollowers), text(R.id.txtFollowing), text(R.id.txtInfo)));
		assertTrue(pictureShown(R.id.imgProfile));
		click(R.id.btnSkip, 1);
		waitForName("carla.m");
		assertEquals("Morning light over the harbour", text(R.id.txtInfo));
		assertTrue(pictureShown(R.id.imgProfileForLike));
		click(R.id.btnSkip, 1);
		waitForName("ben_k");
		// Posts must be visible again on a user target that comes after a media one.
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.txtPosts).getVisibility());
	}

	@Test
	public void instagramFollowThenLikeAndRecord() throws Exception {
		mActivity = launch("{\"login_id\":1}");
		waitForName("anna_b");
		click(R.id.btnFollow, 1);
		waitForToast("Mob! You earned +4 Coins!");
		assertEquals("951", mServer.targets.get("101")[4]);
		waitForName("carla.m");
		click(R.id.btnFollow, 1);
		waitForToast("Mob! You earned +2 Coins!");
		assertEquals("42", mServer.targets.get("201")[3]);
		// 4 coins for the user follow plus 2 for the media like.
		assertEquals(6, (int) mServer.coins.get("7"));
	}

	@Test
	public void instagramUnknownIdIsInvalidPermission() throws Exception {
		mActivity = launch("{\"login_id\":1}");
		click(R.id.btnSkip, 1);
		waitForName("carla.m");
		click(R.id.btnSkip, 1);
		waitForName("ben_k");
		click(R.id.btnSkip, 1);
		// StubServer's Instagram API answers the third target with meta code 400, because its id
		// or kind doesn't match the data.
		waitForToast("Your permission is invalid!");
		// Media with no caption.
		click(R.id.btnSkip, 1);
		waitForName("carla.m");
		// A null caption must show as empty text.
		assertEquals("", text(R.id.txtInfo));
	}

	@Test
	public void instagramFailedRequestShowsErrorAndEmpties() throws Exception {
		mActivity = launch("{\"login_id\":1}");
		waitForName("anna_b");
		// Closing the port makes the next request fail to connect.
		mServer.stop();
		click(R.id.btnSkip, 1);
		// An empty name means the failure cleared the screen.
		waitForName("");
		// InstagramRequest passes on the exception's toString, which starts with its class name.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
		assertFalse(followEnabled());
	}
}
