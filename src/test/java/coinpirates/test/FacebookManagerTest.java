/*
 * Robolectric tests of FacebookManager's login, data transfers to the engine, requests and
 * dialogs. setUp loads the server's gift config, two friends and two app requests, then starts the
 * activity. ShadowFacebookManager records each engine callback and each value handed to the
 * engine. TestSupport.waitFor polls until a condition holds.
 */
package coinpirates.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.coinpirates.common.ProgressDialogEx;
import com.fenvimex.facebook.FacebookManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.engine.ShadowFacebookManager;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	/**
	 * Login is treated as complete once the app requests callback has reached the engine; the
	 * login test shows it arrives after the friend list.
	 */
	private static final Callable<Boolean> APP_REQUESTS_CAME = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return ShadowFacebookManager.s_callbacks.contains("receivedAppRequestsCallback");
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		GameServer.setGiftConfig("gift=coins:10");
		// The second friend has only an id and a name, and the second request has no sender, so
		// missing fields are covered.
		Request.setFriends(new JSONArray("[{id:'f1',name:'Ann Lee',first_name:'Ann',last_name:'Lee',installed:true},{id:'f2',name:'Bo'}]"));
		Request.setAppRequests(new JSONArray("[{id:'r1',from:{id:'f1',name:'Ann Lee'}},{id:'r2'}]"));
		TestSupport.start();
	}

	private static void login() throws Exception {
		FacebookManager.login(true);
		TestSupport.waitFor(APP_REQUESTS_CAME);
		// Clearing leaves each test only the callbacks that its own calls cause.
		ShadowFacebookManager.s_callbacks.clear();
	}

	@Test
	public void loginOpensTheSessionAndFetchesConfigFriendsAndRequests() throws Exception {
		// login(false) with no session yet leaves the user logged out.
		FacebookManager.login(false);
		assertFalse(FacebookManager.isLoggedIn());

		FacebookManager.login(true);
		// login(true) shows the progress dialog while the requests run; the dialog is gone once
		// the app requests arrive.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialogEx && progress.isShowing());
		TestSupport.waitFor(APP_REQUESTS_CAME);
		assertTrue(FacebookManager.isLoggedIn());
		assertFalse(progress.isShowing());
		assertEquals(Arrays.asList("receivedFriendListCallback", "receivedAppRequestsCallback"), ShadowFacebookManager.s_callbacks);

		// With the token cleared, login(false) still logs in and fetches the requests again.
		Session.getActiveSession().closeAndClearTokenInformation();
		ShadowFacebookManager.s_callbacks.clear();
		FacebookManager.login(false);
		TestSupport.waitFor(APP_REQUESTS_CAME);
		assertTrue(FacebookManager.isLoggedIn());
	}

	@Test
	public void friendsReachTheEngineOnceWithTheConfig() throws Exception {
		login();
		FacebookManager.transferFriendListToNative();
		assertEquals("gift=coins:10", ShadowFacebookManager.s_config);
		// Missing names come out empty, and a missing installed flag comes out as false.
		assertEquals(Arrays.asList("f1,Ann Lee,Ann,Lee,true", "f2,Bo,,,false"), ShadowFacebookManager.s_friends);

		// After a reset, a second transfer hands the engine neither config nor friends.
		ShadowFacebookManager.reset();
		FacebookManager.transferFriendListToNative();
		assertNull(ShadowFacebookManager.s_config);
		assertTrue(ShadowFacebookManager.s_friends.isEmpty());
	}

	@Test
	public void appRequestsAreFetchedNowAndHandedOnWithASender() throws Exception {
		login();
		Request.setAppRequests(new JSONArray("[{id:'r3',from:{id:'f2',name:'Bo'}},{id:'r4'}]"));
		// A delay of 0 fetches at once; the request without a sender, r4, is not handed on.
		FacebookManager.downloadAppRequests(0);
		TestSupport.waitFor(APP_REQUESTS_CAME);
		FacebookManager.transferAppRequestsToNative();
		assertEquals(Arrays.asList("r3,f2,Bo"), ShadowFacebookManager.s_appRequests);
	}

	@Test
	public void appRequestsAreFetchedAfterAPositiveDelay() throws Exception {
		login();
		long start = System.currentTimeMillis();
		// With a 1.5 second delay, nothing has arrived after 1.2 seconds, and the arrival comes at
		// least 1500 ms after the call.
		FacebookManager.downloadAppRequests(1.5f);
		Thread.sleep(1200);
		TestSupport.idle();
		assertFalse(APP_REQUESTS_CAME.call());
		TestSupport.waitFor(APP_REQUESTS_CAME);
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}

	@Test
	public void helpRequestIsSentToTheGivenFriendsOnly() throws Exception {
		login();
		// Both ids in the comma list go into the request's to field.
		FacebookManager.sendHelpRequest("Help me!", "f1,f2");
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowFacebookManager.s_helpRequestSent != null;
			}
		});
		assertTrue(ShadowFacebookManager.s_helpRequestSent);
		assertEquals("f1,f2", Request.getSentRequests().getJSONObject(0).getString("to"));
		assertEquals("Help me!", Request.getSentRequests().getJSONObject(0).getString("message"));

		// An empty friend list reports false to the engine and sends no second request.
		FacebookManager.sendHelpRequest("Help me!", "");
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ShadowFacebookManager.s_helpRequestSent;
			}
		});
		assertEquals(1, Request.getSentRequests().length());
	}

	@Test
	public void deletedRequestReachesTheEngineWithItsErrorFlag() throws Exception {
		login();
		// Deleting r1 the first time reports no error; deleting it again reports the same id with
		// the error flag set.
		deleteAndHandOn("r1");
		assertEquals("r1", ShadowFacebookManager.s_deletedRequestId);
		assertFalse(ShadowFacebookManager.s_deletedRequestIdError);

		deleteAndHandOn("r1");
		assertEquals("r1", ShadowFacebookManager.s_deletedRequestId);
		assertTrue(ShadowFacebookManager.s_deletedRequestIdError);
	}

	/**
	 * Waits for the delete callback before passing the result on to the engine.
	 */
	private static void deleteAndHandOn(String requestId) throws Exception {
		ShadowFacebookManager.s_callbacks.clear();
		FacebookManager.deleteAppRequest(requestId);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowFacebookManager.s_callbacks.contains("deleteAppRequestCallback");
			}
		});
		FacebookManager.deleteAppRequestInNative();
	}

	@Test
	public void countAndErrorDialogsShowTheirMessage() throws Exception {
		// The count is placed into the message, so 3 gives "3 selected!".
		FacebookManager.showSelectFriendCountDialog(3);
		TestSupport.idle();
		assertEquals("3 selected!", shownMessage());

		// A null response given to the private callback shows the generic error text.
		Constructor<?> callback = Class.forName("com.fenvimex.facebook.FacebookManager$AppRequestsCallback").getDeclaredConstructor();
		callback.setAccessible(true);
		((Request.Callback) callback.newInstance()).onCompleted(null);
		TestSupport.idle();
		assertEquals("Facebook error", shownMessage());

		Field instance = FacebookManager.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		Method showErrorDialog = FacebookManager.class.getDeclaredMethod("showErrorDialog", String.class);
		showErrorDialog.setAccessible(true);
		ShadowAlertDialog.reset();
		// For these two messages, showErrorDialog shows no dialog.
		showErrorDialog.invoke(instance.get(null), "JSON parse failed");
		showErrorDialog.invoke(instance.get(null), "HTTP 500");
		TestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void recreatedActivityKeepsTheSession() throws Exception {
		// The session is saved into the bundle and then cleared, so the check after recreation
		// depends on the state restored from the bundle.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		login();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Session.setActiveSession(null);

		Robolectric.buildActivity(MainActivity.class).setup(saved);
		assertTrue(FacebookManager.isLoggedIn());
	}
}
