/*
 * Pending request and revocation counts; the int fields stay zero when the answer is nil.
 */
package de.quavaro.soap;

public class QUAVAROTypesCAStatus {
	private int PendingRequests;
	private int PendingRevocations;

	public int getPendingRequests() {
		return PendingRequests;
	}

	public int getPendingRevocations() {
		return PendingRevocations;
	}
}
