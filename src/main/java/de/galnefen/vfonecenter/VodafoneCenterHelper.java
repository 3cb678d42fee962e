/*
 * Fetches a web account page, scrapes the used and allowed data volume from it, derives a usage
 * percentage and a billing period, and keeps the results in public fields that the screen reads.
 * The constructor loads the last saved values from private shared preferences. refresh starts a
 * background task that may first route the host over mobile data when on WiFi and then downloads
 * the page with Jsoup. The page is parsed on the main thread, after which the fields are saved and
 * the delegate is notified. Failures end the screen's busy state through MainActivity.get()
 * instead of calling the delegate.
 */
package de.galnefen.vfonecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import de.zenmevia.trafficmonitor1und1.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class VodafoneCenterHelper {
	/**
	 * Receives the parsed result; the task skips parsing when this is null.
	 */
	private VodafoneCenterHelperResponse vresponse = null;
	private Context context;
	/**
	 * Last built instance.
	 */
	private static VodafoneCenterHelper selfref = null;
	public static String vcenterUrl = "https://center.vodafone.de/vfcenter/index.html?browser=web";
	private static String APP_TAG = VodafoneCenterHelper.class.getSimpleName();
	
	/**
	 * Results of the last successful parse or of loadData; the screen reads these fields directly.
	 */
	public int usedPercent = 0;
	public float usedTraffic = 0;
	public String usedTrafficRaw = "";
	public String usedTrafficUnit = "Mbyte";
	public float limitTraffic = 0;
	public String limitTrafficRaw = "";
	public String limitTrafficUnit = "Gbyte";
	public String refreshdate = null;
	public Calendar refreshdateRaw = null;
	public String billingCycleFrom = "??";
	public String billingCycleTo = "??";
	public String billingCycle = "";

	private static String PREFS_NAME = "VCenterData";
	/**
	 * Prefix for every stored key, so a key reads like VCenterDataValusedPercent.
	 */
	private static String PREF_PREFIX_KEY = "VCenterDataVal";
	
	public VodafoneCenterHelper(VodafoneCenterHelperResponse delegate) {
		// Requires MainActivity.onCreate to have set its static handle, since the context comes
		// from it.
		this(delegate, MainActivity.get().getApplicationContext());
	}
	public VodafoneCenterHelper(VodafoneCenterHelperResponse delegate, Context ctx) {
		vresponse = delegate;
		selfref = this;
		context = ctx;
		// Fills the fields from storage, so a new instance holds the last saved values before any
		// fetch.
		loadData(ctx);
	}
	/**
	 * Fetches nothing when offline; refreshFinished then ends the progress indicator.
	 */
	public void refresh() {
		if(isOnline(context)) {
			// The download runs off the main thread; parsing resumes on the main thread in
			// onPostExecute.
			new InitDocumentTask().execute();
		} else if (MainActivity.get() != null) {
			MainActivity.get().refreshFinished();
		}
	}
	/**
	 * Writes every field except the raw page strings. refreshdateRaw must be non-null here, which
	 * onPostExecute ensures by setting it first. commit writes synchronously on the calling
	 * thread.
	 */
	private void saveData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(PREF_PREFIX_KEY+"usedPercent", usedPercent);
		editor.putFloat(PREF_PREFIX_KEY+"usedTraffic", usedTraffic);
		editor.putString(PREF_PREFIX_KEY+"usedTrafficUnit", usedTrafficUnit);
		editor.putFloat(PREF_PREFIX_KEY+"limitTraffic", limitTraffic);
		editor.putString(PREF_PREFIX_KEY+"limitTrafficUnit", limitTrafficUnit);
		editor.putString(PREF_PREFIX_KEY+"refreshdate", refreshdate);
		editor.putLong(PREF_PREFIX_KEY+"refreshdateRaw", refreshdateRaw.getTimeInMillis());
		editor.putString(PREF_PREFIX_KEY+"billingCycleFrom", billingCycleFrom);
		editor.putString(PREF_PREFIX_KEY+"billingCycleTo", billingCycleTo);
		editor.putString(PREF_PREFIX_KEY+"billingCycle", billingCycle);
		editor.commit();
	}
	private void loadData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		usedPercent = settings.getInt(PREF_PREFIX_KEY+"usedPercent", 0);
		usedTraffic = settings.getFloat(PREF_PREFIX_KEY+"usedTraffic", 0);
		// Defaults when nothing is stored are zero volumes and percent, units "M" and "G", "??"
		// cycle days and the refresh text "unknown".
		usedTrafficUnit = settings.getString(PREF_PREFIX_KEY+"usedTrafficUnit", "M");
		limitTraffic = settings.getFloat(PREF_PREFIX_KEY+"limitTraffic", 0);
		limitTrafficUnit = settings.getString(PREF_PREFIX_KEY+"limitTrafficUnit", "G");
		billingCycleFrom = settings.getString(PREF_PREFIX_KEY+"billingCycleFrom", "??");
		billingCycleTo = settings.getString(PREF_PREFIX_KEY+"billingCycleTo", "??");
		billingCycle = settings.getString(PREF_PREFIX_KEY+"billingCycle", "?? - ??");
		refreshdate = settings.getString(PREF_PREFIX_KEY+"refreshdate", "unknown");
		// refreshdateRaw is always non-null after loading; with no stored time it holds epoch
		// zero.
		refreshdateRaw = Calendar.getInstance();
		refreshdateRaw.setTimeInMillis(settings.getLong(PREF_PREFIX_KEY+"refreshdateRaw", 0));
	}

	private class InitDocumentTask extends AsyncTask<Void, Integer, Document> {
		@Override
		protected Document doInBackground(Void... params) {
			Document doc = null;
			if(isWifiConnection(context)) {
				// Tries to route the account host over mobile data while on WiFi; the fetch still
				// runs if this fails. It runs here, as it may wait up to 30 seconds.
				if (!forceMobileConnectionForAddress(context, VodafoneCenterHelper.vcenterUrl)) {
					// An empty progress update ends the busy state on the main thread, while the
					// download below is still attempted.
					publishProgress();
				}
			}
			Log.d(VodafoneCenterHelper.APP_TAG, "VCenter target for doc-init is: "+VodafoneCenterHelper.vcenterUrl);
			try {
				doc = Jsoup.connect(VodafoneCenterHelper.vcenterUrl).get();
			} catch (IOException e) {
				// Couldn't connect to Vodafone Center
				Log.d(VodafoneCenterHelper.APP_TAG, "URL-Not found");
				// The task then returns null and onPostExecute does nothing, so this progress
				// update is the only signal the screen gets.
				publishProgress();
			}
			return doc;
		}
		/**
		 * Ends the progress indicator on the main thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (MainActivity.get() != null) {
				MainActivity.get().refreshFinished();
			}
		}
		@Override
		protected void onPostExecute(Document document) {
			// A failed download has already ended the busy state from doInBackground.
			if(document == null)
				return;
			if(vresponse != null && selfref != null) {
				try {
					// Expects at least two matches, with the used volume first and the limit
					// second, each written as a number and a unit separated by one space.
					Elements selEl = document.select("div.data-info span.count");
					usedTrafficRaw = selEl.eq(0).text();
					String[] parts = usedTrafficRaw.split(" ");
					// A decimal comma becomes a dot, so "512,5 MB" parses to 512.5 with unit "MB";
					// a missing part or a bad number throws into the catch below.
					usedTraffic = Float.parseFloat(parts[0].replace(",", "."));
					usedTrafficUnit = parts[1];
					Log.d(VodafoneCenterHelper.APP_TAG, "Used Traffic: "+usedTraffic);
					Log.d(VodafoneCenterHelper.APP_TAG, "Used TrafficUnit: "+usedTrafficUnit);
					limitTrafficRaw = selEl.eq(1).text();
					parts = limitTrafficRaw.split(" ");
					limitTraffic = Float.parseFloat(parts[0].replace(",", "."));
					limitTrafficUnit = parts[1];
					Log.d(VodafoneCenterHelper.APP_TAG, "Limit Traffic: "+limitTraffic);
					Log.d(VodafoneCenterHelper.APP_TAG, "Limit TrafficUnit: "+limitTrafficUnit);
					
					
					float tf = 0;
					// Both volumes are scaled to the same unit before dividing. For example, 512
					// MB used against a 2 GB limit gives (512 / 1024) / 2 = 0.25, which becomes 25
					// percent. Any unit pair not listed leaves tf at 0 and yields 0 percent.
					if(usedTrafficUnit.equalsIgnoreCase("mb")
							&& limitTrafficUnit.equalsIgnoreCase("gb")) {
						tf = (usedTraffic / 1024) / (limitTraffic);
					}
					else {
						if(usedTrafficUnit.equalsIgnoreCase("mb")
								&& limitTrafficUnit.equalsIgnoreCase("mb")
								|| usedTrafficUnit.equalsIgnoreCase("gb")
								&& limitTrafficUnit.equalsIgnoreCase("gb")) {
								tf = (usedTraffic) / (limitTraffic);
						}
						else {
							if(usedTrafficUnit.equalsIgnoreCase("gb")
									&& limitTrafficUnit.equalsIgnoreCase("mb")) {
								tf = (usedTraffic) / (limitTraffic/1024);
							}
						}
					}
					tf *= 100;
					usedPercent = Math.round(tf);
					Log.d(VodafoneCenterHelper.APP_TAG, "Used Percent: "+usedPercent);
					
					Calendar tmpdate = Calendar.getInstance();
					refreshdate = DateFormat.getDateFormat(context).format(tmpdate.getTime()) + " " +
										  DateFormat.getTimeFormat(context).format(tmpdate.getTime());
					// Kept alongside the formatted text so saveData can persist it as
					// milliseconds.
					refreshdateRaw = tmpdate;
					
					String tmp = document.select("div.data-info p").eq(0).text();
					// Captures the day together with its trailing dot, such as "15.", so that dot
					// becomes the separator in billingCycle; when there is no match, the previous
					// value stays.
					Pattern p = Pattern.compile("([0-9]{1,2}[\\.]) Tag des laufenden Monats");
					Matcher m = p.matcher(tmp);
					if(m.find()) {
						billingCycleFrom = m.group(1);
					}
					p = Pattern.compile("([0-9]{1,2}[\\.]) Tag des Folgemonats");
					m = p.matcher(tmp);
					if(m.find()) {
						billingCycleTo = m.group(1);
					}
					CompileBillingCycle();
				
					// Saved before the delegate is notified, so the stored values match what the
					// screen then shows.
					saveData(context);
					vresponse.onVodafoneCenterHelperReady(VodafoneCenterHelper.this);
				} catch (Exception e) {
					if (MainActivity.get() != null) {
						MainActivity.get().refreshFinished();
					}
				}
			}
		}
		/**
		 * Helper method to compile billingCycle from fetched dates
		 */
		private void CompileBillingCycle() {
			// Anchors the period on today: if the start day lies after today, the period began
			// last month; otherwise it ends next month. With start "15." on day 10 of month 3 this
			// gives "15.02.Y - <to>03.Y", and on day 20 it gives "15.03.Y - <to>04.Y". Month 0 or
			// 13 wraps to 12 or 1 and moves the year.
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based, so this shifts them to 1 through 12.
			month += 1;
			int monthFrom=month;
			int monthTo=month;
			int yearFrom = year;
			int yearTo = year;
			
			int fromDay = 0;
			try {
				// An unparsable start day stays 0, which is never greater than today, so the
				// period then runs from this month to the next.
				fromDay = Integer.parseInt(billingCycleFrom.replace(".", ""));
			}catch(Exception e) {
				Log.i(APP_TAG, "cannot get from-day get default 0");
			}
			Log.d(APP_TAG, "FromDay:"+fromDay+" - day:"+day);
			if(fromDay > day) {
				monthFrom=month-1;
			}
			else {
				monthTo=month+1;
			}
			if(monthFrom == 0) {
				monthFrom=12;
				yearFrom=year-1;
			}
			if(monthFrom == 13) {
				monthFrom=1;
				yearFrom=year+1;
			}
			if(monthTo == 0) {
				monthTo=12;
				yearTo=year-1;
			}
			if(monthTo == 13) {
				monthTo=1;
				yearTo=year+1;
			}
			
			String monthFromOut = ""+monthFrom;
			// Pads one-digit months to two digits, so month 3 prints as "03".
			if(monthFrom < 10)
				monthFromOut = "0"+monthFrom;
			String monthToOut = ""+monthTo;
			if(monthTo < 10)
				monthToOut = "0"+monthTo;
			
			billingCycle = billingCycleFrom+""+monthFromOut+"."+yearFrom+" - "+billingCycleTo+""+monthToOut+"."+yearTo;
		}
	}
	
	/**
	 * Returns whether the network is online.
	 *
	 * @return {@code true} if the network is online, else {@code false}
	 */
	public boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	public boolean isWifiConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * Connects to the desired host over mobile network even when WiFi is active connected (thus using mobile data
	 * instead of WiFi).
	 * <p/>
	 * This is done in 4 steps:
	 * <ol>
	 * <li>Get ConnectivityManager reference and acquire the HIPRI mobile network in case it is not connected</li>
	 * <li>Extract target address to connect to</li>
	 * <li>Convert target address to 32-bit integer suitable to pass it to requestRouteToHost</li>
	 * <li>Request route to host over mobile network</li>
	 * </ol>
	 * 
	 * @param context - Context
	 * @param url     - URL or address to connect to
	 * @return true if no problems occured, otherwise false
	 */
	private boolean forceMobileConnectionForAddress(Context context, String url) {
		boolean resultBool;
		// Get ConnectionManager reference
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null) {
			Log.d(VodafoneCenterHelper.APP_TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			resultBool = false;
		} else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null) {
			Log.d(VodafoneCenterHelper.APP_TAG, "No TYPE_MOBILE_HIPRI network, cannot try to force a mobile connection");
			resultBool = false;
		} else {
			NetworkInfo.State networkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI)
					.getState();
			Log.d(VodafoneCenterHelper.APP_TAG, "TYPE_MOBILE_HIPRI network state: " + networkState);
			// Enum states are compared by ordinal; a HIPRI network that is already connected or
			// connecting needs no further setup.
			boolean isConnect = networkState.compareTo(NetworkInfo.State.CONNECTED) == 0;
			boolean isConnecting = networkState.compareTo(NetworkInfo.State.CONNECTING) == 0;
			if (isConnect || isConnecting) {
				// Already in requested connecting state or connecting right now
				resultBool = true;
			} else {
				// Acquire connection!
				int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
				Log.d(VodafoneCenterHelper.APP_TAG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
				
				// A result of -1 counts as failure and 0 as already active; any other value means
				// the request is in progress and still needs the route set up below.
				if (-1 == resultInt) {
					Log.e(VodafoneCenterHelper.APP_TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
					resultBool = false;
				} else if (resultInt == 0) {
					Log.d(VodafoneCenterHelper.APP_TAG, "No need to perform additional network settings");
					resultBool = true;
				} else {
					String hostStr = extractAddressFromUrl(url); // Destination
					Log.d(VodafoneCenterHelper.APP_TAG, "Source address: " + url);
					Log.d(VodafoneCenterHelper.APP_TAG, "Destination host address to route: " + hostStr);
					// Falls back to the whole string when no host part can be cut out.
					if (TextUtils.isEmpty(hostStr)){
						hostStr = url;
					}
					int hostAddress = lookupHost(hostStr);
					if (-1 == hostAddress) {
						Log.e(VodafoneCenterHelper.APP_TAG, "Wrong host address transformation, result was -1");
						resultBool = false;
					} else {
						// Wait some time needed to connection manager for waking up
						try {
							// Polls the HIPRI state once a second for up to 30 tries and stops
							// early once it is connected; an interrupt also ends the wait. The
							// route is requested in either case.
							for (int counter = 0; counter < 30; counter++) {
								NetworkInfo.State checkState = connectivityManager.getNetworkInfo(
										ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
								if (checkState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
									break;
								}
								Thread.sleep(1000);
							}
						} catch (InterruptedException e) {
							// Nothing
						}
						resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
						Log.d(VodafoneCenterHelper.APP_TAG, "requestRouteToHost result: " + resultBool);
						
						if (!resultBool) {
							Log.e(VodafoneCenterHelper.APP_TAG, "Wrong requestRouteToHost result: expected true, but was false");
						}
					}
				}
			}
		}
		
		return resultBool;
	}

	/**
	 * Remove protocol and path data from url
	 * 
	 * @param url
	 *            input url
	 * @return input url without protocol and data after host address (hostname or IP)
	 */
	public static String extractAddressFromUrl(String url) {
		String output = url;

		int slashes = output.indexOf("://");
		if (slashes > 0) {
			output = output.substring(slashes + 3);
		}

		int colon = output.indexOf(':');
		if (colon >= 0) {
			output = output.substring(0, colon);
		}

		int slash = output.indexOf('/');
		if (slash >= 0) {
			output = output.substring(0, slash);
		}

		int question = output.indexOf('?');
		if (question >= 0) {
			output = output.substring(0, question);
		}

		return output;
	}

	
	/**
	 * @param hostname
	 * 		  input hostname
	 * @return result of host address translation to InetAddress:
	 * <ul>
	 *  <li>the address as a little-endian 32-bit integer (like 16777343 for 127.0.0.1) if no problems</li>
	 *  <li>-1 if translation problems occured</li>
	 * </ul>
	 */
	private static int lookupHost(String hostname) {
	    // Allows the DNS lookup on the calling thread.
	    if (Build.VERSION.SDK_INT > 9) {
		    // The relaxed policy stays in force for the calling thread after this method returns.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException exception) {
			return -1;
		}
		byte[] addrBytes = inetAddress.getAddress();
		return ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
	}
}
