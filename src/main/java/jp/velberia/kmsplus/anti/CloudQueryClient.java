/*
 * Sends a batch of MD5 digests to the scan cloud through CloudBatchClient. Each item's verdict is
 * written back into its ScanEntry and into the shared ResultCache, which FileScanner reads on
 * later scans.
 */
package jp.velberia.kmsplus.anti;

import java.util.List;

import jp.velberia.kmsplus.cloud.CloudBatchClient;

public class CloudQueryClient {
	private ResultCache cacheStore = ResultCache.getInstance();

	public CloudQueryClient() {
	}

	// Sends up to list.size() MD5 digests in one request; response byte per item: 1..3 = state
	public boolean queryCloudBatch (List<CloudScanItem> list) {
		// An empty list returns false without any connection attempt.
		if (list.isEmpty()) {
			return false;
		}

		// The request is one count byte followed by 16 digest bytes per item, so 10 items make 161
		// bytes.
		byte[] query = new byte[1 + list.size() * 16];
		query[0] = (byte) list.size();

		int offset = 1;
		for (CloudScanItem item : list) {
			System.arraycopy(item.getEntry().result.digest, 0, query, offset, 16);
			offset += 16;
		}

		final CloudBatchClient client = new CloudBatchClient();
		client.setRequest(query);

		if (client.connect("scan-cloud.example", 9011, 5000)) {  //wsのアドレス
			final byte[] response = client.getResponse();
			// The reply counts only if its first byte equals the item count and one byte follows
			// per item. Otherwise every item gets state 1 and error -100, and false is returned.
			if (response != null && response.length >= 1 + list.size()
					&& response[0] == list.size()) {
				int pos = 1;
				for (CloudScanItem item : list) {
					byte r = response[pos++];
					if (r >= 1 && r <= 3) {
						item.setErrorCode(0);
						item.getEntry().result.state = r;
						if (r == 3) {
							item.getEntry().result.operator = ScanOperator.ePSOperator_UnInstall;
						}
						// A cloud answer of 1 is cached as 2, so the next local scan of that
						// digest reads as a safe cache hit rather than unknown.
						if (r == 1) {
							cacheStore.putCache(item.getEntry().result.digest, 2);
						} else {
							cacheStore.putCache(item.getEntry().result.digest, r);
						}
					} else {
						// A byte outside 1 to 3 fails only that item, and the batch still returns
						// true.
						item.setErrorCode(-100);
						item.getEntry().result.state = 1;
					}
				}
			} else {
				for (CloudScanItem item : list) {
					item.setErrorCode(-100);
					item.getEntry().result.state = 1;
				}
				return false;
			}
			return true;
		} else {
			// When the connection fails, the client's error code goes to every item and the states
			// set by the local scan stay as they are.
			final int errcode = client.getErrorCode();
			for (CloudScanItem item : list) item.setErrorCode(errcode);
			return false;
		}
	}
}
