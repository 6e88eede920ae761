/*
 * Adds email addresses and a validity in days to the request parameters, and exposes the addresses
 * as a list built by init.
 */
package de.quavaro.soap;

import de.quavaro.validators.Email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QUAVAROTypesExtendedRequestParameters extends QUAVAROTypesRequestParameters {

	private Email[] EMailAddresses;
	/**
	 * Transient and null until init runs, so getEmails returns null if called before init.
	 */
	private transient List<Email> emails;
	private Integer ValidityDays;
	
	public List<Email> getEmails() {
		return this.emails;
	}
	
	public Integer getValidityDays(){
		return this.ValidityDays;
	}
	
	public void setValidityDays(Integer value){
		this.ValidityDays = value;
	}
	
	@Override
	public void init(){
		super.init();

		// A null array yields an empty list, not null.
		if (EMailAddresses == null)
		{
			emails = new ArrayList<Email>();
			return;
		}
		// The new ArrayList copy can grow or shrink without touching EMailAddresses.
		emails = new ArrayList<Email>(Arrays.asList(EMailAddresses));
	}
}
