/*
 * Tests WidgetProvider and UpdateWidgetService through Robolectric's AppWidgetManager shadow. The
 * stored percent and refresh time in "VCenterData" decide what widgets show and whether the
 * service fetches. "LASTRUN" holds the run time that the next alarm is planned from. The service
 * controller is kept in a field so that @After can destroy whichever service a test started.
 */
package de.zenmevia.trafficmonitor1und1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import accountpage.AccountPageServer;
import de.galnefen.vfonecenter.VodafoneCenterHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * A long, so products such as 181 * MINUTE stay long when taken from currentTimeMillis().
	 */
	private static final long MINUTE = 60 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Set by startService and destroyed after each test.
	 */
	private ServiceController<UpdateWidgetService> service;

	@After
	public void destroyService() {
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * The refresh time decides whether the service's start is due for a fetch.
	 */
	private void store(int usedPercent, long refreshdateRaw) {
		app.getSharedPreferences("VCenterData", Context.MODE_PRIVATE).edit()
				.putInt("VCenterDataValusedPercent", usedPercent)
				.putLong("VCenterDataValrefreshdateRaw", refreshdateRaw).commit();
	}

	/**
	 * Calls onStartCommand directly, after create(), to get its return value. The intent may be
	 * null.
	 */
	private int startService(Intent intent) {
		service = Robolectric.buildService(UpdateWidgetService.class, intent).create();
		return service.get().onStartCommand(intent, 0, 1);
	}

	private static String percentText(View widget) {
		return ((TextView) widget.findViewById(R.id.progressTxt)).getText().toString();
	}

	private static int bar(View widget) {
		return ((ProgressBar) widget.findViewById(R.id.widgetVolProgress)).getProgress();
	}

	@Test
	public void providerShowsStoredPercentWiresButtonsAndStartsService() {
		store(40, System.currentTimeMillis());

		// Adding the widget runs the provider's update, which shows the stored 40 % and records
		// the service start checked below.
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);

		View widget = widgets.getViewFor(widgetId);
		assertEquals("40 %", percentText(widget));
		assertEquals(40, bar(widget));
		// The refresh button broadcasts an update naming only this widget's id.
		widget.findViewById(R.id.refresh).performClick();
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(new int[] {widgetId}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		widget.findViewById(R.id.info).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());

		// After the service has been started, adding another widget records no further service
		// start.
		startService(started);
		shadowOf(app).clearStartedServices();
		widgets.createWidget(WidgetProvider.class, R.layout.widget);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void dueServiceStartFetchesUpdatesWidgetsAndPlansNextStart() throws Exception {
		// 512 MB of 2 GB gives 25 %, unlike the stored 10, so the widgets show whether a fetch
		// happened.
		AccountPageServer page = new AccountPageServer(512, "MB", 2, "GB", 1);
		VodafoneCenterHelper.vcenterUrl = page.url();
		// Refreshed 181 minutes ago, longer ago than the 180 minutes after which the next start is
		// planned, so this start fetches.
		store(10, System.currentTimeMillis() - 181 * MINUTE);
		// A last run 30 minutes ago must be overwritten by this run's time, as checked after the
		// fetch.
		app.getSharedPreferences("LASTRUN", Context.MODE_PRIVATE).edit()
				.putLong("lastRun", System.currentTimeMillis() - 30 * MINUTE).commit();
		// Two widgets, so every one of them, not only the first, must get the new percent.
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 2);

		long before = System.currentTimeMillis();
		startService(new Intent(app, UpdateWidgetService.class));
		Start.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		page.stop();

		for (int id : ids) {
			assertEquals("25 %", percentText(widgets.getViewFor(id)));
			assertEquals(25, bar(widgets.getViewFor(id)));
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// RTC schedules by wall-clock time, and the trigger is exactly 180 minutes after the saved
		// run.
		assertEquals(AlarmManager.RTC, alarm.type);
		long savedRun = app.getSharedPreferences("LASTRUN", Context.MODE_PRIVATE).getLong("lastRun", 0);
		assertTrue(savedRun >= before);
		assertEquals(savedRun + 180 * MINUTE, alarm.triggerAtTime);
	}

	@Test
	public void serviceSkipsFetchBeforeItIsDueAndIgnoresNullIntent() throws Exception {
		// Refreshed only 10 minutes ago, so no fetch is expected and no page is served.
		store(10, System.currentTimeMillis() - 10 * MINUTE);
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		startService(new Intent(app, UpdateWidgetService.class));
		// Gives any stray work time to post, then runs it, before checking that the widget still
		// shows the stored 10 %.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("10 %", percentText(widgets.getViewFor(widgetId)));

		// The first service is destroyed here because startService replaces the field, and @After
		// destroys only the newer one.
		service.destroy();
		assertEquals(Service.START_NOT_STICKY, startService(null));
	}
}
