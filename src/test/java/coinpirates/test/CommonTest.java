/*
 * Robolectric tests of the common helpers: the charge response parser, the label and value spinner
 * adapter, both progress dialogs, the connection status and the analytics calls that feed two
 * trackers. Each test starts from TestSupport.reset. Tests that need an Activity get one from
 * TestSupport.start or build a MainActivity themselves.
 */
package coinpirates.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.coinpirates.R;
import com.fenvimex.coinpirates.charge.ChargeInfoXmlParser;
import com.fenvimex.coinpirates.common.LabelValueBean;
import com.fenvimex.coinpirates.common.LabelValueSpinnerAdapter;
import com.fenvimex.coinpirates.common.ProgressDialogEx;
import com.fenvimex.coinpirates.common.SystemInfo;
import com.fenvimex.platform.analytics.NBGoogleAnalytics;
import com.fenvimex.util.CustomProgressDialog;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Before
	public void setUp() throws Exception {
		// Resets the shared test state before each test.
		TestSupport.reset();
	}

	/**
	 * Two charge elements are separated by an unknown note element. parse keeps the second one,
	 * and its non-numeric quantity "many" comes out as 0.
	 */
	@Test
	public void chargeResponseGivesTheLastCharge() throws Exception {
		String response = "<responseData><charge><id>1</id><charge_code>A</charge_code><item_type>1</item_type><quantity>5</quantity></charge>"
				+ "<note>x</note><charge><id>2</id><charge_code>B</charge_code><item_type>3</item_type><quantity>many</quantity></charge></responseData>";
		ChargeInfoXmlParser.ChargeInfoEntity charge = new ChargeInfoXmlParser(new ByteArrayInputStream(response.getBytes("UTF-8"))).parse();
		assertEquals("ChargeInfoEntity [chargeCode=B, id=2, itemType=3, quantity=0]", charge.toString());
		// The unknown element is logged under the tag TOKU.
		assertEquals("Unknown Tag:note", ShadowLog.getLogsForTag("TOKU").get(0).msg);
		// The BufferedReader constructor parses the same text to the same result.
		charge = new ChargeInfoXmlParser(new BufferedReader(new StringReader(response))).parse();
		assertEquals("2", charge.id);

		// A response with no charge element yields null.
		assertNull(new ChargeInfoXmlParser(new BufferedReader(new StringReader("<responseData/>"))).parse());
		try {
			// A mismatched end tag must surface as a RuntimeException, not as a checked exception.
			new ChargeInfoXmlParser(new BufferedReader(new StringReader("<responseData><charge></id></responseData>"))).parse();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * simple_spinner_item holds its label in the view with id text1.
	 */
	private static String text(android.view.View view) {
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	/**
	 * Two items given to the constructor and two added through add give four rows;
	 * getPositionByValue searches them in order.
	 */
	@Test
	public void spinnerShowsLabelsAndFindsValues() {
		MainActivity activity = TestSupport.start();
		ArrayList<LabelValueBean> items = new ArrayList<LabelValueBean>();
		items.add(new LabelValueBean("One", "1"));
		items.add(new LabelValueBean("Nothing", null));
		LabelValueSpinnerAdapter adapter = new LabelValueSpinnerAdapter(activity, android.R.layout.simple_spinner_item, items);
		adapter.add("Two", "2");
		adapter.add("Uno", "1");
		Spinner spinner = new Spinner(activity);
		spinner.setAdapter(adapter);
		// Index 2 is "Two", because the constructor's items come first.
		spinner.setSelection(2);
		activity.setContentView(spinner);
		// Idling lets the spinner lay out, so getSelectedView has a view.
		TestSupport.idle();

		assertEquals("Two", text(spinner.getSelectedView()));
		assertEquals("One", text(adapter.getDropDownView(0, null, spinner)));
		assertEquals(4, adapter.getCount());
		// "Uno" at index 3 also holds "1", but the first match, index 0, is returned.
		assertEquals(0, adapter.getPositionByValue("1"));
		// A null value is matched by the item whose value is null.
		assertEquals(1, adapter.getPositionByValue(null));
		assertEquals(2, adapter.getPositionByValue("2"));
		// -1 means no item holds the value.
		assertEquals(-1, adapter.getPositionByValue("9"));
	}

	/**
	 * show returns a dialog that is already showing, is not cancelable, is dimmed to 0.1 and spins
	 * its image without end.
	 */
	@Test
	public void progressDialogSpinsItsImageWithALightDim() {
		MainActivity activity = TestSupport.start();
		ProgressDialogEx dialog = ProgressDialogEx.show(activity, null, null);
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		ImageView image = (ImageView) dialog.findViewById(R.id.progress_image);
		assertEquals(R.drawable.hachi_guru, shadowOf(image.getDrawable()).getCreatedFromResId());
		Animation spin = image.getAnimation();
		assertTrue(spin instanceof RotateAnimation);
		assertEquals(Animation.INFINITE, spin.getRepeatCount());
		assertEquals(0.1f, dialog.getWindow().getAttributes().dimAmount, 0.001f);
		dialog.dismiss();

		// The test runs on the main thread, where runOnUiThread runs its action at once, so no
		// idling is needed between these calls and the checks.
		activity.startProgress();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialogEx && progress.isShowing());
		activity.dismissProgress();
		assertFalse(progress.isShowing());
	}

	@Test
	public void customProgressDialogCentresAnIndeterminateBar() {
		CustomProgressDialog dialog = new CustomProgressDialog(TestSupport.start());
		dialog.show();
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		ProgressBar bar = (ProgressBar) layout.getChildAt(0);
		assertTrue(bar.isIndeterminate());
		// getRules is indexed by rule; TRUE at CENTER_IN_PARENT means the bar is centred.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
	}

	/**
	 * Status codes as asserted: 1 for Wi-Fi, 2 for mobile, and 0 for no active network or before a
	 * context is set.
	 */
	@Test
	public void connectionStatusFollowsTheActiveNetwork() {
		assertEquals(0, SystemInfo.getInternetConnectionStatus());
		Context context = RuntimeEnvironment.getApplication();
		SystemInfo.setContext(context);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, SystemInfo.getInternetConnectionStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, SystemInfo.getInternetConnectionStatus());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, SystemInfo.getInternetConnectionStatus());
	}

	@Test
	public void analyticsReachBothTrackers() {
		// setup runs create, start and resume, so onStart has called activityStart before any
		// event is tracked.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		NBGoogleAnalytics.trackEvent("shop", "open", "coins", 7L);
		List<String[]> events = EasyTracker.getTracker().getEvents();
		// The last event's fields are joined with commas; the long 7 arrives as the string "7".
		assertEquals("shop,open,coins,7", String.join(",", events.get(events.size() - 1)));
		List<Map<String, String>> parameters = FlurryAgent.getEventParameters();
		assertEquals("shop", FlurryAgent.getEventNames().get(parameters.size() - 1));
		// Copying into a TreeMap sorts the keys, so the compared text has a fixed order.
		assertEquals("{action=open, category=shop, label=coins, value=7}", new TreeMap<String, String>(parameters.get(parameters.size() - 1)).toString());

		Transaction transaction = new Transaction();
		NBGoogleAnalytics.trackTransaction(transaction);
		List<Transaction> transactions = EasyTracker.getTracker().getTransactions();
		// The same Transaction object must reach the tracker.
		assertSame(transaction, transactions.get(transactions.size() - 1));
		// Stopping runs onStop, whose activityStop call marks this activity as stopped.
		controller.pause().stop();
		assertTrue(EasyTracker.getInstance().getStoppedActivities().contains(controller.get()));
	}
}
