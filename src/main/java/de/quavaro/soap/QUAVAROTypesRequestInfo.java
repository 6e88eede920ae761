/*
 * Request answer: serial, status and nested parameters, each filled by reflection from elements of
 * the same name.
 */
package de.quavaro.soap;

public class QUAVAROTypesRequestInfo {
	private int Serial;
	private String Status;
	private QUAVAROTypesRequestParameters Parameters;

	public int getSerial() {
		return Serial;
	}

	public String getStatus() {
		return Status;
	}

	public QUAVAROTypesRequestParameters getParameters() {
		return Parameters;
	}
}
