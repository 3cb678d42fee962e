/*
 * A started service that refreshes the traffic widgets and reschedules itself. Each start takes
 * the widget ids from the intent, or else all widgets of WidgetProvider, then either fetches new
 * data or redraws the stored values, depending on how long ago the last refresh was. It saves the
 * run time in SharedPreferences and sets an RTC alarm to start the service again sync_frequency
 * minutes later. onVodafoneCenterHelperReady draws every widget and stops the service. The static
 * selfref is set on start and cleared in onDestroy, so WidgetProvider can tell whether an instance
 * is live.
 */
package de.zenmevia.trafficmonitor1und1;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import de.galnefen.vfonecenter.VodafoneCenterHelper;
import de.galnefen.vfonecenter.VodafoneCenterHelperResponse;

import java.util.Calendar;

public class UpdateWidgetService extends Service implements VodafoneCenterHelperResponse {

    private final static String LOG = UpdateWidgetService.class.getSimpleName();
    private int[] allWidgetIds;
    private RemoteViews remoteViews = null;
    private AppWidgetManager appWidgetManager;
    /**
     * Interval in minutes, used both for the refresh check and for the next alarm; a value below
     * zero turns rescheduling off.
     */
    private int sync_frequency = 180;
    private final static String LASTRUN_NAME = "LASTRUN";
    
    private static UpdateWidgetService selfref = null;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	int retval = START_STICKY;
        // A null intent comes from a restart after the process was killed; nothing is drawn or
        // scheduled, and the service asks not to be restarted again.
        if (intent==null){
        	retval = START_NOT_STICKY;
        } else {
        	

        	selfref = this;
            
        	Log.i(LOG,"Called");
            appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            ComponentName thisWidget = new ComponentName(getApplicationContext(),
                    WidgetProvider.class);

            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // onEnabled starts the service without this extra, so it falls back to every widget of
            // this provider.
            if(allWidgetIds==null){
                allWidgetIds=widgetIds;
            }
            // Must exist before refreshData, which sets the progress bar on it.
            if(remoteViews == null){
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.widget);
            }

            Log.w(LOG, "onStart in service");
            refreshData();
            saveLastServiceRun();

            if (sync_frequency > -1) {
                Intent srvsIntent = new Intent(this,UpdateWidgetService.class);
                // FLAG_CANCEL_CURRENT drops any earlier pending start of this service, so repeated
                // starts leave a single alarm.
                PendingIntent pendingIntent   = PendingIntent.getService(this, 0, srvsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager	  = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // The next run counts from this run, saved just above, e.g. a run at 10:00 plus 180
                // minutes gives 13:00.
                Calendar calendar = loadLastServiceRun();
                calendar.add(Calendar.MINUTE, sync_frequency);
                // RTC does not wake a sleeping device; the alarm fires on the next wake-up.
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
            }            
        }
        return retval;
    }



    /**
     * The next check is due at the helper's last refresh time plus sync_frequency, e.g. 09:00 +
     * 180 minutes = 12:00; at 10:30 the fetch is skipped. With no stored refresh time the base is
     * now, so the fetch is put off for a full interval.
     */
    private void refreshData() {
        
    	
    	Calendar plannedCheck = getLastCheckCal();
    	plannedCheck.add(Calendar.MINUTE, sync_frequency);
    	Calendar calendarNow = Calendar.getInstance();
    	calendarNow.setTimeInMillis(System.currentTimeMillis());
    	VodafoneCenterHelper vcenter = new VodafoneCenterHelper(this, getApplicationContext());

    	if (calendarNow.after(plannedCheck)) {
    	
        remoteViews.setProgressBar(R.id.widgetVolProgress, 100, vcenter.usedPercent, true);

        if (vcenter!=null) {
            vcenter.refresh();
        }
    	} else {
    		long nowMillis = calendarNow.getTimeInMillis();
    		long plannedMillis = plannedCheck.getTimeInMillis();
    		// Whole minutes, truncated by integer division: 90.5 minutes are logged as 90.
    		long diff = (plannedMillis-nowMillis) / 1000L / 60L;
    		Log.d(LOG, "we are running before planned check - skip check and wait for mins:" + diff);
    		// Shows the stored values and stops, as after a fetch; the alarm starts the service again.
    		onVodafoneCenterHelperReady(vcenter);
    	}


    }

    /**
     * Load the time of the last service run (now if none was saved)
     */
    private Calendar loadLastServiceRun() {
    	Calendar cal = Calendar.getInstance();
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences(LASTRUN_NAME, Context.MODE_PRIVATE);
    	// The current time is the fallback when nothing was saved.
    	cal.setTimeInMillis(prefs.getLong("lastRun", cal.getTimeInMillis()));
    	return cal;
    }

    
    private void saveLastServiceRun() {
    	Calendar cal = Calendar.getInstance();
    	SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences(LASTRUN_NAME, Context.MODE_PRIVATE).edit();
    	prefs.putLong("lastRun", cal.getTimeInMillis());
    	// commit writes at once, so loadLastServiceRun, called next in onStartCommand, already
    	// reads this run.
    	prefs.commit();
    }
    
    /**
     * get last check time from vcenter helper if available
     */
    private Calendar getLastCheckCal () {
        VodafoneCenterHelper vcenter = new VodafoneCenterHelper(this, getApplicationContext());
        Calendar cal = null;
        if (vcenter.refreshdateRaw != null) {
        	cal = vcenter.refreshdateRaw;
        } else {
        	cal = Calendar.getInstance();
        	cal.setTimeInMillis(System.currentTimeMillis());
        }
        	
        // Returns a fresh copy, so the add() in refreshData does not move the helper's
        // refreshdateRaw.
        Calendar outcal = Calendar.getInstance();
        outcal.setTimeInMillis(cal.getTimeInMillis());
        
    	return outcal;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Started only, never bound.
        return null;
    }

    @Override
    public void onVodafoneCenterHelperReady(VodafoneCenterHelper vcenter) {
        Log.w(LOG, "vcenter refresh finished trying to update widget");

        // Uses the ids from the last onStartCommand. Each widget gets new views with a determinate
        // bar and the percentage text.
        for (int widgetId : allWidgetIds) {

            remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.widget);
            Log.w(LOG, "vcenter helper got info... updating progress to: " + vcenter.usedPercent);
            remoteViews.setProgressBar(R.id.widgetVolProgress, 100, vcenter.usedPercent, false);

            remoteViews.setTextViewText(R.id.progressTxt, vcenter.usedPercent + " %");

            Intent locIntent = new Intent(getApplicationContext(), WidgetProvider.class);

            locIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            locIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent;
            // its extras are overwritten, which is harmless because all of them carry the same id
            // array.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, locIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent infoIntent = new Intent(getApplicationContext(), MainActivity.class);

            PendingIntent pendingInfoIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
                    infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.info, pendingInfoIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        Log.w(LOG, "service update finished stopping service now!");
        // Leads to onDestroy, which clears selfref, so the next widget update starts the service
        // again.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i("service","service killed");
        selfref = null;
    }
    
    public static UpdateWidgetService get () {
    	return selfref;
    }



}
