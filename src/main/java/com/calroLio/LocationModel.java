package com.calroLio;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * @description This is a wrapper class, that holds basic location information
 *              that can be persisted or retrieved using LocationDbAdapter.
 *              This class relies on (i.e. uses) WifiNetwork class to completely
 *              represent a location.
 * 
 */
public class LocationModel {
	/*
	 * A location model consists of : A Location Name A Map KEY : BSSID id oF
	 * WifiNetwork Object Value: WifiNetwork
	 */

	public HashMap<String, WifiNetwork> m = new HashMap<String, WifiNetwork>();
	private String locationName = null;
	private Date lastSeen;
	private int count;
	// Corresponding row Id in the Location table of Database
	private long id = -1;

	public LocationModel() {
		this.setLastSeen(new Date());
		this.setCount(0);
	}
	public void incrementCount(){
		this.count++;
	}
	public LocationModel(String name) {
		this();
		this.locationName = name;
	}
	
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	/**
	 * Returns the live map, so changes made through it change this model.
	 */
	public HashMap<String, WifiNetwork> getMap() {
		return m;
	}

	/**
	 * Replaces any network already stored under this BSSID.
	 */
	public void addNetwork(String bssid) {
		m.put(bssid, new WifiNetwork(bssid));
	}

	public void addNetwork(WifiNetwork nw) {
		m.put(nw.getBssid(), nw);
	}

	// This method stores the signal reading in the corresponding network
	// and creates it if it does not exist.
	public void addSignalReading(String bssid, int val) {
		WifiNetwork nw = m.get(bssid);
		if (nw == null) {
			nw = new WifiNetwork(bssid);
			m.put(bssid, nw);
		}
		nw.addSignal(val);
	}

	// compare the netwotk with the reading.
	public double compareNetwork(String bssid, int val) {
		// Scores 0.0 for an unknown BSSID, 1.0 within 2 of the average (bounds exclusive), 0.6
		// strictly between min and max, else 0.1. Example with average -60, min -75, max -50: -61
		// gives 1.0, -70 gives 0.6, -80 gives 0.1.
		WifiNetwork nw = m.get(bssid);
		if (nw == null)
			return 0.0;
		else if (val > (nw.getAverageVal() - 2)
				&& val < (nw.getAverageVal() + 2)) {
			return (1.0);
		} else if (val < nw.getMaxValue() && val > nw.getMinValue()) {
			return (0.6);
		} else
			return (0.1);
	}

	// This method calculates the similarity of 2 models.
	public double match(LocationModel model) {
		return match(model.m);
	}

	// calculates the similarity between this model and the map passed as param.
	public double match(HashMap<String, WifiNetwork> map) {
		// Sum of scores over the union of BSSIDs, where a network counts as common when its score
		// is nonzero. Example: 3 stored, 2 given, both known and scoring 1.0 and 0.6, gives 1.6 /
		// (3 + 2 - 2) ≈ 0.53. Two empty maps give 0/0, which is NaN.
		double sum = 0;
		int common = 0;
		Set<String> keys = map.keySet();

		for (String bssid : keys) {
			WifiNetwork nw = map.get(bssid);
			// Only the latest reading of each given network is scored.
			double sim = compareNetwork(bssid, nw.getLastSignalVal());
			if (sim != 0)
				common++;
			sum += sim;
		}
		return sum / (m.size() + map.size() - common);
	}

	/**
	 * Same formula as match, taking raw readings keyed by BSSID.
	 */
	public double matchMap(HashMap<String, Integer> map) {
		double sum = 0;
		int common = 0;
		Set<String> keys = map.keySet();

		for (String bssid : keys) {
			double sim = compareNetwork(bssid, map.get(bssid));
			if (sim != 0)
				common++;
			sum += sim;
		}
		return sum / (m.size() + map.size() - common);
	}

	// Set the key id of the model, which will be later persisted in the db
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setLastSeen(Date lastSeen) {
		this.lastSeen = lastSeen;
	}

	public Date getLastSeen() {
		return lastSeen;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

}
