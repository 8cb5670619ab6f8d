/*
 * Holds one package's traffic row; in TrafficDbHelper, type 1 means insert and type 2 means
 * update.
 */
package jp.velberia.kmsplus.traffic;

class TrafficRecord {
	public String packageName;
	public String appName;
	public double today3gTraffic;
	public double month3gTraffic;
	public double lastTraffic;
	public int type;
	
	public TrafficRecord(){
		today3gTraffic = 0;
		month3gTraffic = 0;
		lastTraffic = 0;
	}
}
