/*
 * Example: request a certificate on the public endpoint, approve it as RA and fetch it.
 * Runs against a running stand-in CA (stubs/standin/CAServer): Example <folder> <port> <CA name>.
 */
package example;

import de.quavaro.datatypes.Role;
import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.soap.QUAVARORegistration;
import de.quavaro.tools.Cryptography;
import de.quavaro.tools.DFNPKIClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;

public class Example {

    public static void main(String[] args) throws Exception {
        // The arguments are the folder, the HTTPS port and the CA name, in that order; the folder
        // must already hold truststore.p12 and ra.p12, which CAServer writes there on start.
        File folder = new File(args[0]);
        String host = "localhost:" + args[1];
        // These properties are set before any TLS connection is made, because the JDK's default
        // SSL context reads them once, when it is first created.
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");

        DFNPKIClient client = new DFNPKIClient(args[2]);
        client.setPublicHostname(host);
        client.setRAHostname(host);
        client.loadRAFromPKCS12(new File(folder, "ra.p12").getPath(), "standin".toCharArray());

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pkcs10 = Cryptography.createPKCS10("CN=www.example.org,O=Example,C=DE", keys.getPublic(), keys.getPrivate());
        // The PIN is sent only as a SHA-1 hash, and the same hash must be given again to fetch the
        // certificate.
        String pin = Cryptography.sha1("my request PIN".getBytes(StandardCharsets.UTF_8));
        int serial = client.getPublic().newRequest(1, pkcs10,
                List.of(new SubjectAltName("DNS", "www.example.org"), new SubjectAltName("email", "webmaster@example.org")),
                new Role("Web Server"), pin, "Web Master", "webmaster@example.org", "IT", false);
        System.out.println("Request " + serial + " submitted");

        QUAVARORegistration ra = client.getRegistration();
        // CAServer refuses approval while any address of the request is unconfirmed, so every
        // address is confirmed first.
        ra.sendConfirmationEmail(ra.getExtendedRequestInfo(serial).getParameters().getEmails());
        // The approval signs this exact text, and CAServer checks it against the request's current
        // text, so the request must not change between fetching and approving.
        byte[] raw = ra.getRawRequest(serial);
        ra.approveRequest(serial, raw, Cryptography.createPKCS7Signed(raw, client.getRAPrivateKey(), client.getRACertificate()));

        // This works only after approval, and only with the same PIN the request was made with.
        X509Certificate certificate = Cryptography.getCertificateFromPEM(client.getPublic().getCertificateByRequestSerial(1, serial, pin));
        System.out.println("Subject: " + certificate.getSubjectX500Principal());
        System.out.println("SHA-1: " + Cryptography.sha1(certificate.getEncoded(), ":", true));
    }
}
