/*
 * Draws the traffic widgets and hands the actual fetch to UpdateWidgetService. On each update it
 * fills every widget of this provider with the percentage the helper has stored. It wires the
 * refresh button to send an update broadcast back to this provider and the info button to open
 * MainActivity. It then starts the service with all widget ids, unless UpdateWidgetService.get()
 * reports a live instance. No data is fetched here.
 */
package de.zenmevia.trafficmonitor1und1;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import de.galnefen.vfonecenter.VodafoneCenterHelper;
import de.galnefen.vfonecenter.VodafoneCenterHelperResponse;

public class WidgetProvider extends AppWidgetProvider implements VodafoneCenterHelperResponse {
    private static final String ACTION_CLICK = "ACTION_CLICK";
	

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        ComponentName thisWidget = new ComponentName(context,
                WidgetProvider.class);

        // The loop covers every widget of this provider, not just the ids passed in; the refresh
        // intent below carries the passed ids.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        VodafoneCenterHelper vcenter = new VodafoneCenterHelper(this, context);

        for (int widgetId : allWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            Log.w("Widget", "onWidgetUpdate");
            remoteViews.setProgressBar(R.id.widgetVolProgress, 100, vcenter.usedPercent, false);

            remoteViews.setTextViewText(R.id.progressTxt, vcenter.usedPercent + " %");

            Intent intent = new Intent(context, WidgetProvider.class);

            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent infoIntent = new Intent(context, MainActivity.class);

            PendingIntent pendingInfoIntent = PendingIntent.getActivity(context, 0, 
                    infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.info, pendingInfoIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        Log.w("1und1Widget","onUpdate method called");

        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        // A running service keeps the ids it got at its own start and draws those.
        if (UpdateWidgetService.get()==null) {
        	Log.w("1und1Widget","starting service");
        	context.startService(intent);
        } else {
        	Log.w("1und1Widget","skip starting service .... allready running");
        }
    }

    @Override
    public void onEnabled(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        if (UpdateWidgetService.get()==null) {
        	Log.w("1und1Widget","starting service");
        	context.startService(intent);
        } else {
        	Log.w("1und1Widget","skip starting service .... allready running");
        }
    }
    
    /**
     * Left empty because this class never calls refresh; it only implements the interface so it
     * can be passed to the helper's constructor.
     */
    @Override
    public void onVodafoneCenterHelperReady(VodafoneCenterHelper vcenter) {
    }


}
