/*
 * Parameters that callers read, change through the setters and send back whole, as
 * DFNPKIClientTest does with setRequestParameters. SOAPClient writes each field as an element
 * named after it and calls the empty init after filling.
 */
package de.quavaro.soap;

public class QUAVAROTypesRequestParameters {
	private String Subject;
	private String[] SubjectAltNames;
	private String Role;
	private boolean Publish;

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String value){
		this.Subject = value;
	}

	public String[] getSubjectAltNames() {
		return SubjectAltNames;
	}

	public void setSubjectAltNames(String[] value){
		this.SubjectAltNames = value;
	}

	public String getRole() {
		return Role;
	}

	public void setRole(String value){
		this.Role = value;
	}

	public boolean isPublish() {
		return Publish;
	}

	public void setPublish(boolean value){
		this.Publish = value;
	}

	/**
	 * Runs once the fields are filled from a response.
	 */
	public void init(){
	}
}
