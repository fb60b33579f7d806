/*
 * Plays the device's part for tests under Robolectric. launch resolves the launcher activity
 * through the package manager, builds it and sets it up, then calls runServices so the services
 * that the activity asked for really run. runServices drains Robolectric's queues of stopped and
 * started service intents. It destroys or creates ServiceControllers kept in the running map under
 * the resolved class name. settle repeats rounds of running services, broadcasting scan results
 * and idling the main looper until no start is pending.
 */
package com.calroLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes Android's part under Robolectric, which records service starts but runs no service:
 * launches the activity that the manifest names MAIN/LAUNCHER, and hands each service intent that
 * the app sent to the service that the manifest declares for it.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/** The running services, by class name. */
	public final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Shared by all starts and incremented before use, so the first onStartCommand gets id 1 and
	 * every later one gets a new id.
	 */
	private int startId;

	public Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main)
				.setup().get();
		runServices();
		return activity;
	}

	/** Stops, then starts, the services that the app asked for since the last call. */
	public void runServices() throws Exception {
		// Stops are drained before starts, so a stop followed by a start of the same service in
		// one round ends with a fresh instance rather than a destroyed one.
		for (Intent i; (i = shadowApp.getNextStoppedService()) != null;) {
			ServiceController<? extends Service> stopped = running.remove(serviceName(i));
			if (stopped != null)
				stopped.destroy();
		}
		for (Intent i; (i = shadowApp.getNextStartedService()) != null;) {
			String name = serviceName(i);
			ServiceController<? extends Service> service = running.get(name);
			// A service that is already running is not created again; like on a device, it only
			// gets another onStartCommand.
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
				running.put(name, service);
			}
			service.withIntent(i).startCommand(0, ++startId);
		}
	}

	/**
	 * Runs the services and delivers broadcasts until the app starts no more services; each round
	 * the Wi-Fi reports the scan results that the test set, as a device does after a scan.
	 */
	public void settle() throws Exception {
		do {
			runServices();
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// Idling runs the receivers of the broadcast; any service they start is then seen by
			// the loop condition.
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowApp.peekNextStartedService() != null);
	}

	private String serviceName(Intent intent) {
		return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
	}
}
