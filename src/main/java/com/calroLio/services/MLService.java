/*
 * Android service that learns and recognises places from Wi-Fi scans, taking requests either as
 * start intents or as broadcasts. runMain reads the request extras, creates a fresh LocationModel
 * and sets one of three modes (train, check, retrain), then startScanning registers the scan
 * receiver and starts a scan. Each scan-results broadcast feeds BSSID signal levels into that
 * model. After numScans results, completedScanning does one of three things: it stores the model
 * as a new location, rewrites the stored readings of a known location, or matches the model
 * against every location loaded into the locations map. Each outcome goes back as a broadcast of
 * the caller-named reply intent. The model, reply intent, mode flags and scan count are shared
 * fields, so a new request replaces the state of one already in progress.
 */
package com.calroLio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.calroLio.LocationDbAdapter;
import com.calroLio.LocationModel;
import com.calroLio.WifiNetwork;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MLService extends Service {

	public MLService()
	{}

	public static final String KEY_NAME = "name";
	public static final String KEY_WIFI_SCAN_PERIOD = "wscanfp";
	public static final String KEY_ID = "idd";
	public static final String KEY_NUMSCANS = "numscans";
	public static final String KEY_PROB = "prob";
	public static final String KEY_COUNT = "cnt";
	public static final String KEY_LASTSEEN = "lst";
	public static final String KEY_AUTOTRAIN = "at";
	public static final String KEY_SCANRETURN = "scanreturn";


	/**
	 * Milliseconds between scans: scheduleScan adds it to Date.getTime() values.
	 */
	public static final int DEFAULT_SCAN_PERIOD = 5000;
	public static final int DEFAULT_NUM_SCANS = 1;

	/**
	 * Built from the request's returnIntent action with a copy of the request extras, so the
	 * caller gets its own keys back beside the results added by completedScanning's branches.
	 */
	Intent retIntent ;
	// we accept any probability of at least 0.01 as a match
	// otherwise we categorize it as unknown
	private static final double MIN_PROB = 0.01; 
	/**
	 * runMain sets at most one of these three; completedScanning tests them in the order training,
	 * retrain, checking.
	 */
	private boolean inTraining; // Is trainer
	private boolean inChecking; // is it checking

	private boolean inRetrain; // retrain model for a known location

	/**
	 * Makes loadModels run only on the first request, or again after retrainModel clears it.
	 */
	private boolean dbLoaded = false;
	private WifiManager wifiManager = null;
	private int wifiScanPeriod = DEFAULT_SCAN_PERIOD; // some reasonable value
	private int numScans = DEFAULT_NUM_SCANS;
	private int scansDone = 0;

	private IntentFilter scanResultIntentFilter = new IntentFilter();
	/**
	 * Time of the latest planned scan; startScanning sets it to now, so with a positive period the
	 * first scheduleScan call always plans a scan.
	 */
	private Date nextScan ;
	private boolean registered;
	/**
	 * With model null the loop stops reading results, but the scan is still counted toward
	 * numScans.
	 */
	private final BroadcastReceiver scanResult = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> ret = wifiManager.getScanResults();
				for (Iterator<ScanResult> iter = ret.iterator(); iter.hasNext();) {
					ScanResult nw = iter.next();
					if (model == null)
					{
						Log.i("scanresult", "Trainer not set");
						break;
					}
					else
					{
						model.addSignalReading(nw.BSSID, nw.level);
					}
				}
				scansDone++;
				// done the set number of scans
				if (scansDone >= numScans)
				{
					log("All scans done");
					completedScanning();
				}
				else
				{
					log("Schduling new scan");
					// the next scan runs on a timer
					scheduleScan(new Date());
				}

			}
		}
	};
	/**
	 * Broadcast requests go through the same runMain path as start intents.
	 */
	private BroadcastReceiver locReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent mIntent)
		{
			log("Got request, processing");
			runMain(mIntent);
		}
	}
	;
	@Override
	public void onStart(Intent i,   int startId )
	{		super.onStart(i, startId);
	
		if ( wifiManager == null ) 
		{	
			// first start only: the request receiver stays registered until onDestroy
			registerReceiver(locReceiver, new IntentFilter("com.microlocation.services.LOCATION"));
			wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				
			// Filled once here and reused by every registerListner call.
			scanResultIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		}
		this.log("onStart");
		runMain(i);
	}
	/**
	 * Returns without any reply if extras, action or returnIntent is missing or empty. An action
	 * other than train, check or retrain still replaces model and may load the database, but
	 * starts no scan.
	 */
	public void runMain(Intent mIntent)
	{
		Bundle extras = mIntent.getExtras();
		if (extras == null) 
		{
			log("Extras are null");
			return ;
		}
		String action = extras.getString("action");
		if (action == null || "".equals(action))
		{
			log("Action is null");
			return;
		}
		// service will send intent to this event
		String retString= extras.getString("returnIntent");
		if (retString == null || "".equals(retString))
		{
			log("No return intent specified");
			return;

		}
		retIntent = new Intent(retString);
		retIntent.putExtras(extras);
		
		// fresh model to collect the scan readings
		model = new LocationModel();

		// Only training reads numScans and the scan period, so check and retrain reuse the values
		// of the last training request, or the defaults.
		if ("train".equalsIgnoreCase(action)) {
			Log.i("MLSERIVCE", "Got training request");
			inTraining = true;
			inChecking = false;
			inRetrain = false;
			// store name in model
			model.setLocationName(extras.getString(KEY_NAME));
			numScans = extras.getInt(KEY_NUMSCANS, DEFAULT_NUM_SCANS);
			wifiScanPeriod = extras.getInt(KEY_WIFI_SCAN_PERIOD, DEFAULT_SCAN_PERIOD);
			startScanning();
		}
		// Runs after a training scan has been started but before its results can arrive, so
		// locations exists by the time persistModel puts the new model into it.
		if (!dbLoaded)
		{
			locations = new HashMap<String, LocationModel>();
			// load all model data from the db
			loadModels();
			dbLoaded = true;
		}
		if ("check".equalsIgnoreCase(action)) {
			inChecking = true;
			inTraining = false;
			inRetrain = false;
			startScanning();
		}
		
		// used for retraining after correction
		if ("retrain".equalsIgnoreCase(action))
		{
			inChecking = false;
			inTraining = false;
			inRetrain = true;
			String location = extras.getString(KEY_NAME);
			// -1 means no id was given, so the name is looked up; if that also gives -1 the
			// request ends with no scan and no reply.
			long id = extras.getLong(KEY_ID, -1);
			if ( id == -1)
			{
				id = dbhelper.getLocationId(location);
				if ( id == -1 ) return;
			}
			model.setLocationName(location);
			model.setId(id);
			// train for said location
			startScanning();
		}
		
	}

	LocationModel model;
	private HashMap<String, LocationModel> locations;
	private Timer timer = new Timer();

	/**
	 * Example: period 5000, lastScan 10000, nextScan 12000; 15000 > 12000, so the old timer is
	 * cancelled and a new one fires at 15000. A later call with lastScan 6000 gives 11000, which
	 * is not later, so nothing changes. A cancelled Timer cannot be reused, hence the new
	 * instance.
	 */
	private void scheduleScan(Date lastScan)
	{
		// only reschedule when the next scan would come after the one already planned
		if (lastScan.getTime() + wifiScanPeriod > nextScan.getTime() )
		{
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					scanWifi();
				}
			};
			timer.cancel();
			timer = new Timer();
			nextScan = new Date( lastScan.getTime() + wifiScanPeriod);
			timer.schedule(timerTask, nextScan);
		}
	}
	/**
	 * Runs on the timer's thread; results come back through the scanResult receiver.
	 */
	private void scanWifi()
	{
		if ( wifiManager != null )
		{
			wifiManager.startScan();
		}
		else
		{
			wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiManager.startScan();
		}
	}

	LocationDbAdapter dbhelper;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	/**
	 * Registers the results receiver before the first startScan so the first results are not
	 * missed. The one-second sleep blocks the calling thread while the Wi-Fi lock is held.
	 */
	private void startScanning()
	{	
		
		log("Starting scan");
		if ( dbhelper == null )
			dbhelper = new LocationDbAdapter(this).open();
		registerListner();
		scansDone = 0;
		nextScan = new Date();
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("MLService");
		// keep the wifi awake while starting the scan
		wifiLock.acquire();
		
		
		try {
			// wait a second till the lock is held
			Thread.sleep(1000);
		}
		catch (InterruptedException e ) {}
	
		boolean ret = wifiManager.startScan();
	
		if ( !ret ) log("Scan could not be initiated !");
	
		wifiLock.release();
	}
	/**
	 * The registered flag keeps the receiver from being registered twice across requests.
	 */
	public void registerListner()
	{
		if (!registered)
		registerReceiver(scanResult,scanResultIntentFilter);
		registered = true;
	}
	public void unRegisterListner()
	{
		if ( registered )
		{
			unregisterReceiver(scanResult);
		}
		registered = false;
	}
	public void onDestroy()
	{
		unRegisterListner();
		unregisterReceiver(locReceiver);
		timer.cancel();
		if (dbhelper != null)
			dbhelper.close();
		super.onDestroy();
	}
	public void log(String message)
	{
	}

	/**
	 * Training replies with the new id, or -1 if persistModel could not add the location.
	 */
	private void completedScanning() {
		unRegisterListner();
		log("Completed");
		// actually there may be multiple
		// broadcasts again here so we gotta make sure
		// its the right one
		long id;
		Bundle bundle;
		if (scansDone >= numScans )
		{	
			// just so we dont have multiple broadcasts here
			if (inTraining) {
				id = persistModel();
				bundle = retIntent.getExtras();
				bundle.putString("name", model.getLocationName());
				bundle.putLong(KEY_ID, id);
				retIntent.putExtras(bundle);
				sendBroadcast(retIntent);
			}
			else if (inRetrain)
			{
				retrainModel();
			}
			else if ( inChecking)
				testModelAndReturn();
		}
		
	}
	/**
	 * Replaces all stored readings of the location with the average, maximum and minimum from the
	 * new scans. A negative id returns with no reply. The locations map is not edited here; it is
	 * rebuilt on the next request.
	 */
	private void retrainModel()
	{
		HashMap<String, WifiNetwork> m = model.getMap();
		long id = model.getId();
		if ( id < 0 ) return;
		dbhelper.deleteLocationModel(id);
		for (String bssid: m.keySet() )
		{
			WifiNetwork w = m.get(bssid);
			dbhelper.storeSingleModel(id, bssid, w.getAverageVal(), w.getMaxValue(), w.getMinValue());
		}
		
		
		Bundle bundle = retIntent.getExtras();
		bundle.putString("name", model.getLocationName());
		bundle.putLong(KEY_ID, id);
		retIntent.putExtras(bundle);
		sendBroadcast(retIntent);
		
		// the next request reloads the models, so that checks use the retrained one
		dbLoaded = false;
	}
	/**
	 * Opens the adapter itself when none exists yet. An empty name becomes genName's value; for
	 * example, a maximum id of 7 gives "BATT7".
	 */
	private long persistModel()
	{
		// if from the service the adapter will be null
		if (dbhelper == null)
		{			
			dbhelper = new LocationDbAdapter(this);
			dbhelper.open();
		}	
		HashMap<String, WifiNetwork> m = model.getMap();
		String locationName= model.getLocationName();
		if (locationName == null || "".equals(locationName)) {
			locationName = genName();
			model.setLocationName(locationName);
		}
		long id = dbhelper.addLocation(locationName);
		if ( id >= 0 ) {
			for (String bssid : m.keySet() ) {
				WifiNetwork w = m.get(bssid);
				dbhelper.storeSingleModel(id, bssid, w.getAverageVal(), w.getMaxValue(), w.getMinValue());
			}
			// add this location, with its row id, to our data store
			this.model.setId(id);
			// Keyed by name, so an existing entry with the same name is replaced by the new model.
			locations.put(model.getLocationName(), this.model);
			return id;
		}
		else
		{        
			Log.e("persistData", "Error adding to db");
			return -1;
		}

	}

	/**
	 * Builds one model per stored location, with its count and last-seen time. The last-use column
	 * is parsed as a decimal string of milliseconds.
	 */
	private void loadModels() {
		// we wont be setup if from service so we just gotta 
		// initialize the db
		if (dbhelper == null)
		{			
			dbhelper = new LocationDbAdapter(this);
			dbhelper.open();
		}
		
		Cursor c = dbhelper.fetchAllLocations();
		if ( c== null || c.getCount() == 0 ) {
			if (c != null) c.close();
			return; // no data
		}
		c.moveToFirst();
		int idCol =c.getColumnIndex(LocationDbAdapter.KEY_ROWID);
		int nameCol = c.getColumnIndex(LocationDbAdapter.KEY_LOCATION_NAME);
		int lastSeen = c.getColumnIndex(LocationDbAdapter.KEY_LASTUSE);
		int cnt = c.getColumnIndex(LocationDbAdapter.KEY_NUMLOCATED);
		
		do {
			long id = c.getLong(idCol);
			String name = c.getString(nameCol);
			if ( locations == null )
			{
				locations = new HashMap<String, LocationModel>();
			}
			Date d = new Date(Long.parseLong(c.getString(lastSeen)));
			LocationModel m = loadModelFromDb(id);
			m.setCount(c.getInt(cnt));
			m.setLastSeen(d);
			locations.put(name, m);
		}while (c.moveToNext()); // no more data left	
		
		
		c.close();
	}
	
	/**
	 * A location with no stored readings gets an empty model whose id is left unset.
	 */
	private LocationModel loadModelFromDb(long id )
	{
		Cursor c = dbhelper.fetchLocationModel(id);
		LocationModel t = new LocationModel();
		if ( c== null || c.getCount() == 0 )
		{
			if (c != null) c.close();
			return t;
		} // no data
		t.setId(id);
		c.moveToFirst();
		int bssidCol =c.getColumnIndex(LocationDbAdapter.KEY_BSSID);
		int avgCol = c.getColumnIndex(LocationDbAdapter.KEY_AVG_VALUE);
		int maxCol = c.getColumnIndex(LocationDbAdapter.KEY_MAX_VALUE);
		int minCol = c.getColumnIndex(LocationDbAdapter.KEY_MIN_VALUE);
		int conn = c.getColumnIndex(LocationDbAdapter.KEY_CONNECTED);
		do {
			WifiNetwork w = new WifiNetwork(c.getString(bssidCol));
			w.setAverageVal(c.getDouble(avgCol));
			w.setMaxValue(c.getInt(maxCol));
			w.setMinValue(c.getInt(minCol));
			w.setConnected(c.getInt(conn));
			t.addNetwork(w);
		}while (c.moveToNext()); // no more data left	
		c.close();
		return t;
	}
	
	// this is the main call for checking whether
	// we are in the same place
	private void testModelAndReturn() {
		// not initialized properly 
		if (model == null) return;
		String bestMatch = null;
		// max probability 
		double maxProb = 0;
		double prob;
		long id = -1;
		for (String loc : locations.keySet() )
		{
			LocationModel mm = locations.get(loc);
			prob = mm.match(model);
			if ( prob > maxProb ) {
				maxProb = prob;
				bestMatch = loc;
				id = mm.getId();
			}
		}
		if ( maxProb < MIN_PROB )
		{
			log("max prob is " + maxProb + " for " + bestMatch);
			// definitely so low that its unknown
			bestMatch = null;
			maxProb = 0;
		}
		Bundle extras = retIntent.getExtras();
		extras.putString(KEY_NAME, bestMatch);
		extras.putDouble(KEY_PROB, maxProb);
		extras.putLong(KEY_ID, id);
		if ( bestMatch != null )
		{
			// increment the count
			dbhelper.incrementAndTouchLocation(id);
			// get this and increment it
			LocationModel m = locations.get(bestMatch);
			m.incrementCount();
			extras.putInt(KEY_COUNT, m.getCount());
			extras.putLong(KEY_LASTSEEN, m.getLastSeen().getTime());
			
			
		}
		retIntent.putExtras(extras);
		log("Matching is " + bestMatch + " prob " + maxProb);
		sendBroadcast(retIntent);
	}
	/**
	 * Depends on dbhelper already being open, which persistModel ensures before calling it.
	 */
	public String genName()
	{
		return "BATT" + dbhelper.getMaxId();
	}


}
