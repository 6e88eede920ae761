/*
 * Calls registration-side operations of a remote SOAP service through a SOAPClient created once in
 * the constructor. The operations search, read, edit, approve, delete and renew requests; create,
 * approve and delete revocation requests; and fetch certificates, resources and CA data. Apart
 * from the early return for an empty email collection, each remote-call method builds parallel
 * name and value arrays, calls doRequest with the operation name, and casts the reply to its
 * return type, so a reply of another type throws ClassCastException. Calls that name a request
 * take an int serial, while calls that name a certificate take a BigInteger. No method here sends
 * a Pin.
 */
package de.quavaro.soap;

import de.quavaro.enums.RevocationReason;
import de.quavaro.slight.SOAPClient;
import de.quavaro.validators.Email;

import java.math.BigInteger;
import java.util.Collection;

public class QUAVARORegistration {
	/**
	 * Shared by every call on this instance; getSOAPClient hands out this same object.
	 */
	private SOAPClient client;
	
	public QUAVARORegistration() throws Exception{
		client = new SOAPClient("https://ra.pca.dfn.de/QUAVARO/Registration", "de.quavaro.soap");
	}

	public SOAPClient getSOAPClient(){
		return this.client;
	}
	
	/**
	 * Empty name and value arrays mean the operation is called with no parameters; getCAInfo below
	 * does the same.
	 */
	public QUAVAROTypesCAStatus getCAStatus() throws Exception{
		String[] paramNames = {};
		Object[] paramValues = {};
		return (QUAVAROTypesCAStatus)client.doRequest("getCAStatus", paramNames, paramValues);
	}
	
	public QUAVAROTypesCAInfo getCAInfo() throws Exception{
		String[] paramNames = {};
		Object[] paramValues = {};
		return (QUAVAROTypesCAInfo)client.doRequest("getCAInfo", paramNames, paramValues);
	}
	
	/**
	 * Pages by Offset and Limit, like the other deprecated searches, whereas searchItems2 pages by
	 * LastSerial.
	 */
	@Deprecated
	public QUAVAROTypesObjectInfo[] searchItems(String Type, String Status, int Offset, int Limit) throws Exception{
		String[] paramNames = {"Type", "Status", "Offset", "Limit"};
		Object[] paramValues = {Type, Status, Offset, Limit};
		return (QUAVAROTypesObjectInfo[])client.doRequest("searchItems", paramNames, paramValues);
	}
	
	/**
	 * The Java RaID argument is sent under the name DesiredRaID, the same name searchItemsForRaID
	 * uses. RaID is an Integer and LastSerial a BigInteger, so either can be null, which the int
	 * parameters of the older searches cannot be. For example, searchItems2(type, status, role,
	 * null, null, 50) sends nulls for DesiredRaID and LastSerial and 50 for Limit.
	 */
	public QUAVAROTypesExtendedObjectInfo[] searchItems2(String Type, String Status, String Role, Integer RaID, BigInteger LastSerial, int Limit) throws Exception{
		String[] paramNames = {"Type", "Status", "Role", "DesiredRaID", "LastSerial", "Limit"};
		Object[] paramValues = {Type, Status, Role, RaID, LastSerial, Limit};
		return (QUAVAROTypesExtendedObjectInfo[])client.doRequest("searchItems2", paramNames, paramValues);
	}

	@Deprecated
	public QUAVAROTypesExtendedObjectInfo[] searchExtendedItems(String Type, String Status, int Offset, int Limit) throws Exception{
		String[] paramNames = {"Type", "Status", "Offset", "Limit"};
		Object[] paramValues = {Type, Status, Offset, Limit};
		return (QUAVAROTypesExtendedObjectInfo[])client.doRequest("searchExtendedItems", paramNames, paramValues);
	}

	@Deprecated
	public QUAVAROTypesExtendedObjectInfo[] searchItemsByRole(String Type, String Status, String Role, int Offset, int Limit) throws Exception{
		String[] paramNames = {"Type", "Status", "Role", "Offset", "Limit"};
		Object[] paramValues = {Type, Status, Role, Offset, Limit};
		return (QUAVAROTypesExtendedObjectInfo[])client.doRequest("searchItemsByRole", paramNames, paramValues);
	}

