/*
 * Watches battery broadcasts and, when the phone is unplugged and the level falls to the
 * configured warning level, asks a location service (action locSend) whether it is at a known
 * place. The reply comes back under locI to locReceiver and may raise a notification. While the
 * phone is plugged in it also asks for a check, and turns the replies into training or retraining
 * requests. The two receivers and the timer tasks share level, acConn/usbConn, notified and
 * lastNotified. onStart must run first: it registers both receivers, gets the notification manager
 * and loads the thresholds and warning hours.
 */
package com.calroLio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.calroLio.CriticalGUI;
import com.calroLio.LocationView;
import com.calroLio.R;
import com.calroLio.Settings;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BattAppService extends Service {

	Date d = new Date();
	public static final String locI = "com.IntelBat.BATT";
	public static final String locSend = "com.IntelBat.services.LOCATION";
	public static final String KEY_WARN = "warnlevel";
	public static final String KEY_ID = "idd";
	public static final String KEY_NAME = "name";
	/**
	 * While charging, a known place reported with a probability below this, e.g. 0.15, is sent for
	 * retraining.
	 */
	protected static final double RETRAIN_PROB_LEVEL = 0.2;

	public static final int DEFAULT_LEVEL = 40;
	/**
	 * At exactly this level, on battery, the critical alarm plays instead of a location check;
	 * below it nothing runs.
	 */
	public static final int LOW_LEVEL = 5;

	protected static final int RENOTIFY_LEVEL = 2;

	/**
	 * Delays are in milliseconds: 120000 is two minutes between rescans after no place matched,
	 * and 3600000 is one hour before the user can be notified again.
	 */
	public static final long DEFAULT_RECHECK = 120000;
	public static final long DEFAULT_LONGCHECK = 1 * 60 * 60 * 1000;
	public static final long DEFAULT_RENOTIFY = 1 * 60 * 60 * 1000;
	public int warnLevel;
	public int level;
	/**
	 * Holds the level at the last location notification, or -1 after each onStart.
	 */
	public int levelSentOut;
	boolean allTime;
	boolean nextDay;
	public boolean usbConn = false;
	public boolean acConn = false;
	private boolean registered = false;
	private int startHr;
	private int startMin;
	private int endHr;
	private int endMin;
	NotificationManager notifMgr;
	/**
	 * Set when a location notification goes out. While on battery it blocks further checks until
	 * charging, a level above DEFAULT_LEVEL, or the hour-long timer clears it.
	 */
	private boolean notified = false;
	private long lastNotified = 0;
	/**
	 * Holds at most one pending scan: each schedule call cancels it and makes a new Timer, because
	 * a cancelled java.util.Timer accepts no more tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * Frees each MediaPlayer once its sound has finished, since playAlert and notifyLowLevel keep
	 * no reference to it.
	 */
	private MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	private BroadcastReceiver locReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent mIntent) {
			log("**Got back intent from ML");
			Bundle extras = mIntent.getExtras();
			if (extras != null) {
				String origAction = extras.getString("action");
				String locName = extras.getString("name");
				// The reply's action tells which request it answers; an empty or missing name
				// means no known place matched.
				if ("check".equalsIgnoreCase(origAction)) {

					if (locName != null && !"".equals(locName)) {
						double prob = extras.getDouble("prob", -1);
						log("Loc found " + locName + " prob is " + prob);
						// While charging, a match only feeds retraining; notifications are
						// considered only when running on battery.
						if (usbConn || acConn) {
							if (prob < RETRAIN_PROB_LEVEL) {
								log("Retraining loc " + locName);
								prepareAndSendRetrainRequest(extras.getLong(
										KEY_ID, -1));
							}
						} else {
							if (isBattLocation(locName)) {
								if (level <= warnLevel) { // low batt, at batt
															// charging location
									log("Batt low and at charging location");
									// Skips only if a notice went out within DEFAULT_RENOTIFY:
									// after a notice at 10:00, a reply at 10:30 is ignored and one
									// at 11:01 notifies again.
									if (!(notified && System
											.currentTimeMillis() <= (lastNotified + DEFAULT_RENOTIFY))) {
										log("**Notify User - At batt charging place");
										if (notified) {
											log("Renotifying at level" + level);
										}
										levelSentOut = level;
										notified = true;
										createAndSendNotification(
												getString(R.string.notify),
												extras);
										// After an hour the long scan clears notified and checks
										// again, so a user still at the place is reminded.
										scheduleLongScan(new Date(System
												.currentTimeMillis()
												+ DEFAULT_RENOTIFY));
									} else {
										log("Not notifying user - was notified recently or level is not less than warnLevel");
									}
								}
							}
						}
					} else {
						// When no place matched and the phone is charging, it asks to train on the
						// current place and clears notified. On battery and not yet notified,
						// another check is queued two minutes later.
						if (usbConn || acConn) {
							// Unknown location - need to train
							log("Plugged in, but loc not found, so training");

							prepareAndSendTrainingRequest();
							notified = false;
						} else if (!notified) // rapid rescan only when phone is
												// unplugged
							scheduleScan(new Date(System.currentTimeMillis()
									+ DEFAULT_RECHECK));
					}
				} else if ("train".equalsIgnoreCase(origAction)) {
					// Explicitly trained -- only report when a name is provided
					if (locName != null && !"".equals(locName)) {
						log("Training done, trained loc " + locName);
					}
				}
			}
		}

	};
	private BroadcastReceiver mBatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent mIntent) {
			Bundle b = mIntent.getExtras();
			level = b.getInt("level");
			log("Level" + level);
			// Any plugged value other than AC or USB, including 0 for running on battery, clears
			// both flags.
			int plugged = b.getInt("plugged");
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
				log("PLUGGED AC");
				acConn = true;
			} else {
				acConn = false;
			}
			if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
				log("PLUGGED USB");
				usbConn = true;
			} else {
				usbConn = false;
			}

			onBattChange();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on every battery broadcast. Plugging in clears notices and the notified flag and asks
	 * for a location, so the reply can drive training. On battery, level 5 sounds the critical
	 * alarm, and levels from 6 up to warnLevel ask for a location unless a notice already went
	 * out. Above DEFAULT_LEVEL (40, not warnLevel) notified is reset; with warnLevel 20, a level
	 * of 30 neither checks nor resets.
	 */
	private void onBattChange() {
		if (acConn || usbConn) {
			notifMgr.cancelAll();
			notified = false;			
			prepareAndSendLocationRequest();
		} else {
			if (level >= LOW_LEVEL) // Don't start up at all if below low level
			{
				if (level == LOW_LEVEL) {
					notifyLowLevel();
				} else if (level <= warnLevel) {
					// Won't check again until the phone is plugged in or
					// the notification state is reset.
					if (!usbConn && !acConn && !notified) {
						log("Batt Level low, checking for locations");
						prepareAndSendLocationRequest();
					}
					if (notified) {
						log("Batt below low level, but already notified, so not checking");
					}
				}
				if (level > DEFAULT_LEVEL) {
					notified = false;
				}
			}
		}
	}

	/**
	 * Queues one location check at nextCheck and replaces any pending scan, a pending long scan
	 * included.
	 */
	private void scheduleScan(Date nextCheck) {
		this.timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				prepareAndSendLocationRequest();
			}

		};
		timer.schedule(timerTask, nextCheck);
	}

	private void scheduleLongScan(Date nextCheck) {
		this.timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// Cleared before the request so that a reply at a known place can notify again.
				notified = false;
				prepareAndSendLocationRequest();
			}

		};
		timer.schedule(timerTask, nextCheck);
	}

	private boolean isBattLocation(String name) {
		return true;
	}

	/**
	 * The id comes from the check reply and is -1 when the reply carried none.
	 */
	private void prepareAndSendRetrainRequest(long id) {
		Intent mIntent = new Intent(BattAppService.locSend).setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putString("action", "retrain");
		b.putString("returnIntent", BattAppService.locI);
		b.putLong(BattAppService.KEY_ID, id);
		mIntent.putExtras(b);
		log("Sending re-training request");
		this.startService(mIntent);
	}

	/**
	 * Each request goes to locSend within this package and names locI as the return action, which
	 * is what locReceiver listens on.
	 */
	private void prepareAndSendLocationRequest() {
		Intent mIntent = new Intent(BattAppService.locSend).setPackage(getPackageName());
		Bundle b = prepareLocationRequestBundle();
		mIntent.putExtras(b);
		log("Sending location request");
		this.startService(mIntent);
	}

	private void prepareAndSendTrainingRequest() {
		Intent mIntent = new Intent(BattAppService.locSend).setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putString("action", "train");
		b.putString("returnIntent", BattAppService.locI);
		mIntent.putExtras(b);
		log("Sending training request");
		this.startService(mIntent);
	}

	private Bundle prepareLocationRequestBundle() {
		Bundle b = new Bundle();
		b.putString("action", "check");
		b.putString("returnIntent", BattAppService.locI);
		return b;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		log("registering receiver");
		registerListners();
		levelSentOut = -1;
		loadSettings();
	}

	private void registerListners() {
		if (!this.registered) {
			this.registerReceiver(mBatReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			this.registerReceiver(locReceiver,
					new IntentFilter(BattAppService.locI));
			notifMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			this.registered = true;
		}
	}

	private void loadSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		warnLevel = settings.getInt(Settings.KEY_ALERT_LEVEL, DEFAULT_LEVEL);
		log("LoadSettings - WarnLevel is" + warnLevel);
		startHr = settings.getInt(Settings.KEY_START_HOUR,
				Settings.DEFAULT_START_HOUR);
		startMin = settings.getInt(Settings.KEY_START_MIN,
				Settings.DEFAULT_START_MIN);
		endHr = settings.getInt(Settings.KEY_END_HOUR,
				Settings.DEFAULT_END_HOUR);
		endMin = settings.getInt(Settings.KEY_END_MIN, Settings.DEFAULT_END_MIN);
		// For example, 9:00-21:00 sets neither flag and 22:00-7:00 sets nextDay. 9:30-9:45 clears
		// nextDay again because the end minute is later, and 9:00-9:00 sets allTime as well as
		// nextDay.
		this.allTime = false;
		this.nextDay = false;
		if ((startHr == endHr) && (startMin == endMin)) // If times are equal,
														// this
		// means that all times are in period
		{
			allTime = true;
		}
		if (endHr <= startHr) {
			nextDay = true;
			if ((endHr == startHr) && (endMin > startMin)) {
				nextDay = false;
			}
		}
	}

	private void notifyLowLevel() {
		// Uses notification id 1, the same id as createAndSendNotification, so each notice
		// replaces the other.
		Notification notif = new Notification(R.drawable.stat_sys_battery_10,
				getText(R.string.criticalNotification),
				System.currentTimeMillis());
		Context context = getApplicationContext();
		CharSequence contentTitle = "Intelligent Battery monitor";
		CharSequence contentText = getText(R.string.criticalNotification);
		Intent notificationIntent = new Intent(this, CriticalGUI.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notif.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.vibrate = new long[] { 10, 2500, 100, 1000 };
		notifMgr.notify(1, notif);
		MediaPlayer mp = MediaPlayer
				.create(this, R.raw.redalert);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int warnVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		mp.setVolume(warnVolume, warnVolume);
		mp.setOnCompletionListener(releasePlayer);
		mp.start();
	}

	/**
	 * lastNotified is set first because locReceiver compares against it to suppress repeats for an
	 * hour.
	 */
	public void createAndSendNotification(String message, Bundle extras) {
		lastNotified = System.currentTimeMillis();
		Notification notif = new Notification(R.drawable.stat_sys_battery_20,
				message, lastNotified);
		Context context = getApplicationContext();
		CharSequence contentTitle = "Intelligent Battery monitor";
		CharSequence contentText = message;
		Intent notificationIntent = new Intent(this, LocationView.class);
		// The location reply's extras, including name and id, are handed on to LocationView,
		// replacing those of an earlier notice.
		notificationIntent.putExtras(extras);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notif.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		// Outside the warning hours the notice is posted silently, without vibration or sound.
		if (allTime || this.inWarnPeriod()) {
			notif.vibrate = new long[] { 10, 2500, 100, 1000 };
			playAlert();
		}
		notifMgr.notify(1, notif);
	}

	private void playAlert() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int warnVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		mp.setVolume(warnVolume, warnVolume);
		mp.setOnCompletionListener(releasePlayer);
		mp.start();
	}

	@SuppressWarnings("unused")
	private void setNoticationByTime(Notification notif) {
	}

	@Override
	public void onDestroy() {
		log("Destroyed");
		timer.cancel();
		this.unregisterReceiver(mBatReceiver);
		this.unregisterReceiver(locReceiver);

		super.onDestroy();
	}

	public void unregisterListeners() {
		// Clearing registered lets a later onStart register the receivers again.
		if (registered) {
			this.registered = false;
			this.unregisterReceiver(mBatReceiver);
			this.unregisterReceiver(locReceiver);
		}
	}

	/**
	 * True only when now is strictly after the start time and strictly before the end time.
	 * When nextDay is set, the window runs from today's start to tomorrow's end, or, before
	 * today's start, from yesterday's start to today's end.
	 */
	public boolean inWarnPeriod() {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		Calendar curr = Calendar.getInstance();
		if (nextDay) {
			cal2.add(Calendar.DAY_OF_MONTH, 1);
		}
		cal1.set(Calendar.HOUR_OF_DAY, startHr);
		cal1.set(Calendar.MINUTE, startMin);
		cal2.set(Calendar.HOUR_OF_DAY, endHr);
		cal2.set(Calendar.MINUTE, endMin);
		// For example, with 22:00-7:00 at 02:00, cal1 is today 22:00 and cal2 is tomorrow 7:00.
		// Now is not after cal1, so both move back a day and 02:00 falls inside the window.
		if (nextDay && !curr.after(cal1)) {
			cal1.add(Calendar.DAY_OF_MONTH, -1);
			cal2.add(Calendar.DAY_OF_MONTH, -1);
		}
		return (curr.after(cal1) && curr.before(cal2));
	}

	public void log(String message) {
	}
}
