/*
 * Shares one AccountPageServer across both tests: it is built once before the class and stopped
 * after it. The tests print what the user would see rather than asserting it. Name-ascending order
 * runs the main screen before the widget. waitFor is also used by the other test classes to let
 * the app's background work land on the main thread.
 */
package de.zenmevia.trafficmonitor1und1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import accountpage.AccountPageServer;
import de.galnefen.vfonecenter.VodafoneCenterHelper;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: does the host's part under Robolectric. It serves the account page from the figures
 * given with -Dused, -DusedUnit, -Dlimit, -DlimitUnit and -DstartDay, opens the main screen, taps
 * refresh, then, on a fresh install, adds a home-screen widget and runs its update service.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Start {
	static AccountPageServer page;

	@BeforeClass
	public static void servePage() throws Exception {
		// Defaults are 512 MB of 2 GB with a cycle start on day 15. A non-numeric property throws
		// NumberFormatException, and no test runs.
		page = new AccountPageServer(Float.parseFloat(System.getProperty("used", "512")),
				System.getProperty("usedUnit", "MB"), Float.parseFloat(System.getProperty("limit", "2")),
				System.getProperty("limitUnit", "GB"), Integer.parseInt(System.getProperty("startDay", "15")));
	}

	@AfterClass
	public static void stopPage() {
		page.stop();
	}

	/** Lets the main looper run until done holds, as the app's threads report back. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each sleep, so a condition that already holds returns at
		// once. At most 200 rounds of 50 ms, about 10 s, pass before it returns without complaint.
		// Callers must therefore assert the outcome themselves. Idling after each sleep runs the
		// tasks the app's threads posted to the main looper.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void a_mainScreen() throws Exception {
		// The url is set before the activity exists, so the refresh below reads the page.
		VodafoneCenterHelper.vcenterUrl = page.url();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		printScreen("Main screen on opening", activity);

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> !activity.isRefreshing());
		printScreen("Main screen after refresh", activity);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw() put
		// real pixels into it for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Writing needs an existing target directory, which a Maven build provides.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the main screen: target/main-screen.png");
	}

	@Test
	public void b_widget() throws Exception {
		VodafoneCenterHelper.vcenterUrl = page.url();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Adding the widget runs the provider's update, which on a fresh install starts
		// UpdateWidgetService. That start is the intent taken below.
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		printWidget("Widget when added", widgets.getViewFor(widgetId));

		ServiceController<UpdateWidgetService> service = Robolectric.buildService(
				UpdateWidgetService.class, shadowOf(app).getNextStartedService());
		// Flags are 0 and the start id is 1. The service then works off the main thread until it
		// stops itself.
		service.create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		printWidget("Widget after the service's fetch", widgets.getViewFor(widgetId));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm the service planned is printed as a wall-clock time.
		System.out.println("Next service start planned for: "
				+ new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
		service.destroy();
	}

	/**
	 * "Balken" is the progress bar's value.
	 */
	private static void printScreen(String title, MainActivity activity) {
		System.out.println("== " + title);
		for (int id : new int[] {R.id.trafficData, R.id.billingCycle, R.id.update}) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		System.out.println("Balken: " + ((ProgressBar) activity.findViewById(R.id.usedPercentProgress)).getProgress());
	}

	private static void printWidget(String title, View widget) {
		System.out.println("== " + title + ": "
				+ ((TextView) widget.findViewById(R.id.progressTxt)).getText() + ", Balken: "
				+ ((ProgressBar) widget.findViewById(R.id.widgetVolProgress)).getProgress());
	}
}
