package de.quavaro.validators;

/**
 * One e-mail address of a request, as the server sends it.
 */
public class Email {
	private String EMail;
	private Long RequestSerial;

	public Long getRequestSerial() {
		return RequestSerial;
	}

	@Override
	public String toString() {
		return EMail;
	}
}
