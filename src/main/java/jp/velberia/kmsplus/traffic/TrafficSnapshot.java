package jp.velberia.kmsplus.traffic;

/**
 * Totals in KB read from the traffic database. checkLimits divides todayKilobytes and
 * monthKilobytes by 1024.
 */
public class TrafficSnapshot {
	public int status = 0;
	public double totalTraffic = 0;
	public double todayKilobytes = 0;
	public double lastKilobytes = 0;
	public double monthKilobytes = 0;

	public TrafficSnapshot() {

	}
}
