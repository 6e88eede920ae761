/*
 * Integration tests that start a CA server through CAServer once for the class, point a
 * DFNPKIClient at it and run the public and RA SOAP operations end to end. All tests share static
 * state: host, one client with the RA key loaded, its public and registration endpoints, and one
 * RSA key pair for every request. Requests from earlier tests stay on the server, so no test may
 * assume an empty queue. submit, sign and approve chain the usual steps: submit a CSR with the
 * PIN, confirm the e-mails, sign the fetched raw text with the RA key, approve, and read the
 * certificate serial.
 */
package de.quavaro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavaro.datatypes.Role;
import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.enums.RevocationReason;
import de.quavaro.soap.QUAVAROPublic;
import de.quavaro.soap.QUAVARORegistration;
import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.soap.QUAVAROTypesExtendedObjectInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestParameters;
import de.quavaro.soap.QUAVAROTypesObjectInfo;
import de.quavaro.soap.QUAVAROTypesRenewRequestResult;
import de.quavaro.soap.QUAVAROTypesRequestInfo;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import de.quavaro.soap.QUAVAROTypesRevocationParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CAServer;

/**
 * The public and RA jobs through DFNPKIClient against the stand-in CA server.
 */
class DFNPKIClientTest {

    /**
     * CAServer writes its files, including truststore.p12 and ra.p12, under this folder, and p12
     * writes further stores beside them.
     */
    static final File FOLDER = new File("target/standin-clienttest");
    /**
     * Sent with every request submitted here; the later public calls for those requests must
     * repeat it.
     */
    static final String PIN = "0123456789abcdef0123456789abcdef01234567";
    static String host;
    static DFNPKIClient client;
    static QUAVAROPublic pub;
    static QUAVARORegistration ra;
    static KeyPair keys;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The port is read back from the started server, so host is only known after start
        // returns.
        host = "localhost:" + CAServer.start(FOLDER, 0, "test-ca").getPort();
        // The trust store properties are set before the first HTTPS call, so the client accepts
        // the server's TLS certificate.
        System.setProperty("javax.net.ssl.trustStore", new File(FOLDER, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", CAServer.PASSWORD);
        client = connect("test-ca");
        // Only the shared client gets the RA key; tests that need a client without one call
        // connect instead.
        client.loadRAFromPKCS12(new File(FOLDER, "ra.p12").getPath(), CAServer.PASSWORD.toCharArray());
        pub = client.getPublic();
        ra = client.getRegistration();
        // One RSA key pair is reused for every CSR, so all certificates issued here share a public
        // key.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Returns a client without an RA key, with the public and RA hostnames both set to the local
     * server.
     */
    static DFNPKIClient connect(String caName) throws Exception {
        DFNPKIClient c = new DFNPKIClient(caName);
        c.setPublicHostname(host);
        c.setRAHostname(host);
        return c;
    }

    static int submit(String role, String... altNames) throws Exception {
        String pkcs10 = Cryptography.createPKCS10("CN=Test,O=Example,C=DE", keys.getPublic(), keys.getPrivate());
        return pub.newRequest(CAServer.RA_ID, pkcs10, altNames, role, PIN, "Name", "mail@example.org", "Unit", false);
    }

    /**
     * A PKCS7 signature by the shared RA key and certificate over the raw text, which the approve
     * calls accept.
     */
    static String sign(byte[] raw) throws Exception {
        return Cryptography.createPKCS7Signed(raw, client.getRAPrivateKey(), client.getRACertificate());
    }

    /**
     * Approval fails while an address is unconfirmed, so every e-mail is confirmed first. The raw
     * text is then fetched and signed, and the serial of the issued certificate is returned.
     */
    static BigInteger approve(int serial) throws Exception {
        ra.sendConfirmationEmail(ra.getExtendedRequestInfo(serial).getParameters().getEmails());
        byte[] raw = ra.getRawRequest(serial);
        assertTrue(ra.approveRequest(serial, raw, sign(raw)));
        return Cryptography.getCertificateFromPEM(ra.getCertificateByRequestSerial(serial)).getSerialNumber();
    }

    /** Revokes the stand-in's TLS server certificate through the RA revocation job. */
    static void revokeServerCertificate() throws Exception {
        // Looks through up to 100 VALID certificates and revokes each whose subject contains
        // CN=localhost, approving every revocation with the RA signature.
        for (QUAVAROTypesExtendedObjectInfo item : ra.searchItems2("certificate", "VALID", null, null, null, 100)) {
            if (item.getSubject().contains("CN=localhost")) {
                int serial = ra.newRevocationRequest(item.getSerial(), RevocationReason.keyCompromise);
                byte[] raw = ra.getRawRevocationRequest(serial);
                assertTrue(ra.approveRevocationRequest(serial, raw, sign(raw)));
            }
        }
    }

    /**
     * Writes a PKCS#12 file with one key entry under alias ra and the given chain, protected with
     * CAServer.PASSWORD, so loading can be tried with a one-certificate chain or an expired one.
     */
    static File p12(String name, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("ra", key, CAServer.PASSWORD.toCharArray(), chain);
        File file = new File(FOLDER, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, CAServer.PASSWORD.toCharArray());
        }
        return file;
    }

    @Test
    void endpointsFollowCANameAndHosts() throws Exception {
        DFNPKIClient c = connect("test-ca");
        // The RAInfo's ID equals the RA id asked for, which shows the default paths reach the
        // server.
        assertEquals(CAServer.RA_ID, c.getPublic().getCAInfo(CAServer.RA_ID).getRAInfos()[0].getID());
        // A null hostname is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> c.setPublicHostname(null));
        assertThrows(IllegalArgumentException.class, () -> c.setRAHostname(null));
        // The CA name is part of the endpoint path, so an unknown CA gets a 404, which SOAPClient
        // reports as the HTTP status.
        c.setCAName("other-ca");
        Exception error = assertThrows(Exception.class, () -> c.getPublic().getCAInfo(CAServer.RA_ID));
        assertTrue(error.getMessage().contains("404"));
    }

    @Test
    void raKeyFromPkcs12FileAndStream() throws Exception {
        File raP12 = new File(FOLDER, "ra.p12");
        DFNPKIClient c = connect("test-ca");
        // Without an RA key the RA endpoint refuses the call.
        assertThrows(Exception.class, () -> c.getRegistration().getCAStatus());
        // The stream form loads a chain of two: the RA certificate and its issuer.
        c.loadRAFromPKCS12(new FileInputStream(raP12), CAServer.PASSWORD.toCharArray());
        assertEquals(2, c.getRAChain().length);
        c.getRegistration().getCAStatus();

        // A wrong password fails while the keystore is opened.
        Exception wrong = assertThrows(Exception.class, () -> c.loadRAFromPKCS12(raP12.getPath(), "wrong".toCharArray()));
        assertEquals("Error initializing keystore", wrong.getMessage());
        // A store whose key has only its own certificate is refused because the chain is missing.
        File single = p12("single.p12", client.getRAPrivateKey(), client.getRACertificate());
        Exception chain = assertThrows(Exception.class, () -> c.loadRAFromPKCS12(single.getPath(), CAServer.PASSWORD.toCharArray()));
        assertEquals("Certificate chain missing.", chain.getMessage());

        // The RA certificate expired a day ago: it was valid from 172800000 ms (two days) back
        // until 86400000 ms (one day) back, under the real CA's name but signed with the test key.
        // Loading must throw CertificateExpiredException.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(client.getRAChain()[1].getSubjectX500Principal(), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 172800000L), new Date(System.currentTimeMillis() - 86400000L),
                new X500Principal("CN=Old"), keys.getPublic());
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        File old = p12("expired.p12", keys.getPrivate(), expired, client.getRAChain()[1]);
        assertThrows(CertificateExpiredException.class, () -> c.loadRAFromPKCS12(old.getPath(), CAServer.PASSWORD.toCharArray()));
    }

