/*
 * Certificate answer struct filled by SOAPClient. Serial and NotAfter are read from xsd:integer
 * and xsd:dateTime, and the field names must match the element names exactly.
 */
package de.quavaro.soap;

import java.math.BigInteger;
import java.util.Date;

public class QUAVAROTypesCertificateInfo {
	private BigInteger Serial;
	private String Subject;
	private String Status;
	private Date NotAfter;

	public BigInteger getSerial() {
		return Serial;
	}

	public String getSubject() {
		return Subject;
	}

	public String getStatus() {
		return Status;
	}

	public Date getNotAfter() {
		return NotAfter;
	}
}
