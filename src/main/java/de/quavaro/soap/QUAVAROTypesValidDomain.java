/*
 * Domain name and type; QUAVAROTypesExtendedDomain extends it without adding fields.
 */
package de.quavaro.soap;

public class QUAVAROTypesValidDomain {
	private String Name;
	private String Type;

	public String getName() {
		return Name;
	}

	public String getType() {
		return Type;
	}
}
