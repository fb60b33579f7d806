/*
 * Accumulates signal readings for one network keyed by bssid: addSignal updates the last value, a
 * running mean over numVals readings, and the lowest and highest values seen; connected is only
 * stored and returned.
 */
package com.calroLio;

public class WifiNetwork {
	private String bssid;
	private double averageVal;
	private int lastSignalVal;
	private int numVals;
	private int maxValue;
	private int minValue;
	private int connected;
	
	public String getBssid() {
		return bssid;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	public int getLastSignalVal() {
		return lastSignalVal;
	}
	public void setLastSignalVal(int lastSignalVal) {
		this.lastSignalVal = lastSignalVal;
	}
	public double getAverageVal() {
		return averageVal;
	}
	public void setAverageVal(double averageVal) {
		this.averageVal = averageVal;
	}
	public WifiNetwork(String bssid)
	{
		// Any reading at or below 0 replaces the starting minimum of 0, and any reading at or
		// above -100 replaces the starting maximum of -100.
		this(bssid,0,0,-100);
	}
	public WifiNetwork(String bssid, double avg, int min, int max)
	{
		this.setBssid(bssid);
		this.setLastSignalVal(0);
		this.setAverageVal(avg);
		this.numVals = 0;
		this.setMinValue(min);
		this.setMaxValue(max);
	}
	public int getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
	public double getMinValue() {
		return minValue;
	}
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	public void addSignal(int signalStrength)
	{
		this.setLastSignalVal(signalStrength);
		// This is a running mean: with 2 readings averaging -60, a new -70 gives (2*-60 + -70)/3 =
		// -63.33.
		this.setAverageVal(((this.numVals*this.getAverageVal())+signalStrength)/(this.numVals+1));
		this.numVals++;
		if(signalStrength<=this.getMinValue())
		{
			this.setMinValue(signalStrength);
		}
		if(signalStrength>=this.getMaxValue())
		{
			this.setMaxValue(signalStrength);
		}
	}
	public void setConnected(int connected) {
		this.connected = connected;
	}
	public int getConnected() {
		return connected;
	}
	
}
