package de.quavaro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * Revocation checks on. The JDK reads the setting once a JVM, so this test has a JVM of its own;
 * DFNPKIClientTest has the checks off.
 */
class RevocationCheckTest {

    @Test
    void revokedServerCertificateFailsWithChecksOn() throws Exception {
        DFNPKIClientTest.startStandIn();
        DFNPKIClientTest.client.setCheckRevocation(true);
        assertEquals(1, DFNPKIClientTest.connect("test-ca").getPublic().getCAInfo(1).getRAInfos().length);
        DFNPKIClientTest.revokeServerCertificate();
        // The JDK keeps a CRL it has fetched for 30 seconds; a new client makes a new TLS session.
        Thread.sleep(31000);
        Exception error = assertThrows(SSLHandshakeException.class,
                () -> DFNPKIClientTest.connect("test-ca").getPublic().getCAInfo(1));
        assertTrue(error.getMessage().contains("revoked"), error.getMessage());
    }
}
