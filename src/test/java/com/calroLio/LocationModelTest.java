/*
 * Unit tests of WifiNetwork's running signal statistics and of LocationModel's scoring: one
 * reading against one stored network, and a whole set of readings, given either as a model or as a
 * map, against a stored place.
 */
package com.calroLio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

public class LocationModelTest {
	private static LocationModel stored() {
		LocationModel model = new LocationModel("Home");
		for (int level : new int[] { -50, -60, -75, -55 })
			model.addSignalReading("00:aa", level);
		model.addSignalReading("00:bb", -40);
		model.addSignalReading("00:cc", -70);
		return model;
	}

	@Test
	public void wifiNetworkKeepsARunningMeanAndItsExtremes() {
		WifiNetwork network = new WifiNetwork("00:aa");
		network.addSignal(-60);
		network.addSignal(-60);
		network.addSignal(-70);
		// (-60 - 60 - 70) / 3 = -63.333; the minimum is compared as a double, while the maximum
		// and the last value are compared as ints.
		assertEquals(-63.333, network.getAverageVal(), 0.001);
		assertEquals(-70, network.getMinValue(), 0);
		assertEquals(-60, network.getMaxValue());
		assertEquals(-70, network.getLastSignalVal());
	}

	@Test
	public void compareNetworkScoresAReadingAgainstTheStoredNetwork() {
		LocationModel home = stored(); // 00:aa: average -60, min -75, max -50
		assertEquals(0.0, home.compareNetwork("00:zz", -60), 0);
		// The expected values show the score falling in steps as the reading moves away from the
		// stored average of -60. An unknown BSSID gives 0, and readings at or below the stored
		// minimum of -75 give 0.1.
		assertEquals(1.0, home.compareNetwork("00:aa", -61), 0);
		assertEquals(0.6, home.compareNetwork("00:aa", -62), 0);
		assertEquals(0.6, home.compareNetwork("00:aa", -70), 0);
		assertEquals(0.1, home.compareNetwork("00:aa", -75), 0);
		assertEquals(0.1, home.compareNetwork("00:aa", -80), 0);
	}

	@Test
	public void matchDividesTheScoresByAllNetworksOfBothSides() {
		LocationModel here = new LocationModel();
		here.addSignalReading("00:aa", -61);
		here.addSignalReading("00:bb", -30);
		here.addSignalReading("00:dd", -50);
		// 1.0 + 0.1 + 0.0 over 3 stored + 3 read - 2 common
		assertEquals(1.1 / 4, stored().match(here), 1e-9);
		HashMap<String, Integer> readings = new HashMap<>();
		readings.put("00:aa", -61);
		readings.put("00:bb", -30);
		readings.put("00:dd", -50);
		// The map form must give exactly the same score as the model form for the same three
		// readings.
		assertEquals(1.1 / 4, stored().matchMap(readings), 1e-9);
	}
}
