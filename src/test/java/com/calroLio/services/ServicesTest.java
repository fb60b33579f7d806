/*
 * Robolectric tests of the two services working together, driven from outside as a device would
 * drive them: battery broadcasts, fake Wi-Fi scan results, and requests sent as a service start or
 * as a broadcast. After each stimulus, host.settle runs every started service and delivers scan
 * results until nothing new starts. One battery change can therefore run a whole check-and-train
 * exchange. Results are read from the replies broadcast with BattAppService.locI, from the
 * location rows in the database, and from notification 1.
 */
package com.calroLio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calroLio.AndroidHost;
import com.calroLio.CriticalGUI;
import com.calroLio.LocationDbAdapter;
import com.calroLio.LocationView;
import com.calroLio.R;
import com.calroLio.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Battery and Wi-Fi broadcasts, scan results and sounds are the device's part; everything else
 * runs through BattAppService and MLService as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private AndroidHost host;
	private LocationDbAdapter db;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		host = new AndroidHost();
		db = new LocationDbAdapter(host.app).open();
		notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Gives every MediaPlayer data source empty media info, so playback that the services
		// start does not fail under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Sets what the next Wi-Fi scans find: pairs of BSSID and signal level. */
	private void scanFinds(Object... bssidAndLevel) {
		List<ScanResult> results = new ArrayList<>();
		// Arguments alternate a String BSSID and an Integer level.
		for (int i = 0; i < bssidAndLevel.length; i += 2) {
			ScanResult result = new ScanResult();
			result.BSSID = (String) bssidAndLevel[i];
			result.level = (Integer) bssidAndLevel[i + 1];
			results.add(result);
		}
		// The shadow keeps returning these results for every later scan until they are replaced.
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	private void battery(int level, int plugged) throws Exception {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("plugged", plugged));
		// Idling delivers the battery broadcast before settle runs whatever services it started.
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
	}

	/** The replies that MLService broadcast to BattAppService, oldest first. */
	private List<Bundle> replies() {
		List<Bundle> replies = new ArrayList<>();
		// Every broadcast sent since the test began is kept, so the list grows across calls and
		// the newest reply is always last.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents())
			if (BattAppService.locI.equals(sent.getAction()))
				replies.add(sent.getExtras());
		return replies;
	}

	private List<String> modelBssids(long id) {
		List<String> bssids = new ArrayList<>();
		Cursor c = db.fetchLocationModel(id);
		for (boolean row = c.moveToFirst(); row; row = c.moveToNext())
			bssids.add(c.getString(c.getColumnIndex(LocationDbAdapter.KEY_BSSID)));
		c.close();
		return bssids;
	}

	/** Stores a place as MLService.persistModel does, from one reading of each network. */
	private long storePlace(String name, Object... bssidAndLevel) {
		long id = db.addLocation(name);
		for (int i = 0; i < bssidAndLevel.length; i += 2) {
			int level = (Integer) bssidAndLevel[i + 1];
			// A single reading passes the same level for all three stored signal values.
			db.storeSingleModel(id, (String) bssidAndLevel[i], level, level, level);
		}
		return id;
	}

	@Test
	public void pluggedInAtAnUnknownPlaceChecksThenTrainsIt() throws Exception {
		host.launch();
		scanFinds("00:aa", -50, "00:bb", -70);
		// Plugging into AC at a place with no stored rows gives two replies. First comes a check
		// that finds no name, then a train under a generated name starting with BATT that stores
		// both scanned networks.
		battery(80, BatteryManager.BATTERY_PLUGGED_AC);

		List<Bundle> replies = replies();
		assertEquals("check", replies.get(0).getString("action"));
		assertNull(replies.get(0).getString("name"));
		Bundle trained = replies.get(1);
		assertEquals("train", trained.getString("action"));
		assertTrue(trained.getString("name").startsWith("BATT"));
		long id = db.getLocationId(trained.getString("name"));
		assertEquals(id, trained.getLong("idd"));
		assertEquals(2, modelBssids(id).size());
		assertTrue(modelBssids(id).contains("00:aa"));
	}

	/** Sends MLService a request as BattAppService does, and returns its reply. */
	private Bundle request(String action, String name) throws Exception {
		Bundle request = new Bundle();
		request.putString("action", action);
		request.putString("returnIntent", BattAppService.locI);
		request.putString("name", name);
		// The package lets AndroidHost's manifest lookup find the service declared for locSend.
		host.app.startService(new Intent(BattAppService.locSend).setPackage(host.app.getPackageName())
				.putExtras(request));
		host.settle();
		List<Bundle> replies = replies();
		// Only the newest reply is returned, because earlier ones answered earlier requests.
		return replies.get(replies.size() - 1);
	}

	@Test
	public void trainStoresTheNamedPlaceThatALaterCheckFinds() throws Exception {
		scanFinds("00:aa", -50, "00:bb", -70);
		// Training stores the current scan under the given name. A later check with the same scan
		// finds it and raises its use count from 1 to 2.
		Bundle trained = request("train", "Office");
		long id = db.getLocationId("Office");
		assertEquals(id, trained.getLong("idd"));
		assertEquals(2, modelBssids(id).size());

		Bundle found = request("check", null);
		assertEquals("Office", found.getString("name"));
		assertEquals(id, found.getLong("idd"));
		assertEquals(2, db.getLastNumUse(id));
	}

	@Test
	public void checkNamesTheStoredPlaceAndCountsTheVisit() throws Exception {
		long home = storePlace("Home", "00:aa", -50, "00:bb", -70);
		scanFinds("00:aa", -50, "00:bb", -70);
		Bundle reply = request("check", null);
		assertEquals("Home", reply.getString("name"));
		// A scan identical to the stored place gives prob 1.0. The reply carries the place's idd,
		// cnt and lst after the visit has been counted.
		assertEquals(1.0, reply.getDouble("prob"), 1e-9);
		assertEquals(home, reply.getLong("idd"));
		assertEquals(2, reply.getInt("cnt"));
		assertTrue(reply.getLong("lst") > 0);
		assertEquals(2, db.getLastNumUse(home));

		scanFinds("00:cc", -40);
		// A scan that shares no network with the place names nothing and leaves the use count at
		// 2.
		assertNull(request("check", null).getString("name"));
		assertEquals(2, db.getLastNumUse(home));

		// a request may also come as a broadcast once earlier scans are done
		scanFinds("00:aa", -50, "00:bb", -70);
		// The action string is written out literally, so this checks the broadcast route declared
		// in the manifest.
		host.app.sendBroadcast(new Intent("com.microlocation.services.LOCATION").putExtra("action", "check")
				.putExtra("returnIntent", BattAppService.locI));
		host.settle();
		List<Bundle> replies = replies();
		assertEquals("Home", replies.get(replies.size() - 1).getString("name"));
	}

	@Test
	public void lowBatteryAtAKnownPlaceNotifiesOncePerHour() throws Exception {
		long home = storePlace("Home", "00:aa", -50);
		long work = storePlace("Work", "00:cc", -50);
		host.launch();
		scanFinds("00:aa", -50);
		// A level of 30 while unplugged at Home posts notification 1, whose intent opens
		// LocationView with Home's idd and name.
		battery(30, 0);

		Notification notice = shadowOf(notifications).getNotification(1);
		assertEquals(host.app.getString(R.string.notify), notice.tickerText.toString());
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(LocationView.class.getName(), opens.getComponent().getClassName());
		assertEquals(home, opens.getLongExtra("idd", -1));
		assertEquals("Home", opens.getStringExtra("name"));

		battery(29, 0);
		// A second low reading soon after posts nothing new: the very same Notification object is
		// still in place.
		assertSame(notice, shadowOf(notifications).getNotification(1));

		scanFinds("00:cc", -50);
		// After charging at Work and dropping back to 30, the notice names Work, so the earlier
		// Home notice does not block it.
		battery(80, BatteryManager.BATTERY_PLUGGED_AC);
		battery(30, 0);
		opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(work, opens.getLongExtra("idd", -1));
		assertEquals("Work", opens.getStringExtra("name"));
	}

	@Test
	public void pluggedInAtAPlaceMatchedBelowRetrainLevelRetrainsIt() throws Exception {
		long home = storePlace("Home", "00:aa", -50);
		host.launch();
		// Home's only stored network reads -80 against -50 stored, and four new networks appear.
		// Charging while Home matches weakly makes it retrain from this scan: it keeps its id,
		// gains all five networks, and then matches the same scan with prob 1.0.
		scanFinds("00:aa", -80, "00:b1", -70, "00:b2", -70, "00:b3", -70, "00:b4", -70);
		battery(90, BatteryManager.BATTERY_PLUGGED_USB);

		List<Bundle> replies = replies();
		assertEquals("retrain", replies.get(replies.size() - 1).getString("action"));
		assertEquals(home, db.getLocationId("Home"));
		assertEquals(5, modelBssids(home).size());
		assertEquals(1.0, request("check", null).getDouble("prob"), 1e-9);
	}

	@Test
	public void criticalLevelNotifiesAndOpensCriticalScreen() throws Exception {
		host.launch();
		// LOW_LEVEL itself counts as critical, so notice 1 opens CriticalGUI instead of a place.
		battery(BattAppService.LOW_LEVEL, 0);
		Notification notice = shadowOf(notifications).getNotification(1);
		assertNotNull(notice);
		assertEquals(host.app.getString(R.string.criticalNotification), notice.tickerText.toString());
		assertEquals(CriticalGUI.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Whether a notice posted now sounds and vibrates, with the given warn window saved. */
	private boolean alertsWithWindow(ServiceController<BattAppService> service, int startHour, int endHour, int endMin) {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putInt(Settings.KEY_START_HOUR, startHour).putInt(Settings.KEY_START_MIN, 0)
				.putInt(Settings.KEY_END_HOUR, endHour).putInt(Settings.KEY_END_MIN, endMin).commit();
		// The window is saved before startCommand, so the service has it when the notice is
		// posted.
		service.startCommand(0, 1);
		service.get().createAndSendNotification("low", new Bundle());
		// Vibration marks a notice that alerts; outside the window, vibrate is left null.
		return shadowOf(notifications).getNotification(1).vibrate != null;
	}

	@Test
	public void noticesSoundOnlyInsideTheWarnWindow() {
		ServiceController<BattAppService> service = Robolectric.buildService(BattAppService.class).create();
		TimeZone zone = TimeZone.getDefault();
		// Minutes since UTC midnight. An offset of 720 minus that value makes local time 12:00;
		// for example, at 09:30 UTC (570) the offset is +150 minutes.
		long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - minuteOfDay) * 60000, "noon")); // now is 12:00
		try {
			// Each window runs from start hour:00 to end hour:end minute, checked against a local
			// time of 12:00.
			assertTrue(alertsWithWindow(service, 11, 13, 0));
			assertFalse(alertsWithWindow(service, 13, 14, 0));
			assertTrue(alertsWithWindow(service, 11, 1, 0)); // across midnight
			// 22:00 to 07:00 crosses midnight but leaves out noon.
			assertFalse(alertsWithWindow(service, 22, 7, 0));
		assertTrue(alertsWithWindow(service, 13, 12, 30)); // across midnight, now in its second day
			assertTrue(alertsWithWindow(service, 13, 13, 0)); // equal times: all day
		} finally {
			// The default zone is restored so later tests see the real time zone.
			TimeZone.setDefault(zone);
		}
	}
}
