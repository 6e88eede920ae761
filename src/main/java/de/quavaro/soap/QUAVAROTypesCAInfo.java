/*
 * Answer struct filled by SOAPClient: the RA entries and the role names.
 */
package de.quavaro.soap;

public class QUAVAROTypesCAInfo {
	private QUAVAROTypesRAInfo[] RAInfos;
	private String[] Roles;

	public QUAVAROTypesRAInfo[] getRAInfos() {
		return RAInfos;
	}

	public String[] getRoles() {
		return Roles;
	}
}
