// Stand-in for the vendor cloud SDK's verdict object (com.drarivik.cloudsdk), which is not served.
package com.drarivik.cloudsdk;

public class CloudApkInfo {
	private final boolean virus;

	CloudApkInfo(boolean virus) {
		this.virus = virus;
	}

	public boolean IsVirus() {
		return virus;
	}
}
