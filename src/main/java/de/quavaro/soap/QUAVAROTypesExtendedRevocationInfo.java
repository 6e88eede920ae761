/*
 * Adds the serial and CN of the signer's certificate to the revocation info; the serial is a
 * BigInteger and the CN a string.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesExtendedRevocationInfo extends
		QUAVAROTypesRevocationInfo {
	private BigInteger SignerCertificateSerial;
	private String SignerCN;

	public BigInteger getSignerCertificateSerial() {
		return SignerCertificateSerial;
	}
	public void setSignerCertificateSerial(BigInteger signerCertificateSerial) {
		SignerCertificateSerial = signerCertificateSerial;
	}
	public String getSignerCN() {
		return SignerCN;
	}
	public void setSignerCN(String signerCN) {
		SignerCN = signerCN;
	}
}
