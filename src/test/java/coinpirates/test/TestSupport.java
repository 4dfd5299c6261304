/*
 * Provides helpers shared by the tests. reset clears the static state of the engine, Facebook,
 * file, media and server helpers, and puts the app's singletons back by reflection. start runs
 * MainActivity through Robolectric's setup lifecycle. idle and waitFor run the main looper's
 * queued work, and trapExit turns System.exit into a returned status. Each test calls reset before
 * start, so no state carries over from an earlier test.
 */
package coinpirates.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.coinpirates.common.SystemInfo;
import com.fenvimex.gamelauncher.BrowserBuilder;
import com.fenvimex.gamelauncher.GameLauncherManager;
import com.fenvimex.platform.BeePromoReward;
import com.fenvimex.util.ExternalStorageManager;
import com.fenvimex.util.FileManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import standin.engine.ShadowExternalStorageManager;
import standin.engine.ShadowFacebookManager;
import standin.engine.ShadowFileManager;
import standin.engine.ShadowGameActivity;
import standin.media.MediaProvider;
import standin.server.GameServer;

/** What each test starts from: the stand-ins emptied, the app's singletons as at a new process. */
final class TestSupport {
	static void reset() throws Exception {
		ShadowGameActivity.reset();
		ShadowFacebookManager.reset();
		ShadowFileManager.reset();
		ShadowExternalStorageManager.reset();
		MediaProvider.s_scannedPaths.clear();
		GameServer.start();
		GameServer.reset();
		Session.setActiveSession(null);
		Request.setFriends(new JSONArray());
		Request.setAppRequests(new JSONArray());
		// These private statics are set by name. A renamed field makes getDeclaredField throw
		// NoSuchFieldException, which fails the setup of every test.
		setStatic(BeePromoReward.class, "s_cInstance", null);
		setStatic(GameLauncherManager.class, "instance", null);
		setStatic(BrowserBuilder.class, "instance", null);
		setStatic(FileManager.class, "s_cInstance", null);
		// The two flags are put back to not yet set and not writeable.
		setStatic(ExternalStorageManager.class, "initiallyWriteableNotYetSet", true);
		setStatic(ExternalStorageManager.class, "initiallyWriteable", false);
		SystemInfo.setContext(null);
	}

	static MainActivity start() {
		// setup runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, including ones posted by other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's work until the condition holds; fails after ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round idles first, so work posted from background threads runs before the
			// condition is checked.
			idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds at the last
			// moment still passes.
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the action with System.exit trapped; gives the exit status, or null when it did not exit. */
	@SuppressWarnings("removal")
	static Integer trapExit(Runnable action) {
		// A one-element array lets the anonymous manager record the status.
		final Integer[] status = { null };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops the exit. The exception is swallowed, and finally removes the
				// manager even if the action fails.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}
}
