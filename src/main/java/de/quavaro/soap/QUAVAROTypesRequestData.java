/*
 * Struct holding the request's PKCS10 text as the server returns it.
 */
package de.quavaro.soap;

public class QUAVAROTypesRequestData {
	private String PKCS10;

	public String getPKCS10() {
		return PKCS10;
	}
}
