/*
 * Tests MainActivity and VodafoneCenterHelper under Robolectric against a local AccountPageServer
 * page that renders the figures each test gives it. The static VodafoneCenterHelper.vcenterUrl is
 * shared state, so each test points it at its own page before starting a fetch. Fetches run off
 * the main thread, and the tests poll with Start.waitFor, which idles the main looper until the
 * app reports back. Results persist in the "VCenterData" shared preferences, so a second open of
 * the activity shows what the first fetch saved.
 */
package de.zenmevia.trafficmonitor1und1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import accountpage.AccountPageServer;
import de.galnefen.vfonecenter.VodafoneCenterHelper;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() drives the activity to its resumed, visible state, so view lookups and menu clicks
	 * work at once.
	 */
	private static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ProgressBar bar(MainActivity activity) {
		return (ProgressBar) activity.findViewById(R.id.usedPercentProgress);
	}

	/** Fetches the page through a helper of its own and hands back the helper once it reports. */
	private static VodafoneCenterHelper fetch(AccountPageServer page) throws Exception {
		return fetch(page, () -> {});
	}

	/**
	 * The helper's callback hands it to ready::set, so ready holds the helper only once it has
	 * reported. afterRefresh runs right after refresh() returns and before the wait, so a caller
	 * can time the call or change network state while the fetch is still pending. If the callback
	 * never fires within waitFor's 200 rounds, this returns null.
	 */
	private static VodafoneCenterHelper fetch(AccountPageServer page, Runnable afterRefresh) throws Exception {
		VodafoneCenterHelper.vcenterUrl = page.url();
		AtomicReference<VodafoneCenterHelper> ready = new AtomicReference<>();
		new VodafoneCenterHelper(ready::set, RuntimeEnvironment.getApplication()).refresh();
		afterRefresh.run();
		Start.waitFor(() -> ready.get() != null);
		// The page is stopped only after the helper has reported, because the fetch needs the
		// server up until then.
		page.stop();
		return ready.get();
	}

	@Test
	public void mainScreenShowsStoredValues() {
		// Keys are "VCenterDataVal" plus the field name. The activity reads them on opening, so
		// this test touches no network.
		RuntimeEnvironment.getApplication().getSharedPreferences("VCenterData", Context.MODE_PRIVATE).edit()
				.putInt("VCenterDataValusedPercent", 40)
				.putFloat("VCenterDataValusedTraffic", 2)
				.putString("VCenterDataValusedTrafficUnit", "GB")
				.putFloat("VCenterDataVallimitTraffic", 5)
				.putString("VCenterDataVallimitTrafficUnit", "GB")
				.putString("VCenterDataValbillingCycle", "3.11.2026 - 2.12.2026")
				.putString("VCenterDataValrefreshdate", "01.12.26 10:00")
				.putLong("VCenterDataValrefreshdateRaw", 1000).commit();

		MainActivity activity = open();

		// Floats print with one decimal (2 gives "2.0"), and "byte" is appended to the stored
		// unit.
		assertEquals("Prozent verbraucht: 40%\nVerbrauchtes Volumen: 2.0 GBbyte\nVolumen-Grenze: 5.0 GBbyte",
				text(activity, R.id.trafficData));
		assertEquals("Zeitraum: 3.11.2026 - 2.12.2026", text(activity, R.id.billingCycle));
		assertEquals("letztes Update: 01.12.26 10:00", text(activity, R.id.update));
		assertEquals(40, bar(activity).getProgress());
		assertFalse(activity.isRefreshing());
	}

	@Test
	public void refreshItemFetchesShowsAndSavesValues() throws Exception {
		// 512 MB of 2 GB: 512 / 2048 gives the 25 % checked below.
		AccountPageServer page = new AccountPageServer(512, "MB", 2, "GB", 15);
		VodafoneCenterHelper.vcenterUrl = page.url();
		MainActivity activity = open();

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);

		assertEquals(activity.getString(R.string.refreshProgress), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isRefreshing());
		assertTrue(bar(activity).isIndeterminate());
		// A fresh menu shows what onCreateOptionsMenu installs in the current state: a spinning
		// ProgressBar while refreshing, and no action view afterwards.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_refresh).getActionView() instanceof ProgressBar);

		Start.waitFor(() -> !activity.isRefreshing());
		page.stop();

		assertFalse(bar(activity).isIndeterminate());
		assertEquals(25, bar(activity).getProgress());
		String traffic = "Prozent verbraucht: 25%\nVerbrauchtes Volumen: 512.0 MBbyte\nVolumen-Grenze: 2.0 GBbyte";
		assertEquals(traffic, text(activity, R.id.trafficData));
		// The start day is 15 and the end day is 14. Month and year depend on today, so only the
		// shape of the text is checked.
		assertTrue(text(activity, R.id.billingCycle).matches("Zeitraum: 15\\.\\d\\d\\.\\d{4} - 14\\.\\d\\d\\.\\d{4}"));
		assertFalse(text(activity, R.id.update).contains("unknown"));
		menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(null, menu.findItem(R.id.menu_refresh).getActionView());

		// A second activity sees the same texts only if the fetch saved them to the preferences.
		MainActivity reopened = open();
		assertEquals(traffic, text(reopened, R.id.trafficData));
		assertEquals(text(activity, R.id.billingCycle), text(reopened, R.id.billingCycle));
		assertEquals(text(activity, R.id.update), text(reopened, R.id.update));
		assertEquals(25, bar(reopened).getProgress());
	}

	@Test
	public void percentFollowsTheUnitPairs() throws Exception {
		// Units are converted before dividing. 256 / 1024 MB gives 25, and 1 GB against 2048 MB
		// gives 50. 512 KB of 2 GB is about 0.02 %, which shows as 0.
		assertEquals(25, fetch(new AccountPageServer(256, "MB", 1024, "MB", 1)).usedPercent);
		assertEquals(75, fetch(new AccountPageServer(1.5f, "GB", 2, "GB", 1)).usedPercent);
		assertEquals(50, fetch(new AccountPageServer(1, "GB", 2048, "MB", 1)).usedPercent);
		assertEquals(0, fetch(new AccountPageServer(512, "KB", 2, "GB", 1)).usedPercent);
	}

	@Test
	public void billingCycleStartsLastMonthOrEndsNextMonth() throws Exception {
		// Calendar months are zero-based, hence the + 1 in the expected texts. Clones keep today
		// unchanged while one copy moves back a month and the other forward. Days print unpadded
		// and months zero-padded to two digits.
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_MONTH);
		Calendar lastMonth = (Calendar) today.clone();
		lastMonth.add(Calendar.MONTH, -1);
		Calendar nextMonth = (Calendar) today.clone();
		nextMonth.add(Calendar.MONTH, 1);

		// start day after today: the cycle began last month and ends this month
		assertEquals(String.format("%d.%02d.%d - %d.%02d.%d", day + 1, lastMonth.get(Calendar.MONTH) + 1,
				lastMonth.get(Calendar.YEAR), day, today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)),
				fetch(new AccountPageServer(1, "GB", 2, "GB", day + 1)).billingCycle);
		// start day today: the cycle began this month and ends next month
		int endDay = day > 1 ? day - 1 : 31;
		assertEquals(String.format("%d.%02d.%d - %d.%02d.%d", day, today.get(Calendar.MONTH) + 1,
				today.get(Calendar.YEAR), endDay, nextMonth.get(Calendar.MONTH) + 1, nextMonth.get(Calendar.YEAR)),
				fetch(new AccountPageServer(1, "GB", 2, "GB", day)).billingCycle);
	}

	@Test
	public void failedFetchEndsRefreshAndKeepsValues() throws Exception {
		// Two failures are tried in turn: a port whose server has already been stopped, and a
		// server that answers 200 with an empty body, so there are no counts to read.
		MainActivity activity = open();
		String shown = text(activity, R.id.trafficData);
		AccountPageServer unreachable = new AccountPageServer(1, "GB", 2, "GB", 1);
		unreachable.stop();
		HttpServer noCounts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noCounts.createContext("/", exchange -> {
			// A length of -1 tells HttpServer that the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		noCounts.start();

		// The url doubles as the assertion message, naming the case that failed. Each case must
		// end the refresh, stop the spinner and leave the earlier traffic text in place.
		for (String url : new String[] {unreachable.url(), "http://127.0.0.1:" + noCounts.getAddress().getPort()}) {
			VodafoneCenterHelper.vcenterUrl = url;
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			Start.waitFor(() -> !activity.isRefreshing());
			assertFalse(url, activity.isRefreshing());
			assertFalse(url, bar(activity).isIndeterminate());
			assertEquals(url, shown, text(activity, R.id.trafficData));
		}
		noCounts.stop(0);
	}

	/**
	 * The detailed state is looked up by the plain state's name, so CONNECTED maps to CONNECTED
	 * and DISCONNECTED to DISCONNECTED.
	 */
	private static void setNetwork(ConnectivityManager connectivity, int type, NetworkInfo.State state) {
		shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
	}

	@Test
	public void onWifiTheFetchStillRuns() throws Exception {
		// With Wi-Fi as the active network, a fetch of 512 MB of 2 GB must still arrive with 25 %.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// no mobile HIPRI network, as on a Wi-Fi-only tablet
		assertEquals(25, fetch(new AccountPageServer(512, "MB", 2, "GB", 1)).usedPercent);

		// HIPRI slow to connect: the wait for it holds up no caller
		setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkInfo.State.DISCONNECTED);
		// The check inside afterRefresh demands that refresh() return within 5 s even though HIPRI
		// is disconnected. HIPRI is then marked connected while the fetch is pending, and the
		// result must be 1 of 2 GB, that is 50 %.
		long start = System.currentTimeMillis();
		VodafoneCenterHelper helper = fetch(new AccountPageServer(1, "GB", 2, "GB", 1), () -> {
			assertTrue(System.currentTimeMillis() - start < 5000);
			setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkInfo.State.CONNECTED);
		});
		assertEquals(50, helper.usedPercent);
	}

	@Test
	public void extractAddressFromUrlKeepsOnlyTheHost() {
		// Scheme, port, path and query are dropped. An input without a scheme keeps everything
		// before the "?".
		assertEquals("center.example.de", VodafoneCenterHelper.extractAddressFromUrl(
				"https://center.example.de:8443/vfcenter/index.html?browser=web"));
		assertEquals("127.0.0.1", VodafoneCenterHelper.extractAddressFromUrl("127.0.0.1?x=1"));
	}
}
