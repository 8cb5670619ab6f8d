package jp.velberia.kmsplus.traffic;

/**
 * Totals read from the traffic database. checkLimits divides todayBytes and monthBytes by 1024.
 */
public class TrafficSnapshot {
	public int status = 0;
	public double totalTraffic = 0;
	public double todayBytes = 0;
	public double lastBytes = 0;
	public double monthBytes = 0;

	public TrafficSnapshot() {

	}
}
