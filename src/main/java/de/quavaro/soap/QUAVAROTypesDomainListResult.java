/*
 * Struct wrapping the array of valid domains, read from a SOAP array.
 */
package de.quavaro.soap;

public class QUAVAROTypesDomainListResult {
	private QUAVAROTypesValidDomain[] Result;

	public QUAVAROTypesValidDomain[] getResult() {
		return Result;
	}
}
