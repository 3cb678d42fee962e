/*
 * Shows a data-usage summary with a progress bar and a banner ad. onCreate builds a
 * VodafoneCenterHelper, which loads the last saved values, and shows them at once. refreshData
 * marks the screen busy and asks the helper to fetch. The helper then reports back through
 * onVodafoneCenterHelperReady, or it ends the busy state through refreshFinished. The refreshing
 * flag and the progress bar are shared state changed on the main thread, and the menu is
 * invalidated after each change so the refresh item follows it.
 */
package de.galnefen.trafficmonitor1und1;

import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.zenmevia.trafficmonitor1und1.R;
import de.galnefen.vfonecenter.VodafoneCenterHelper;
import de.galnefen.vfonecenter.VodafoneCenterHelperResponse;

public class MainActivity extends SherlockActivity implements VodafoneCenterHelperResponse {
	// The publisher IDs
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String MyAdDevID = "YOUR_TEST_DEVICE_ID_1";
	public static final String GFAdDevID = "YOUR_TEST_DEVICE_ID_2";

	private final String APP_LOG = MainActivity.class.getSimpleName();
	/**
	 * Static handle returned by get(); the helper uses it to reach this screen and its application
	 * context.
	 */
	private static MainActivity selfref = null;
	private AdView adView;
	private boolean refreshing = false;
	
	VodafoneCenterHelper vcenter = null;
	ProgressBar pb;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be set before the helper is built, since the helper's one-argument constructor
		// takes its context from get().
		selfref = this;
		initAndAddAd();
		pb = (ProgressBar)findViewById(R.id.usedPercentProgress);
		vcenter = new VodafoneCenterHelper(this);
		// Shows the saved values first; a fetch is started here only when the helper holds no raw
		// refresh time.
		refreshValues(vcenter);
		if(vcenter.refreshdateRaw == null)
			refreshData();
	}
	public static MainActivity get() {
		return selfref;
	}
	private void initAndAddAd() {
		// The ad view is created and attached to the layout, which must happen on the main thread.
		ensureMainThread();
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(MyAdDevID).addTestDevice(GFAdDevID).build();
		
		adView.loadAd(adRequest);
		layout.addView(adView);
	}
	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity itself is torn down.
		adView.destroy();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// While a fetch runs, the refresh item shows a progress view instead of its icon;
		// refreshStarted and refreshFinished invalidate the menu so this is evaluated again.
		if(isRefreshing())
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.action_bar_progress);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		if(item.getItemId() == R.id.menu_refresh) {			
			refreshData();
		}
		else ret=super.onOptionsItemSelected(item);
		return ret;
	}
	public void refreshData() {
		// The busy state is set before the fetch starts, because refresh may call refreshFinished
		// at once when offline; in the reverse order the spinner would keep running.
		refreshStarted();
		vcenter.refresh();
		Toast.makeText(getApplicationContext(), getString(R.string.refreshProgress), Toast.LENGTH_SHORT).show();
	}
	public boolean isRefreshing() {
		return this.refreshing;
	}
	public void refreshStarted() {
		ensureMainThread();
		refreshing = true;
		pb.setIndeterminate(true);
		supportInvalidateOptionsMenu();
	}
	public void refreshFinished() {
		ensureMainThread();
		refreshing = false;
		pb.setIndeterminate(false);
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Throws only if the calling thread has a looper other than the main one; a thread with no
	 * looper passes this check.
	 */
	private void ensureMainThread() {
		Looper curLooper = Looper.myLooper();
		if (curLooper != null && curLooper != getMainLooper()) {
			throw new IllegalStateException("Only call this from your main thread.");
		}
	}
	
	@Override
	public void onVodafoneCenterHelperReady(VodafoneCenterHelper vcenter) {
		// Redraws with the fetched values before clearing the busy state.
		refreshValues(vcenter);
		refreshFinished();
	}
	private void refreshValues(VodafoneCenterHelper vcenter) {
		TextView traffData = (TextView) findViewById(R.id.trafficData);
		// Units are shown as stored with "byte" appended, so a stored "M" reads as "Mbyte".
		traffData.setText("Prozent verbraucht: "+vcenter.usedPercent+"%\n" +
				"Verbrauchtes Volumen: "+vcenter.usedTraffic+" "+vcenter.usedTrafficUnit+"byte\n" +
				"Volumen-Grenze: "+vcenter.limitTraffic+" "+vcenter.limitTrafficUnit+"byte");
		TextView billingCycle = (TextView) findViewById(R.id.billingCycle);
		billingCycle.setText("Zeitraum: " + vcenter.billingCycle);
		TextView update = (TextView) findViewById(R.id.update);
		update.setText("letztes Update: " + vcenter.refreshdate);
		pb.setProgress(vcenter.usedPercent);
		pb.refreshDrawableState();
	}
}
