/*
 * Holds a search result with extra fields from the extended searches, on top of what
 * QUAVAROTypesObjectInfo already holds. Its members are plain getters and setters, except that
 * UnconfirmedEMails has no setter here and is what isApprovable checks.
 */
package de.quavaro.soap;

import java.util.Date;

public class QUAVAROTypesExtendedObjectInfo extends QUAVAROTypesObjectInfo {
	private int RaID;
	private int UnconfirmedEMails;
	private String AdditionalName;
	private String AdditionalEMail;
	private String AdditionalUnit;
	private String SubjectAltName;
	private Date NotBefore;
	
	public int getUnconfirmedEMails() {
		return UnconfirmedEMails;
	}
	
	/**
	 * True only when the count is exactly 0; a count of 1 or more gives false, and so would a
	 * negative count.
	 */
	public boolean isApprovable(){
		return this.UnconfirmedEMails == 0;
	}

	public int getRaID() {
		return RaID;
	}
	
	public void setRaID(int RaID) {
		this.RaID = RaID;
	}

	public String getAdditionalName() {
		return AdditionalName;
	}

	public void setAdditionalName(String AdditionalName) {
		this.AdditionalName = AdditionalName;
	}

	public String getAdditionalEMail() {
		return AdditionalEMail;
	}

	public void setAdditionalEMail(String AdditionalEMail) {
		this.AdditionalEMail = AdditionalEMail;
	}

	public String getAdditionalUnit() {
		return AdditionalUnit;
	}

	public void setAdditionalUnit(String AdditionalUnit) {
		this.AdditionalUnit = AdditionalUnit;
	}

	public String getSubjectAltName() {
		return SubjectAltName;
	}

	public void setSubjectAltName(String SubjectAltName) {
		this.SubjectAltName = SubjectAltName;
	}

	public Date getNotBefore() {
		return NotBefore;
	}

	public void setNotBefore(Date NotBefore) {
		this.NotBefore = NotBefore;
	}	
}
