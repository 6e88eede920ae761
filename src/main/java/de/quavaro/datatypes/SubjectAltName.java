package de.quavaro.datatypes;

/**
 * One alternative name of a request, such as DNS:www.example.org.
 */
public class SubjectAltName {
	private String type;
	private String value;

	public SubjectAltName(String type, String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
