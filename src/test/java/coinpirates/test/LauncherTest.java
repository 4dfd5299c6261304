/*
 * Drives the launcher browser dialogs, the game menu and promo page, and the promo reward through
 * MainActivity. Browser dialogs are found as the latest shown dialog, and their WebView has view
 * id 1. Actions that call System.exit run inside TestSupport.trapExit, which returns the exit
 * status. Installed games are simulated by registering a MAIN/LAUNCHER activity in the package
 * manager. Several checks need TestSupport.idle or waitFor, because dismiss callbacks, the game
 * list and the promo page arrive later on the main looper.
 */
package coinpirates.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.gamelauncher.BrowserBuilder;
import com.fenvimex.gamelauncher.GameLauncherManager;
import com.fenvimex.platform.BeePromoReward;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.engine.ShadowGameActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * The tests rely on four parts of this string. The 100 is credited as coins. com.other.game is
	 * the package whose installation gates the reward. The https link is opened in a browser. The
	 * id p7 is swapped for p8 to try a second promo.
	 */
	private static final String REWARD = "nbprrwd=100&nbprsch=com.other.game&nbprlnk=https://launcher.example/other&nbprpid=p7";

	private MainActivity mActivity;
	/**
	 * The listener appends one word per callback, so the order in which the browser reports show,
	 * page finished and dismiss can be asserted.
	 */
	private final List<String> mHeard = new ArrayList<String>();
	private final BrowserBuilder.BrowserListener mListener = new BrowserBuilder.BrowserListener() {
		@Override
		public void onShowBrowser(WebView webView) {
			mHeard.add("show");
		}

		@Override
		public void onPageFinished(WebView webView) {
			mHeard.add("finished");
		}

		@Override
		public void onDismissBrowser() {
			mHeard.add("dismiss");
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mActivity = TestSupport.start();
	}

	private static WebView shownWebView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails the test if the latest dialog was already closed.
		assertTrue(dialog.isShowing());
		return (WebView) dialog.findViewById(1);
	}

	/** Makes the package an installed app with a launcher activity. */
	private static void installLauncherApp(Context context, String packageName) {
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		// With a LAUNCHER filter, a launch intent resolves for the package. The tests need this
		// for installed games to be marked, opened and rewarded.
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void openUrlShowsEachFormOfTheBrowser() throws Exception {
		// In the three-NO_TEXT_BUTTON form, views 3, 4 and 5 exist, and clicking view 5 closes the
		// dialog.
		BrowserBuilder.OpenUrl(mActivity, "https://launcher.example/a", BrowserBuilder.NO_TEXT_BUTTON, BrowserBuilder.NO_TEXT_BUTTON, BrowserBuilder.NO_TEXT_BUTTON, mListener);
		Dialog first = ShadowDialog.getLatestDialog();
		WebView webView = shownWebView();
		assertEquals("https://launcher.example/a", shadowOf(webView).getLastLoadedUrl());
		assertNotNull(first.findViewById(3));
		assertNotNull(first.findViewById(4));
		// The client is called directly to simulate the page finishing, which yields the finished
		// callback.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://launcher.example/a");
		first.findViewById(5).performClick();
		assertFalse(first.isShowing());
		// The dismiss callback is heard only after the main looper runs its queued work.
		TestSupport.idle();
		assertEquals("[show, finished, dismiss]", mHeard.toString());

		Object page = new Object();
		// In this form the given object is registered as the FenvimexJS interface, and view 2 is
		// absent.
		BrowserBuilder.OpenUrl(mActivity, "https://launcher.example/b", page, mListener);
		Dialog second = ShadowDialog.getLatestDialog();
		assertNull(second.findViewById(2));
		assertSame(page, shadowOf(shownWebView()).getJavascriptInterface("FenvimexJS"));

		BrowserBuilder.OpenUrl(mActivity, "https://launcher.example/c", android.R.string.cancel, android.R.string.ok, android.R.string.cancel);
		// Opening a browser closes the one already showing.
		assertFalse(second.isShowing());
		webView = shownWebView();
		assertEquals("https://launcher.example/c", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/d");
		// Here a link to another host loads inside the same WebView.
		assertEquals("https://elsewhere.example/d", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void menuOpensOtherSitesInTheDevicesBrowser() {
		GameLauncherManager.RevealMenu();
		WebView webView = shownWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Links on the launcher's own host load in the menu's WebView and start no activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://launcher.example/android/More.html"));
		assertEquals("https://launcher.example/android/More.html", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		// Any other host is handled by returning true. The WebView keeps its page, and an
		// ACTION_VIEW intent opens the link outside the app.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
		assertEquals("https://launcher.example/android/More.html", shadowOf(webView).getLastLoadedUrl());
		Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://elsewhere.example/page", view.getDataString());
	}

	@Test
	public void menuShowsOnceUntilHidden() {
		GameLauncherManager.RevealMenu();
		Dialog menu = ShadowDialog.getLatestDialog();
		WebView webView = shownWebView();
		assertEquals("https://launcher.example/android/GameLauncher.html", shadowOf(webView).getLastLoadedUrl());
		// The menu page talks to a GameLauncherManager through the FenvimexJS interface.
		assertTrue(shadowOf(webView).getJavascriptInterface("FenvimexJS") instanceof GameLauncherManager);

		GameLauncherManager.RevealMenu();
		// A second reveal while the menu shows builds no new dialog.
		assertSame(menu, ShadowDialog.getLatestDialog());

		GameLauncherManager.HideMenu();
		assertFalse(menu.isShowing());
		// The test idles the main looper before revealing again, after which a new dialog is
		// built.
		TestSupport.idle();
		GameLauncherManager.RevealMenu();
		assertTrue(ShadowDialog.getLatestDialog() != menu);
	}

	@Test
	public void pageListsTheOtherGamesMarkingInstalledOnes() throws Exception {
		installLauncherApp(mActivity, "com.installed.game");
		GameLauncherManager.RevealMenu();
		WebView webView = shownWebView();
		final List<String> loaded = new ArrayList<String>();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loaded.add(url);
			}
		});
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

		GameLauncherManager page = (GameLauncherManager) shadowOf(webView).getJavascriptInterface("FenvimexJS");
		page.loadGameList("<games>"
				+ "<game app='com.new.game' download='https://launcher.example/new' image='https://launcher.example/new.png' tag='NEW'>"
				+ "<title lang='ja'>Atarashii</title><title lang='en'>New Game</title><description lang='en'>It's new</description></game>"
				+ "<game app='com.fenvimex.coinpirates' download='d' image='i' tag='t'><title lang='en'>Coin Pirates</title></game>"
				+ "<game app='com.installed.game' download='https://launcher.example/inst' image='img' tag='INS'><title lang='en'>Installed</title></game>"
				+ "</games>");
		// loadGameList works off the calling thread. gameListXmlData stays set until that work is
		// done, so the loop waits up to 500 x 20 ms, ten seconds.
		Field pending = GameLauncherManager.class.getDeclaredField("gameListXmlData");
		pending.setAccessible(true);
		for (int i = 0; i < 500 && pending.get(page) != null; i++) {
			Thread.sleep(20);
		}
		// The list reaches the page only on the UI thread.
		assertEquals("https://launcher.example/android/GameLauncher.html", shadowOf(webView).getLastLoadedUrl());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded.size() == 3;
			}
		});
		// The page is first told to clear its list, then given one addGameData call per game that
		// is shown.
		assertEquals("javascript:removeGameData('all')", loaded.get(0));
		// The coinpirates entry is left out. The English title is chosen over the ja one, the
		// apostrophe is escaped with a backslash, and the last argument is false for a game that
		// is not installed.
		assertEquals("javascript:addGameData('com.new.game','https://launcher.example/new','New Game','https://launcher.example/new.png','It\\'s new','NEW',false)", loaded.get(1));
		// With no description the text null is passed in quotes, and true marks the game installed
		// through installLauncherApp.
		assertEquals("javascript:addGameData('com.installed.game','https://launcher.example/inst','Installed','img','null','INS',true)", loaded.get(2));
	}

	@Test
	public void pageOpensAnInstalledGameOrItsDownload() {
		installLauncherApp(mActivity, "com.installed.game");
		GameLauncherManager.RevealMenu();
		final GameLauncherManager page = (GameLauncherManager) shadowOf(shownWebView()).getJavascriptInterface("FenvimexJS");

		page.installGame("https://launcher.example/inst");
		// installGame opens the download address with ACTION_VIEW.
		Intent download = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://launcher.example/inst", download.getDataString());

		Integer status = TestSupport.trapExit(new Runnable() {
			@Override
			public void run() {
				page.openGame("com.installed.game");
			}
		});
		// openGame launches the installed package, finishes the activity and exits with status 0;
		// trapExit stops the exit.
		assertEquals(Integer.valueOf(0), status);
		assertEquals("com.installed.game", shadowOf(mActivity).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void promoPageShowsFromItsOwnThreadAndIsLetGoOnDismiss() throws Exception {
		GameLauncherManager.ShowPromo();
		// ShowPromo builds its dialog off the test thread, so right after the call none exists;
		// waitFor polls for it.
		assertNull(ShadowDialog.getLatestDialog());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		assertEquals("https://launcher.example/android/GamePromo.html", shadowOf(shownWebView()).getLastLoadedUrl());

		ShadowDialog.getLatestDialog().dismiss();
		TestSupport.idle();
		Field current = BrowserBuilder.class.getDeclaredField("currentBrowserDialog");
		current.setAccessible(true);
		// After dismissal and an idle looper, BrowserBuilder no longer holds the dialog.
		assertNull(current.get(BrowserBuilder.getInstance()));
	}

	@Test
	public void promoRewardIsGivenOncePerPromoWhenItsAppIsInstalled() {
		ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
		// A browser that handles https VIEW intents is registered so the promo link can resolve to
		// an activity.
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("https");
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(browser, view);

		Integer status = TestSupport.trapExit(new Runnable() {
			@Override
			public void run() {
				// Called while com.other.game is not installed, this stores the reward, opens its
				// link, removes the content fragment, finishes the activity and exits with status
				// 0.
				BeePromoReward.getInstance().recordPendingReward(REWARD, true);
			}
		});
		assertEquals(Integer.valueOf(0), status);
		assertEquals(REWARD, BeePromoReward.getInstance().getPendingReward());
		assertEquals("https://launcher.example/other", shadowOf(mActivity).getNextStartedActivity().getDataString());
		assertTrue(mActivity.isFinishing());
		mActivity.getFragmentManager().executePendingTransactions();
		assertNull(mActivity.getFragmentManager().findFragmentById(android.R.id.content));

		installLauncherApp(mActivity, "com.other.game");
		// Another promo id is refused while p7 is still pending.
		assertFalse(BeePromoReward.getInstance().recordPendingReward(REWARD.replace("p7", "p8"), true));
		// Starting again with the app now installed credits the pending 100 coins and empties the
		// record.
		TestSupport.start();
		assertEquals(100, ShadowGameActivity.s_coins);
		assertEquals("", BeePromoReward.getInstance().getPendingReward());

		shadowOf(mActivity.getPackageManager()).removePackage("com.other.game");
		// Recording p7 again is accepted, but it was already paid: after reinstalling and
		// restarting, the coins stay at 100 and the record is emptied.
		assertTrue(BeePromoReward.getInstance().recordPendingReward(REWARD, false));
		installLauncherApp(mActivity, "com.other.game");
		TestSupport.start();
		assertEquals(100, ShadowGameActivity.s_coins);
		assertEquals("", BeePromoReward.getInstance().getPendingReward());
	}
}
