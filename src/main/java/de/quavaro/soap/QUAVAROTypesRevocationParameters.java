/*
 * Editable reason text; the tests store a numeric reason code here.
 */
package de.quavaro.soap;

public class QUAVAROTypesRevocationParameters {
	private String Reason;

	public String getReason() {
		return Reason;
	}

	public void setReason(String value){
		this.Reason = value;
	}
}