	@Deprecated
	public QUAVAROTypesExtendedObjectInfo[] searchItemsForRaID(String Type, String Status, int Offset, int Limit, int DesiredRaID) throws Exception{
		String[] paramNames = {"Type", "Status", "Offset", "Limit", "DesiredRaID"};
		Object[] paramValues = {Type, Status, Offset, Limit, DesiredRaID};
		return (QUAVAROTypesExtendedObjectInfo[])client.doRequest("searchItemsForRaID", paramNames, paramValues);
	}
	
	public QUAVAROTypesRequestInfo getRequestInfo(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesRequestInfo)client.doRequest("getRequestInfo", paramNames, paramValues);
	}
	
	/**
	 * Casts to the extended info type, which adds the signer serial, the signer CN and extended
	 * parameters to QUAVAROTypesRequestInfo.
	 */
	public QUAVAROTypesExtendedRequestInfo getExtendedRequestInfo(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesExtendedRequestInfo)client.doRequest("getExtendedRequestInfo", paramNames, paramValues);
	}
	
	public QUAVAROTypesRequestData getRequestData(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesRequestData)client.doRequest("getRequestData", paramNames, paramValues);
	}
	
	public byte[] getRequestPrintout(int Serial, String Format) throws Exception{
		String[] paramNames = {"Serial", "Format"};
		Object[] paramValues = {Serial, Format};
		return (byte[])client.doRequest("getRequestPrintout", paramNames, paramValues);
	}

	/**
	 * This method and setExtendedRequestParameters both send their argument under the name
	 * RequestParameters. Only the operation name and the parameter type differ.
	 */
	public Boolean setRequestParameters(int Serial, QUAVAROTypesRequestParameters RequestParameters) throws Exception{
		String[] paramNames = {"Serial", "RequestParameters"};
		Object[] paramValues = {Serial, RequestParameters};
		return (Boolean)client.doRequest("setRequestParameters", paramNames, paramValues);
	}
	
	public Boolean setExtendedRequestParameters(int Serial, QUAVAROTypesExtendedRequestParameters RequestParameters) throws Exception{
		String[] paramNames = {"Serial", "RequestParameters"};
		Object[] paramValues = {Serial, RequestParameters};
		return (Boolean)client.doRequest("setExtendedRequestParameters", paramNames, paramValues);
	}
	
	public byte[] getRawRequest(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (byte[])client.doRequest("getRawRequest", paramNames, paramValues);
	}
	
	/**
	 * No signing happens here: the caller supplies Content and Signature, and the Boolean result
	 * is cast from the reply.
	 */
	public Boolean approveRequest(int Serial,byte[] Content, String Signature) throws Exception{
		String[] paramNames = {"Serial", "Content", "Signature"};
		Object[] paramValues = {Serial, Content, Signature};
		return (Boolean)client.doRequest("approveRequest", paramNames, paramValues);
	}
	
	public Boolean deleteRequest(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (Boolean)client.doRequest("deleteRequest", paramNames, paramValues);
	}
	
	/**
	 * Returns only an Integer. renewRequestSetPublishIfNeeded calls a different operation, whose
	 * result also carries Server, Publish and HasChanged flags.
	 */
	public Integer renewRequest(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (Integer)client.doRequest("renewRequest", paramNames, paramValues);
	}

	public QUAVAROTypesRenewRequestResult renewRequestSetPublishIfNeeded(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesRenewRequestResult)client.doRequest("renewRequestSetPublishIfNeeded", paramNames, paramValues);
	}
	
	@Deprecated
	public Integer newRevocationRequest(BigInteger Serial, String Reason) throws Exception{
		String[] paramNames = {"Serial", "Reason"};
		Object[] paramValues = {Serial, Reason};
		return (Integer)client.doRequest("newRevocationRequest", paramNames, paramValues);
	}

	/**
	 * Only the code from getReasonCode is sent, and a null Reason throws NullPointerException
	 * before any remote call.
	 */
	public Integer newRevocationRequest(BigInteger Serial, RevocationReason Reason) throws Exception{
		String[] paramNames = {"Serial", "Reason"};
		Object[] paramValues = {Serial, Reason.getReasonCode()};
		return (Integer)client.doRequest("newRevocationRequest", paramNames, paramValues);
	}
	
	public byte[] getRawRevocationRequest(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (byte[])client.doRequest("getRawRevocationRequest", paramNames, paramValues);
	}
	
	public Boolean approveRevocationRequest(int Serial,byte[] Content, String Signature) throws Exception{
		String[] paramNames = {"Serial", "Content", "Signature"};
		Object[] paramValues = {Serial, Content, Signature};
		return (Boolean)client.doRequest("approveRevocationRequest", paramNames, paramValues);
	}
	
	public Boolean deleteRevocationRequest(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (Boolean)client.doRequest("deleteRevocationRequest", paramNames, paramValues);
	}
	
	public String getCertificate(BigInteger Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (String)client.doRequest("getCertificate", paramNames, paramValues);
	}

	public String getCertificateByRequestSerial(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (String) client.doRequest("getCertificateByRequestSerial", paramNames, paramValues);
	}

	public QUAVAROTypesCertificateInfo getCertificateInfo(BigInteger Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesCertificateInfo)client.doRequest("getCertificateInfo", paramNames, paramValues);
	}
	
	public QUAVAROTypesRevocationInfo getRevocationInfo(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesRevocationInfo)client.doRequest("getRevocationInfo", paramNames, paramValues);
	}
	
	public QUAVAROTypesExtendedRevocationInfo getExtendedRevocationInfo(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (QUAVAROTypesExtendedRevocationInfo)client.doRequest("getExtendedRevocationInfo", paramNames, paramValues);
	}
	
	public Boolean setRevocationParameters(int Serial, QUAVAROTypesRevocationParameters Parameters) throws Exception{
		String[] paramNames = {"Serial", "Parameters"};
		Object[] paramValues = {Serial, Parameters};
		return (Boolean)client.doRequest("setRevocationParameters", paramNames, paramValues);
	}
	
	/**
	 * The whole Names array goes as a single value, and the reply is cast to an array of byte
	 * arrays.
	 */
	public byte[][] getResources(String[] Names) throws Exception{
		//Namen der Ressourcen in GetRequest liefert eine Liste der zugehörenden Byte-Arrays
		String[] paramNames = {"Names"};
		Object[] paramValues = {Names};
		return (byte[][])client.doRequest("getResources", paramNames, paramValues);
	}
	
	/**
	 * An empty collection returns false at once, without any remote call.
	 */
	public Boolean sendConfirmationEmail(Collection<Email> emails) throws Exception{
		if (emails.isEmpty())
			return false;
		String[] EMails = new String[emails.size()];
		int i = 0;
		// The serial for the whole call comes from the first element in iteration order; every
		// other email is expected to carry the same serial.
		Long Serial = emails.iterator().next().getRequestSerial();
		for (Email email : emails)
		{
			// This check runs only when assertions are enabled with -ea. Otherwise emails with a
			// different serial are still added and sent under the first email's serial.
			assert(email.getRequestSerial().equals(Serial));
			// Each Email becomes its toString form in iteration order; for example, three emails
			// fill a three-element array.
			EMails[i] = email.toString();
			++i;
		}
		String[] paramNames = {"Serial", "EMails"};
		// Serial goes out as the Long returned by getRequestSerial, whereas other methods here
		// send an int.
		Object[] paramValues = {Serial, EMails};
		// The operation name is spelled sendConfirmationEMail, with a capital M, which differs
		// from the Java method name.
		return (Boolean)client.doRequest("sendConfirmationEMail", paramNames, paramValues);
	}
	
	public Boolean showLocalDomainWarning(int Serial) throws Exception{
		String[] paramNames = {"Serial"};
		Object[] paramValues = {Serial};
		return (Boolean)client.doRequest("showLocalDomainWarning", paramNames, paramValues);
	}
}
