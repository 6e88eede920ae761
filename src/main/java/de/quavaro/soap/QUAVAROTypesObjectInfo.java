/*
 * Plain holder for one search result: a BigInteger serial, subject, email address, role and date,
 * each with a getter and setter and no checks.
 */
package de.quavaro.soap;

import java.math.BigInteger;
import java.util.Date;

public class QUAVAROTypesObjectInfo {
	private BigInteger Serial;
	private String Subject;
	private String EMail;
	private String Role;
	/**
	 * The field is named Date like its type; getDate and setDate reach it through this.Date.
	 */
	private Date Date;
	
	public BigInteger getSerial() {
		return this.Serial;
	}
	
	public void setSerial(BigInteger value){
		this.Serial = value;
	}
	
	public String getSubject() {
		return this.Subject;
	}
	
	public void setSubject(String value){
		this.Subject = value;
	}
	
	public String getEMail() {
		return this.EMail;
	}
	
	public void setEMail(String value){
		this.EMail = value;
	}
	
	public String getRole() {
		return this.Role;
	}
	
	public void setRole(String value){
		this.Role = value;
	}
	
	public Date getDate() {
		return this.Date;
	}
	
	public void setDate(Date value){
		this.Date = value;
	}
}
