package de.zenmevia.trafficmonitor1und1;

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

import de.galnefen.vfonecenter.VodafoneCenterHelper;
import de.galnefen.vfonecenter.VodafoneCenterHelperResponse;

/**
 * Screen that shows the stored traffic figures and starts a refresh; the helper reports back
 * through onVodafoneCenterHelperReady.
 */
public class MainActivity extends SherlockActivity implements VodafoneCenterHelperResponse {

	private final String APP_LOG = MainActivity.class.getSimpleName();

	// ad unit id
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	// google test device hash 
	public static final String GFAdDevID		= "YOUR_TEST_DEVICE_ID_1";
	// my test device hash
	public static final String MyAdDevID	= "YOUR_TEST_DEVICE_ID_2";
	// The View with the BannerAd.
	private AdView adView;
	private boolean refreshing = false;
	ProgressBar pb;

	VodafoneCenterHelper vcenter = null;

	/**
	 * Holds the last created instance so that other code can reach it through get(); it is never
	 * cleared here.
	 */
	private static MainActivity selfref = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set before the first refresh so that callers of get() see this instance while the fetch
		// runs.
		selfref = this;
		initAndAddAd();

		pb = (ProgressBar) findViewById(R.id.usedPercentProgress);

		vcenter = new VodafoneCenterHelper(this);
		// Shows stored values at once; when nothing is stored yet, only a fetch below fills them
		// in.
		refreshValues(vcenter);

		// no stored data yet, fetch it now

		if (vcenter.refreshdateRaw == null) {
			refreshData();
		}

	}

	public static MainActivity get () {
		return selfref;
	}


	private void initAndAddAd () {
		ensureMainThread();
		final LinearLayout layout 	= (LinearLayout)findViewById(R.id.adLayout);	
		// Create an ad.
		adView = new AdView(this);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);
		// Create an ad request. Check your logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(MyAdDevID)
		.addTestDevice(GFAdDevID).build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		layout.addView(adView);
	}


	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);

		// The menu is rebuilt by supportInvalidateOptionsMenu, so the spinner follows the
		// refreshing flag on every rebuild.
		if (isRefreshing()) {
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.action_bar_progress);
		}

		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == R.id.menu_refresh) {
			refreshData();
		} else {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}


	public void refreshData () {

		refreshStarted();

		// Marks the refresh as running before the request is sent, so the spinner is already up
		// when the reply arrives.
		vcenter.refresh();

		Toast.makeText(getApplicationContext(), getString(R.string.refreshProgress), Toast.LENGTH_SHORT).show();
	}


	public boolean isRefreshing () {
		return refreshing;
	}

	public void refreshStarted () {
		ensureMainThread();
		refreshing = true;
		pb.setIndeterminate(true);

		supportInvalidateOptionsMenu();
	}

	public void refreshFinished () {
		ensureMainThread();
		refreshing = false;
		pb.setIndeterminate(false);

		supportInvalidateOptionsMenu();
	}


	private void ensureMainThread () {
		// Throw an exception if we're not running on the main/UI thread.
		Looper myLooper = Looper.myLooper();
		// A thread without a looper passes this check, so only a thread with a different looper
		// throws.
		if (myLooper != null && myLooper != getMainLooper()) {
			throw new IllegalStateException("Only call this from your main thread.");
		}
	}


	@Override
	public void onVodafoneCenterHelperReady(VodafoneCenterHelper vcenter) {
		// The indeterminate state is cleared first, since the bar ignores setProgress while it is
		// indeterminate; then the values are shown, so the bar shows the new percentage.
		refreshFinished();
		refreshValues(vcenter);

	}


	private void refreshValues (VodafoneCenterHelper vcenter) {

		TextView traffData = (TextView) findViewById(R.id.trafficData);
		traffData.setText("Prozent verbraucht: " + String.valueOf(vcenter.usedPercent) 
				+ "%\n" + "Verbrauchtes Volumen: " + String.valueOf(vcenter.usedTraffic) + " " + vcenter.usedTrafficUnit + "byte"
				+ "\nVolumen-Grenze: " + String.valueOf(vcenter.limitTraffic) + " " + vcenter.limitTrafficUnit + "byte");

		TextView billingCycle = (TextView) findViewById(R.id.billingCycle);
		billingCycle.setText("Zeitraum: " + vcenter.billingCycle);

		TextView update = (TextView) findViewById(R.id.update);
		update.setText("letztes Update: " + vcenter.refreshdate);
		
		// The bar uses the same usedPercent as the text above, so both always agree.
		pb.setProgress(vcenter.usedPercent);
		pb.refreshDrawableState();

	}



}