    @Test
    void raKeyFromCallersKeystore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(new File(FOLDER, "ra.p12")), CAServer.PASSWORD.toCharArray());
        DFNPKIClient c = connect("test-ca");
        // Takes a KeyStore the caller has already loaded, plus the alias and key password; in
        // ra.p12 the key is under alias ra.
        c.loadRAFromKeystore(store, "ra", CAServer.PASSWORD.toCharArray());
        assertEquals(client.getRACertificate(), c.getRACertificate());
        c.getRegistration().getCAInfo();
    }

    @Test
    void newRequestInAllForms() throws Exception {
        String pkcs10 = Cryptography.createPKCS10("CN=Form,O=Example,C=DE", keys.getPublic(), keys.getPrivate());
        List<SubjectAltName> altNames = List.of(new SubjectAltName("DNS", "www.example.org"));
        // All four overloads: alternative names as String[] or as a List of SubjectAltName, role
        // as String or Role, each with and without an explicit subject, all for RA id 1.
        int[] serials = {
            pub.newRequest(1, pkcs10, new String[]{"DNS:www.example.org"}, "User", PIN, "Name", "a@example.org", "Unit", false),
            pub.newRequest(1, pkcs10, altNames, new Role("User"), PIN, "Name", "a@example.org", "Unit", false),
            pub.newRequest(1, pkcs10, new String[]{"DNS:www.example.org"}, "User", PIN, "Name", "a@example.org", "Unit", false, "CN=Given,O=Example"),
            pub.newRequest(1, pkcs10, altNames, new Role("User"), PIN, "Name", "a@example.org", "Unit", false, "CN=Given,O=Example")};
        for (int i = 0; i < serials.length; i++) {
            QUAVAROTypesRequestInfo info = pub.getRequestInfo(1, serials[i], PIN);
            // The first two take the subject from the CSR; the last two replace it with the given
            // subject.
            assertEquals(i < 2 ? "CN=Form,O=Example,C=DE" : "CN=Given,O=Example", info.getParameters().getSubject());
            // SubjectAltName objects come back in the same type:value form as the strings,
            // matching SubjectAltName.toString.
            assertArrayEquals(new String[]{"DNS:www.example.org"}, info.getParameters().getSubjectAltNames());
            assertEquals("User", info.getParameters().getRole());
        }
    }

    @Test
    void followOwnRequestWithPin() throws Exception {
        int serial = submit("User", "email:me@example.org");
        assertEquals("PENDING", pub.getRequestInfo(1, serial, PIN).getStatus());
        assertTrue(new String(pub.getRequestPrintout(1, serial, "txt", PIN), StandardCharsets.UTF_8).contains("me@example.org"));
        // The PIN guards public access: a wrong PIN gives "Wrong PIN or RaID".
        Exception wrongPin = assertThrows(Exception.class, () -> pub.getRequestInfo(1, serial, "wrong"));
        assertEquals("Wrong PIN or RaID", wrongPin.getMessage());
        // Before approval there is no certificate to fetch, even with the right PIN.
        assertThrows(Exception.class, () -> pub.getCertificateByRequestSerial(1, serial, PIN));
        BigInteger certificate = approve(serial);
        assertEquals(certificate, Cryptography.getCertificateFromPEM(pub.getCertificateByRequestSerial(1, serial, PIN)).getSerialNumber());
        assertThrows(Exception.class, () -> pub.getCertificateByRequestSerial(1, serial, "wrong"));
    }

    @Test
    void revocationRequestWithPin() throws Exception {
        BigInteger certificate = approve(submit("User"));
        // The enum form is stored as the numeric reason code, "1" for keyCompromise. The String
        // form is stored as the free text given.
        int byReason = pub.newRevocationRequest(1, certificate, RevocationReason.keyCompromise, PIN);
        assertEquals("1", ra.getRevocationInfo(byReason).getParameters().getReason());
        int byText = pub.newRevocationRequest(1, certificate, "lost the key", PIN);
        assertEquals("lost the key", ra.getRevocationInfo(byText).getParameters().getReason());
        // A revocation request with the wrong PIN fails.
        assertThrows(Exception.class, () -> pub.newRevocationRequest(1, certificate, RevocationReason.superseded, "wrong"));
    }

    @Test
    void caInfoAndValidDomains() throws Exception {
        QUAVAROTypesCAInfo info = pub.getCAInfo(CAServer.RA_ID);
        assertEquals(1, info.getRAInfos().length);
        // Roles come back in this order.
        assertArrayEquals(new String[]{"User", "Web Server"}, info.getRoles());
        assertEquals(1, pub.getValidDomains(1, "server").length);
        assertEquals("example.org", pub.getValidDomains(1, "email")[0].getName());
        // An unknown RA id such as 99 fails.
        assertThrows(Exception.class, () -> pub.getCAInfo(99));
    }

    @Test
    void caStatusAndInfoAsRA() throws Exception {
        // Compared with the count before the submit, because requests from other tests are still
        // pending.
        int pending = ra.getCAStatus().getPendingRequests();
        submit("User");
        assertEquals(pending + 1, ra.getCAStatus().getPendingRequests());
        assertEquals("Stand-in RA", ra.getCAInfo().getRAInfos()[0].getName());
    }

    @Test
    void searchAllForms() throws Exception {
        int serial = submit("Web Server", "DNS:search.example.org", "email:search@example.org");
        // The BigInteger is an exclusive lower bound on the serial. Starting from serial - 1 with
        // a limit of 1, the new request is the only hit; starting from serial, there is none.
        BigInteger before = BigInteger.valueOf(serial - 1);
        QUAVAROTypesExtendedObjectInfo[] found = ra.searchItems2("request", "PENDING", "Web Server", 1, before, 1);
        assertEquals(1, found.length);
        assertEquals(BigInteger.valueOf(serial), found[0].getSerial());
        // The e-mail among the two alternative names is still unconfirmed, so the request is not
        // approvable yet.
        assertEquals(1, found[0].getUnconfirmedEMails());
        assertFalse(found[0].isApprovable());
        // The alternative names come back joined by a comma without spaces.
        assertEquals("DNS:search.example.org,email:search@example.org", found[0].getSubjectAltName());
        assertEquals(0, ra.searchItems2("request", null, null, 1, BigInteger.valueOf(serial), 10).length);

        QUAVAROTypesObjectInfo[] plain = ra.searchItems("request", "PENDING", 0, 1000);
        // The newest request comes last in the plain list.
        assertEquals(BigInteger.valueOf(serial), plain[plain.length - 1].getSerial());
        assertEquals(plain.length, ra.searchExtendedItems("request", "PENDING", 0, 1000).length);
        // With these arguments the call returns exactly one entry fewer than the plain search.
        assertEquals(plain.length - 1, ra.searchItemsForRaID("request", "PENDING", 1, 1000, 1).length);
        QUAVAROTypesExtendedObjectInfo[] byRole = ra.searchItemsByRole("request", null, "Web Server", 0, 1000);
        // Every hit of the role search carries the role asked for.
        assertTrue(List.of(byRole).stream().allMatch(i -> "Web Server".equals(i.getRole())));
        assertTrue(ra.searchItems2("certificate", "VALID", null, null, null, 100).length >= 1);
    }

    @Test
    void inspectRequest() throws Exception {
        // Three alternative names, two of them e-mails, so exactly two Email entries are expected.
        int serial = submit("User", "DNS:www.example.org", "email:one@example.org", "email:two@example.org");
        assertEquals(serial, ra.getRequestInfo(serial).getSerial());
        QUAVAROTypesExtendedRequestInfo info = ra.getExtendedRequestInfo(serial);
        assertEquals(2, info.getParameters().getEmails().size());
        assertEquals("two@example.org", info.getParameters().getEmails().get(1).toString());
        // Each Email carries its request serial as a Long, and toString gives the address.
        assertEquals(Long.valueOf(serial), info.getParameters().getEmails().get(0).getRequestSerial());
        assertNull(info.getSignerCN());
        assertTrue(ra.getRequestData(serial).getPKCS10().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        // The raw text ends with the PKCS10 PEM, and that whole text is what an RA signature
        // covers.
        assertTrue(new String(ra.getRawRequest(serial), StandardCharsets.UTF_8).endsWith(ra.getRequestData(serial).getPKCS10()));
        assertTrue(new String(ra.getRequestPrintout(serial, "txt"), StandardCharsets.UTF_8).contains("two@example.org"));
        // Only the txt printout format is served; pdf fails.
        assertThrows(Exception.class, () -> ra.getRequestPrintout(serial, "pdf"));
        assertFalse(ra.showLocalDomainWarning(serial));
        assertTrue(ra.showLocalDomainWarning(submit("User", "DNS:intranet.local")));
    }

    @Test
    void editRequest() throws Exception {
        int serial = submit("User", "DNS:www.example.org");
        byte[] raw = ra.getRawRequest(serial);
        QUAVAROTypesRequestParameters parameters = ra.getRequestInfo(serial).getParameters();
        parameters.setSubject("CN=Edited,O=Example,C=DE");
        parameters.setSubjectAltNames(new String[]{"DNS:edited.example.org"});
        // Parameters are fetched, changed and sent back whole. The raw text changes with them, so
        // raw text fetched before an edit no longer matches.
        assertTrue(ra.setRequestParameters(serial, parameters));
        assertEquals("CN=Edited,O=Example,C=DE", ra.getRequestInfo(serial).getParameters().getSubject());
        assertNotEquals(new String(raw), new String(ra.getRawRequest(serial)));

        QUAVAROTypesExtendedRequestParameters extended = ra.getExtendedRequestInfo(serial).getParameters();
        // The extended parameters set validity days and role, and the role change also shows in
        // the plain request info.
        extended.setValidityDays(30);
        extended.setRole("Web Server");
        assertTrue(ra.setExtendedRequestParameters(serial, extended));
        assertEquals(30, ra.getExtendedRequestInfo(serial).getParameters().getValidityDays());
        assertEquals("Web Server", ra.getRequestInfo(serial).getParameters().getRole());
    }

    @Test
    void confirmEmailAddresses() throws Exception {
        int serial = submit("User", "email:c@example.org");
        assertFalse(ra.searchItems2("request", null, null, null, BigInteger.valueOf(serial - 1), 1)[0].isApprovable());
        // An empty list confirms nothing and returns false.
        assertFalse(ra.sendConfirmationEmail(List.of()));
        assertTrue(ra.sendConfirmationEmail(ra.getExtendedRequestInfo(serial).getParameters().getEmails()));
        // Confirming the only e-mail makes the request approvable.
        assertTrue(ra.searchItems2("request", null, null, null, BigInteger.valueOf(serial - 1), 1)[0].isApprovable());
    }

    @Test
    void approveThenGetCertificate() throws Exception {
        int serial = submit("User", "DNS:www.example.org", "email:approve@example.org");
        byte[] raw = ra.getRawRequest(serial);
        // Approval is refused while an e-mail is unconfirmed.
        Exception unconfirmed = assertThrows(Exception.class, () -> ra.approveRequest(serial, raw, sign(raw)));
        assertTrue(unconfirmed.getMessage().contains("unconfirmed"));
        ra.sendConfirmationEmail(ra.getExtendedRequestInfo(serial).getParameters().getEmails());
        QUAVAROTypesRequestParameters parameters = ra.getRequestInfo(serial).getParameters();
        parameters.setPublish(true);
        ra.setRequestParameters(serial, parameters);
        // Setting publish changed the raw text, so a signature over the old text is refused and
        // the text must be fetched again.
        Exception changed = assertThrows(Exception.class, () -> ra.approveRequest(serial, raw, sign(raw)));
        assertTrue(changed.getMessage().contains("raw text"));
        byte[] current = ra.getRawRequest(serial);
        assertTrue(ra.approveRequest(serial, current, sign(current)));
        assertEquals("APPROVED", ra.getRequestInfo(serial).getStatus());
        // The approval records the serial of the RA certificate that signed it.
        assertEquals(client.getRACertificate().getSerialNumber(), ra.getExtendedRequestInfo(serial).getSignerCertificateSerial());
        X509Certificate certificate = Cryptography.getCertificateFromPEM(ra.getCertificateByRequestSerial(serial));
        // Index 1 of the RA chain is the issuer, whose key verifies the new certificate.
        certificate.verify(client.getRAChain()[1].getPublicKey());
        assertEquals(certificate, Cryptography.getCertificateFromPEM(ra.getCertificate(certificate.getSerialNumber())));
        assertEquals("VALID", ra.getCertificateInfo(certificate.getSerialNumber()).getStatus());
    }

    @Test
    void deleteRequest() throws Exception {
        int serial = submit("User");
        // A deleted request keeps its serial and shows status DELETED.
        assertTrue(ra.deleteRequest(serial));
        assertEquals("DELETED", ra.getRequestInfo(serial).getStatus());
    }

    @Test
    void renewRequest() throws Exception {
        int serial = submit("Web Server", "DNS:renew.example.org");
        // Renewing creates a new pending request with the same alternative names.
        int renewed = ra.renewRequest(serial);
        assertNotEquals(serial, renewed);
        assertEquals("PENDING", ra.getRequestInfo(renewed).getStatus());
        assertArrayEquals(new String[]{"DNS:renew.example.org"}, ra.getRequestInfo(renewed).getParameters().getSubjectAltNames());
        QUAVAROTypesRenewRequestResult result = ra.renewRequestSetPublishIfNeeded(serial);
        // A Web Server request with a DNS name reports server, publish and changed all true, and
        // the new request has publish set. For a User request all three are false.
        assertTrue(result.isServer() && result.isPublish() && result.getHasChanged());
        assertTrue(ra.getRequestInfo((int) result.getSerial()).getParameters().isPublish());
        result = ra.renewRequestSetPublishIfNeeded(submit("User"));
        assertFalse(result.isServer() || result.isPublish() || result.getHasChanged());
    }

    @Test
    void revokeAsRA() throws Exception {
        BigInteger certificate = approve(submit("User"));
        // A revocation request with a text reason is deleted again and keeps status DELETED.
        int deleted = ra.newRevocationRequest(certificate, "superseded");
        assertTrue(ra.deleteRevocationRequest(deleted));
        assertEquals("DELETED", ra.getRevocationInfo(deleted).getStatus());

        int serial = ra.newRevocationRequest(certificate, RevocationReason.superseded);
        QUAVAROTypesRevocationParameters parameters = ra.getRevocationInfo(serial).getParameters();
        // The reason is stored as the numeric code in text, e.g. cessationOfOperation gives "5",
        // and that code appears in the raw text the RA signs.
        parameters.setReason(String.valueOf(RevocationReason.cessationOfOperation.getReasonCode()));
        assertTrue(ra.setRevocationParameters(serial, parameters));
        byte[] raw = ra.getRawRevocationRequest(serial);
        assertTrue(new String(raw, StandardCharsets.UTF_8).contains("Reason: 5"));
        assertTrue(ra.approveRevocationRequest(serial, raw, sign(raw)));
        assertEquals("APPROVED", ra.getExtendedRevocationInfo(serial).getStatus());
        assertEquals(client.getRACertificate().getSerialNumber(), ra.getExtendedRevocationInfo(serial).getSignerCertificateSerial());
        assertEquals("REVOKED", ra.getCertificateInfo(certificate).getStatus());

        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream(ra.getResources(new String[]{"ca.crl"})[0]));
        // In Java's CRLReason enum CESSATION_OF_OPERATION has ordinal 5, matching the code set
        // above.
        assertEquals(5, crl.getRevokedCertificate(certificate).getRevocationReason().ordinal());
        // An already revoked certificate cannot be put up for revocation again.
        assertThrows(Exception.class, () -> ra.newRevocationRequest(certificate, RevocationReason.keyCompromise));
    }

    @Test
    void resources() throws Exception {
        // Resources come back in the order they were named: the CA certificate, then its CRL.
        byte[][] resources = ra.getResources(new String[]{"ca.pem", "ca.crl"});
        assertEquals(client.getRAChain()[1], Cryptography.getCertificateFromPEM(new String(resources[0], StandardCharsets.US_ASCII)));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(resources[1]));
        crl.verify(client.getRAChain()[1].getPublicKey());
        // An unknown resource name fails the whole call.
        assertThrows(Exception.class, () -> ra.getResources(new String[]{"unknown"}));
    }

    @Test
    void revokedServerCertificatePassesWithChecksOff() throws Exception {
        // Turns revocation checks off on the shared client and revokes the server's own TLS
        // certificate; both stay in effect for any test that runs later.
        client.setCheckRevocation(false);
        revokeServerCertificate();
        assertTrue(List.of(ra.searchItems2("certificate", "REVOKED", null, null, null, 100)).stream().anyMatch(i -> i.getSubject().contains("CN=localhost")));
        // A new client still gets the CA info after the server certificate is revoked.
        assertEquals(1, connect("test-ca").getPublic().getCAInfo(1).getRAInfos().length);
    }

    @Test
    void domainsClientPointsAtRAHost() {
        // The domains client uses the RA host and the CA-name path. The server has no Domains
        // operation there, so SOAPClient reports a 404 with the full URL.
        Exception error = assertThrows(Exception.class,
                () -> client.getDomains().getSOAPClient().doRequest("getDomains", new String[0], new Object[0]));
        assertEquals("HTTP status 404 from https://" + host + "/test-ca/cgi-bin/ra/soap/QUAVARO/Domains", error.getMessage());
    }

    @Test
    void unknownOperationIsAFault() {
        Exception error = assertThrows(Exception.class,
                () -> ra.getSOAPClient().doRequest("noSuchOperation", new String[0], new Object[0]));
        // An unknown operation comes back as a Fault, and its faultstring becomes the message.
        assertEquals("Unknown operation: noSuchOperation", error.getMessage());
        error = assertThrows(Exception.class, () -> pub.getSOAPClient().doRequest("getCAStatus", new String[0], new Object[0]));
        // getCAStatus is unknown on the public endpoint, so it is only served through the RA
        // endpoint.
        assertEquals("Unknown operation: getCAStatus", error.getMessage());
    }
}
