/*
 * Holds one SOAPClient for the domains endpoint; its answer types are looked up in
 * de.quavaro.soap.
 */
package de.quavaro.soap;

import de.quavaro.slight.SOAPClient;

/**
 * Client for the domains endpoint.
 */
public class QUAVARODomains {
	private SOAPClient client;

	public QUAVARODomains() throws Exception{
		client = new SOAPClient("https://ra.pca.dfn.de/QUAVARO/Domains", "de.quavaro.soap");
	}

	public SOAPClient getSOAPClient(){
		return this.client;
	}
}
