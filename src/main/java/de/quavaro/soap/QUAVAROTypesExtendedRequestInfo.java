/*
 * Adds the signer's certificate serial and CN to the request info, and narrows getParameters to
 * the extended parameter type.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesExtendedRequestInfo extends QUAVAROTypesRequestInfo {

	private BigInteger SignerCertificateSerial;
	private String SignerCN;
	private QUAVAROTypesExtendedRequestParameters Parameters;
	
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
	/**
	 * Returns this class's own Parameters field, which has no setter in this class.
	 */
	@Override
	public QUAVAROTypesExtendedRequestParameters getParameters() {
		return Parameters;
	}

}
