/*
 * Robolectric tests of the app's screens, run against a real LocationDbAdapter and the default
 * shared preferences. Each test gets a fresh AndroidHost, so a screen that starts or stops
 * BattAppService can be checked through host.running after runServices. Helpers store places
 * straight through the adapter, pick options-menu items by title and read the activity that was
 * started next. Each test drives one screen, then inspects the stored rows, the saved preferences,
 * the started intent or the latest toast.
 */
package com.calroLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calroLio.services.BattAppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The exact toast text that both stop tests expect once the service is stopped; it is compared
	 * as is.
	 */
	private static final String STOPPED = "\u76d1\u89c6\u670d\u52a1\u5df2\u505c\u6b62";
	/**
	 * The key under which AndroidHost.running holds the battery service, because the host keys
	 * services by resolved class name.
	 */
	private static final String BATT = BattAppService.class.getName();
	private AndroidHost host;
	private LocationDbAdapter db;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		host = new AndroidHost();
		// The screens read this same database, so rows stored here show up in them and their
		// writes can be read back here.
		db = new LocationDbAdapter(host.app).open();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Stores a place and its model rows as MLService.persistModel does. */
	private long storePlace(String name, String... bssids) {
		// Each BSSID gets one model row with the same fixed values. A place given no BSSIDs has no
		// model rows at all, which is the empty case the viewer test relies on.
		long id = db.addLocation(name);
		for (String bssid : bssids)
			db.storeSingleModel(id, bssid, -60, -50, -70);
		return id;
	}

	private static void clickMenu(Activity activity, int title) {
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so an item is
		// found by its displayed title and selected as if it came from the options panel.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(activity.getString(title)));
	}

	private static String shownText(Activity activity) {
		// Assumes that the content view's first child is a TextView, as it is on the start and
		// critical screens.
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	private Class<?> nextActivity(Activity from) throws Exception {
		// Reads and consumes the next started activity, so calling it after each menu click checks
		// only that click's target.
		return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startScreenStartsBatteryServiceAndItsMenuOpensEachScreen() throws Exception {
		Activity start = host.launch();
		assertTrue(start instanceof BatGUI);
		assertEquals(start.getString(R.string.intro), shownText(start));
		// launch already ran the services, so this entry shows that the start screen asked for
		// BattAppService when it was created.
		assertTrue(host.running.containsKey(BATT));

		clickMenu(start, R.string.menuView);
		assertEquals(LocationViewer.class, nextActivity(start));
		clickMenu(start, R.string.menuSettings);
		assertEquals(Settings.class, nextActivity(start));
		clickMenu(start, R.string.menuDonate);
		assertEquals(start.getString(R.string.donate),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickMenu(start, R.string.menuStop);
		// The stop item only requests the stop; runServices delivers it and removes the entry from
		// running.
		host.runServices();
		assertFalse(host.running.containsKey(BATT));
		assertEquals(STOPPED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowsTheSavedValuesAndOnLeavingSavesThemAndRestartsTheBatteryService() throws Exception {
		host.launch();
		// Kept so the test can show that the service is created again after leaving settings, not
		// just left running.
		Object before = host.running.get(BATT);
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = screen.get();
		RadioGroup level = settings.findViewById(R.id.alertLevel);
		EditText text = settings.findViewById(R.id.levelText);
		TimePicker startTime = settings.findViewById(R.id.startTime);
		// With no saved preferences, the screen shows level 40 and a window from 9 to 21.
		assertEquals(R.id.level40, level.getCheckedRadioButtonId());
		assertEquals("40", text.getText().toString());
		assertEquals(9, (int) startTime.getCurrentHour());
		assertEquals(21, (int) ((TimePicker) settings.findViewById(R.id.endTime)).getCurrentHour());

		level.check(R.id.level60);
		// A preset writes its value with a percent sign into the disabled text field; choosing
		// custom enables the field but keeps that text.
		assertEquals("60%", text.getText().toString());
		assertFalse(text.isEnabled());
		level.check(R.id.levelCustom);
		assertTrue(text.isEnabled());
		assertEquals("60%", text.getText().toString());
		startTime.setCurrentHour(22);
		startTime.setCurrentMinute(15);
		// Values are saved only when the screen stops, not on each change.
		screen.pause().stop();

		// The "60%" left in the custom field is saved as 60, so the percent sign is dropped when
		// the text is parsed.
		assertEquals(60, prefs.getInt(Settings.KEY_ALERT_LEVEL, -1));
		assertEquals(22, prefs.getInt(Settings.KEY_START_HOUR, -1));
		assertEquals(15, prefs.getInt(Settings.KEY_START_MIN, -1));
		host.runServices();
		assertTrue(host.running.containsKey(BATT));
		// A different controller instance means the service was destroyed and then created again.
		assertNotSame(before, host.running.get(BATT));
	}

	/**
	 * Builds a new Settings screen, checks a level button, types text into the field if any is
	 * given, and stops the screen so it saves. Returns the saved level, or -1 if nothing was
	 * saved.
	 */
	private int savedLevel(int button, String typed) {
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		((RadioGroup) screen.get().findViewById(R.id.alertLevel)).check(button);
		if (typed != null)
			((EditText) screen.get().findViewById(R.id.levelText)).setText(typed);
		screen.pause().stop();
		return prefs.getInt(Settings.KEY_ALERT_LEVEL, -1);
	}

	@Test
	public void settingsSavesPresetsAndClampsCustomLevels() {
		// Custom values are clamped to 10..100 and an empty field falls back to 40: for example,
		// "5" saves 10 and "150" saves 100.
		assertEquals(20, savedLevel(R.id.level20, null));
		assertEquals(35, savedLevel(R.id.levelCustom, "35%"));
		assertEquals(10, savedLevel(R.id.levelCustom, "5"));
		assertEquals(100, savedLevel(R.id.levelCustom, "150"));
		assertEquals(40, savedLevel(R.id.levelCustom, ""));
	}

	@Test
	public void settingsLoadsAPresetOrACustomLevel() {
		// A saved value that equals a preset checks that preset's button. Any other value selects
		// custom and shows the bare number in an enabled field.
		prefs.edit().putInt(Settings.KEY_ALERT_LEVEL, 20).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(R.id.level20, ((RadioGroup) settings.findViewById(R.id.alertLevel)).getCheckedRadioButtonId());
		assertFalse(settings.findViewById(R.id.levelText).isEnabled());

		prefs.edit().putInt(Settings.KEY_ALERT_LEVEL, 35).commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		EditText text = settings.findViewById(R.id.levelText);
		assertEquals(R.id.levelCustom, ((RadioGroup) settings.findViewById(R.id.alertLevel)).getCheckedRadioButtonId());
		assertEquals("35", text.getText().toString());
		assertTrue(text.isEnabled());
	}

	@Test
	public void locationViewerListsPlacesDropsEmptyOnesAndOpensTheTappedOne() throws Exception {
		long home = storePlace("Home", "00:11", "00:22");
		// A place with no model rows is left out of the list and deleted from the database when
		// the viewer opens.
		storePlace("Empty");
		LocationViewer viewer = Robolectric.buildActivity(LocationViewer.class).setup().get();
		ListView list = viewer.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(-1, db.getLocationId("Empty"));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(viewer).getNextStartedActivity();
		assertEquals(LocationView.class.getName(), opened.getComponent().getClassName());
		assertEquals(home, opened.getLongExtra("idd", -1));
		assertEquals("Home", opened.getStringExtra("name"));
		// A newly stored place is opened with cnt 1 and a positive lst, read from the database
		// rather than from the test.
		assertEquals(1, opened.getIntExtra("cnt", -1));
		assertTrue(opened.getLongExtra("lst", 0) > 0);
	}

	private ActivityController<LocationView> openPlace(long id, String name) {
		// The extras are written by hand here, so the "3" that the screen shows comes from these
		// extras, not from the database.
		Bundle extras = new Bundle();
		extras.putLong("idd", id);
		extras.putString("name", name);
		extras.putInt("cnt", 3);
		extras.putLong("lst", 1000);
		return Robolectric.buildActivity(LocationView.class, new Intent(host.app, LocationView.class).putExtras(extras)).setup();
	}

	@Test
	public void locationViewShowsAPlaceAndSavesAnEditedComment() {
		long home = storePlace("Home", "00:11");
		LocationView view = openPlace(home, "Home").get();
		assertEquals("Home", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals("3", ((TextView) view.findViewById(R.id.Viewcount)).getText().toString());
		((EditText) view.findViewById(R.id.ViewComment)).setText("Garage");
		view.findViewById(R.id.save).performClick();
		assertEquals("Garage", db.getComment(home));
		// Saving writes the edited comment and closes the screen; reopening the place then shows
		// the stored comment.
		assertTrue(view.isFinishing());

		view = openPlace(home, "Home").get();
		assertEquals("Garage", ((TextView) view.findViewById(R.id.ViewComment)).getText().toString());
	}

	@Test
	public void locationViewWritesNoUnchangedComment() {
		long home = storePlace("Home", "00:11");
		LocationView view = openPlace(home, "Home").get();
		view.findViewById(R.id.save).performClick();
		// Saving without any edit leaves the comment null, so nothing was written.
		assertNull(db.getComment(home));
	}

	@Test
	public void locationViewMenuDeletesThePlaceOrStopsTheService() throws Exception {
		host.launch();
		long home = storePlace("Home", "00:11");
		LocationView view = openPlace(home, "Home").get();
		// Deleting removes the place and its model rows, finishes the screen, and gives
		// BattAppService a new instance.
		Object before = host.running.get(BATT);
		clickMenu(view, R.string.menuDelete);
		assertEquals(-1, db.getLocationId("Home"));
		assertEquals(0, db.fetchLocationModel(home).getCount());
		assertTrue(view.isFinishing());
		host.runServices();
		assertNotSame(before, host.running.get(BATT));

		// The place is already deleted, but the stop item still works from a reopened screen.
		view = openPlace(home, "Home").get();
		clickMenu(view, R.string.menuStop);
		host.runServices();
		assertFalse(host.running.containsKey(BATT));
		assertEquals(STOPPED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void criticalScreenShowsTheWarning() {
		CriticalGUI critical = Robolectric.buildActivity(CriticalGUI.class).setup().get();
		assertEquals(critical.getString(R.string.criticalGUI), shownText(critical));
	}
}
