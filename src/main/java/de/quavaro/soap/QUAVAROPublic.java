/*
 * Calls operations of a remote SOAP service by name: creating requests, creating revocation
 * requests, and reading printouts, request info, certificates, CA info and valid domains. Each
 * method puts its arguments into two parallel arrays of parameter names and values, then passes
 * them with the operation name to the one SOAPClient built in the constructor. The reply Object is
 * cast to the method's return type, so a reply of another type throws ClassCastException.
 * Overloads that take domain types turn them into strings first and then delegate to the string
 * forms. Most calls send an RaID and a Pin.
 */
package de.quavaro.soap;

import de.quavaro.datatypes.Role;
import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.enums.RevocationReason;
import de.quavaro.slight.SOAPClient;

import java.math.BigInteger;
import java.util.List;

public class QUAVAROPublic {
	/**
	 * Created once per instance and used by every call; getSOAPClient returns this same object,
	 * not a copy.
	 */
	private SOAPClient client;
	
	public QUAVAROPublic() throws Exception{
		client = new SOAPClient("https://pki.pca.dfn.de/QUAVARO/Public", "de.quavaro.soap");
	}

	public SOAPClient getSOAPClient(){
		return this.client;
	}
	
	/**
	 * Names and values must keep the same count and order, because each name labels the value at
	 * its index. RaID and Publish are boxed to Integer and Boolean so they fit the Object array.
	 */
	public Integer newRequest(int RaID, String PKCS10, String[] AltNames, String Role, String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish) throws Exception{
		String[] paramNames = {"RaID", "PKCS10", "AltNames", "Role", "Pin", "AddName", "AddEMail", "AddOrgUnit", "Publish"};
		Object[] paramValues = {RaID, PKCS10, AltNames, Role, Pin, AddName, AddEMail, AddOrgUnit, Publish};
		return (Integer)client.doRequest("newRequest", paramNames, paramValues);
	}
	
	/**
	 * Turns each SubjectAltName into its toString form in list order, and the role into
	 * role.toString(), then delegates. An empty list sends an empty array. A null list or role
	 * throws NullPointerException before any remote call is made.
	 */
	public Integer newRequest(int RaID, String PKCS10, List<SubjectAltName> altNames, Role role, String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish) throws Exception{
		String[] stringAltNames = new String[altNames.size()];
		int i = 0;
		for (SubjectAltName san : altNames)
		{
			stringAltNames[i] = san.toString();
			++i;
		}
		return newRequest(RaID, PKCS10, stringAltNames, role.toString(), Pin, AddName, AddEMail, AddOrgUnit, Publish);
	}
	
	/**
	 * Same as the nine-argument form, but adds Subject as a tenth name and value pair.
	 */
	public Integer newRequest(int RaID, String PKCS10, String[] AltNames, String Role, String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish, String Subject) throws Exception{
		String[] paramNames = {"RaID", "PKCS10", "AltNames", "Role", "Pin", "AddName", "AddEMail", "AddOrgUnit", "Publish", "Subject"};
		Object[] paramValues = {RaID, PKCS10, AltNames, Role, Pin, AddName, AddEMail, AddOrgUnit, Publish, Subject};
		return (Integer)client.doRequest("newRequest", paramNames, paramValues);
	}

	public Integer newRequest(int RaID, String PKCS10, List<SubjectAltName> altNames, Role role, String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish, String Subject) throws Exception{
		String[] stringAltNames = new String[altNames.size()];
		int i = 0;
		for (SubjectAltName san : altNames)
		{
			stringAltNames[i] = san.toString();
			++i;
		}
		return newRequest(RaID, PKCS10, stringAltNames, role.toString(), Pin, AddName, AddEMail, AddOrgUnit, Publish, Subject);
	}

	/**
	 * Sends the reason string as given; the overload below sends the code taken from a
	 * RevocationReason instead.
	 */
	@Deprecated
	public Integer newRevocationRequest(int RaID, BigInteger Serial, String Reason, String Pin) throws Exception{
		String[] paramNames = {"RaID", "Serial", "Reason", "Pin"};
		Object[] paramValues = {RaID, Serial, Reason, Pin};
		return (Integer)client.doRequest("newRevocationRequest", paramNames, paramValues);
	}

	/**
	 * Only the code from getReasonCode is sent, not the enum itself, and a null Reason throws
	 * NullPointerException while the values are built. Certificate serials are BigInteger here,
	 * while request serials in this class are int.
	 */
	public Integer newRevocationRequest(int RaID, BigInteger Serial, RevocationReason Reason, String Pin) throws Exception{
		String[] paramNames = {"RaID", "Serial", "Reason", "Pin"};
		Object[] paramValues = {RaID, Serial, Reason.getReasonCode(), Pin};
		return (Integer)client.doRequest("newRevocationRequest", paramNames, paramValues);
	}

	/**
	 * Format is passed as given, and the printout comes back as raw bytes.
	 */
	public byte[] getRequestPrintout(int RaID, int Serial, String Format, String Pin) throws Exception{
		String[] paramNames = {"RaID", "Serial", "Format", "Pin"};
		Object[] paramValues = {RaID, Serial, Format, Pin};
		return (byte[])client.doRequest("getRequestPrintout", paramNames, paramValues);
	}

	public QUAVAROTypesRequestInfo getRequestInfo(int RaID, int Serial, String Pin) throws Exception{
		String[] paramNames = {"RaID", "Serial", "Pin"};
		Object[] paramValues = {RaID, Serial, Pin};
		return (QUAVAROTypesRequestInfo)client.doRequest("getRequestInfo", paramNames, paramValues);
	}
	
	public String getCertificateByRequestSerial(int RaID, int Serial, String Pin) throws Exception{
		String[] paramNames = {"RaID", "Serial", "Pin"};
		Object[] paramValues = {RaID, Serial, Pin};
		return (String) client.doRequest("getCertificateByRequestSerial", paramNames, paramValues);
	}

	
	public QUAVAROTypesCAInfo getCAInfo(int RaID) throws Exception{
		String[] paramNames = {"RaID"};
		Object[] paramValues = {RaID};
		return (QUAVAROTypesCAInfo)client.doRequest("getCAInfo", paramNames, paramValues);
	}
	
	public QUAVAROTypesValidDomain[] getValidDomains(int RaID, String Type) throws Exception{
		String[] paramNames = {"RaID", "Type"};
		Object[] paramValues = {RaID, Type};
		return (QUAVAROTypesValidDomain[])client.doRequest("getValidDomains", paramNames, paramValues);
	}
}
