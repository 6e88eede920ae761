/*
 * Revocation answer: an int serial for the revocation request, a BigInteger certificate serial, a
 * status and the nested parameters, all filled by SOAPClient.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesRevocationInfo {
	private int Serial;
	private BigInteger CertificateSerial;
	private String Status;
	private QUAVAROTypesRevocationParameters Parameters;

	public int getSerial() {
		return Serial;
	}

	public BigInteger getCertificateSerial() {
		return CertificateSerial;
	}

	public String getStatus() {
		return Status;
	}

	public QUAVAROTypesRevocationParameters getParameters() {
		return Parameters;
	}
}
