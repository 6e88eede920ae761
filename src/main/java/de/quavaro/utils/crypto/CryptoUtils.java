/*
 * Turns a certificate string into an X509Certificate through the JCA X.509 CertificateFactory,
 * which reads PEM text. The string is encoded as US-ASCII before parsing, so characters outside
 * ASCII become question marks.
 */
package de.quavaro.utils.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoUtils {

    private CryptoUtils() {
        // Utility class
    }

    /**
     * Parse an X.509 certificate in PEM (or DER) encoding.
     */
    public static X509Certificate parseCertificate(String pem) throws CertificateException, IOException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}
