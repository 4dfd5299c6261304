/*
 * Starts MainActivity from reset state and checks what its start wires together. It must register
 * itself as the main activity and add a fragment at the content view, with Facebook logged out. It
 * must also let FileManager create files, credit a pending promo reward and start analytics
 * tracking. It then checks that removeCurrentFragment takes the fragment away.
 */
package coinpirates.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.facebook.FacebookManager;
import com.fenvimex.util.FileManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.engine.ShadowGameActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startJoinsTheParts() {
		Context context = RuntimeEnvironment.getApplication();
		// A pending reward of 50 for an installed package is stored before start, so starting must
		// credit 50 coins.
		context.getSharedPreferences("com.fenvimex.platform.promo.PENDING", Context.MODE_PRIVATE).edit()
				.putString("com.fenvimex.platform.promo.PENDING", "nbprrwd=50&nbprsch=com.other.game&nbprlnk=https://launcher.example/other&nbprpid=p1").commit();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		shadowOf(context.getPackageManager()).installPackage(other);

		MainActivity activity = TestSupport.start();

		assertEquals(activity, MainActivity.getMainActivity());
		assertNotNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
		assertFalse(FacebookManager.isLoggedIn());
		int hFile = FileManager.getInstance().FileOpen("save.dat", 2);
		// The handle FileOpen returns is the name's hashCode, and the file is created in the files
		// directory.
		assertEquals("save.dat".hashCode(), hFile);
		assertTrue(new File(activity.getFilesDir(), "save.dat").exists());
		assertEquals(50, ShadowGameActivity.s_coins);
		assertTrue(EasyTracker.getInstance().getStartedActivities().contains(activity));

		activity.removeCurrentFragment();
		// The removal is committed as a transaction, so it is carried out before the fragment is
		// checked.
		activity.getFragmentManager().executePendingTransactions();
		assertEquals(null, activity.getFragmentManager().findFragmentById(android.R.id.content));
	}
}
