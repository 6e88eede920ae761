package de.quavaro.enums;

/**
 * The CRL reason codes of RFC 5280. Code 7 is not used.
 */
public enum RevocationReason {
	unspecified(0),
	keyCompromise(1),
	cACompromise(2),
	affiliationChanged(3),
	superseded(4),
	cessationOfOperation(5),
	certificateHold(6),
	removeFromCRL(8),
	privilegeWithdrawn(9),
	aACompromise(10);

	private final int reasonCode;

	RevocationReason(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
