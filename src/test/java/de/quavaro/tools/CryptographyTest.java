/*
 * Tests the Cryptography helpers without a server. Each test builds fresh keys and certificates in
 * memory and checks the helper's output with separate BouncyCastle parsing and verification.
 * keyPair and certificate make the inputs, and parse reads a PEM certificate request back. The
 * tests cover CSR creation, SHA-1 formatting, detached PKCS7 signing, PKCS7 encryption, PEM and
 * PKCS#12 loading, and the choice of signature algorithm by key type.
 */
package de.quavaro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptographyTest {

    /**
     * The curve is only applied when given; with null the generator keeps its default size, as for
     * RSA.
     */
    private static KeyPair keyPair(String algorithm, String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        if (curve != null) {
            generator.initialize(new ECGenParameterSpec(curve));
        }
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, X509Certificate issuer, KeyPair issuerKeys) throws Exception {
        // Without an issuer the certificate is self-signed under its own subject name. Otherwise
        // the issuer name is copied from the issuer certificate's encoding, so it matches that
        // certificate byte for byte.
        X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        // nanoTime gives a serial that differs between calls. Validity starts 60000 ms (one
        // minute) in the past, so the certificate is already valid when checked, and ends 86400000
        // ms (one day) ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000), new X500Name(subject), subjectKeys.getPublic());
        // Always signs with SHA256withRSA, so issuerKeys must be RSA; every call in these tests
        // passes RSA keys.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    private static PKCS10CertificationRequest parse(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // The cast holds only when the PEM contains a certificate request.
            return (PKCS10CertificationRequest) parser.readObject();
        }
    }

    @Test
    void pkcs10ForRsaAndEcWithEscapedComma() throws Exception {
        KeyPair rsa = keyPair("RSA", null);
        // The escaped comma must stay inside the O value, so the subject must parse into exactly
        // three RDNs.
        PKCS10CertificationRequest request = parse(Cryptography.createPKCS10("CN=Alice,O=A\\, B,C=DE", rsa.getPublic(), rsa.getPrivate()));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(rsa.getPublic())));
        RDN[] rdns = request.getSubject().getRDNs();
        assertEquals(3, rdns.length);
        assertEquals("Alice", ((ASN1String) rdns[0].getFirst().getValue()).getString());
        assertEquals(BCStyle.O, rdns[1].getFirst().getType());
        // The backslash is gone from the stored value: the O value reads "A, B".
        assertEquals("A, B", ((ASN1String) rdns[1].getFirst().getValue()).getString());

        KeyPair ec = keyPair("EC", "secp384r1");
        // This form names the JCA provider, here SunEC, which can sign with the EC key.
        request = parse(Cryptography.createPKCS10("CN=Bob", ec.getPublic(), ec.getPrivate(), "SunEC"));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ec.getPublic())));
        // Pins the OID of the signature algorithm chosen for the secp384r1 key.
        assertEquals("1.2.840.10045.4.3.3", request.getSignatureAlgorithm().getAlgorithm().getId());
        // Without a provider that signs EC, the RSA-only default refuses the key.
        assertThrows(Exception.class, () -> Cryptography.createPKCS10("CN=Bob", ec.getPublic(), ec.getPrivate()));
    }

    @Test
    void sha1Hex() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Cryptography.sha1(abc));
        String separated = Cryptography.sha1(abc, ":", true);
        // 20 SHA-1 bytes as 40 hex digits plus 19 separators give 59 characters.
        assertEquals(59, separated.length());
        // true selects upper-case hex, with the separator between every byte.
        assertTrue(separated.startsWith("A9:99:3E:") && separated.endsWith(":D8:9D"));
        // A null separator together with false gives the plain lower-case form.
        assertEquals(Cryptography.sha1(abc), Cryptography.sha1(abc, null, false));
    }

    @Test
    void pkcs7DetachedSignatureVerifiesOverText() throws Exception {
        // A two-level chain: a self-signed CA and a signer certificate issued by it.
        KeyPair caKeys = keyPair("RSA", null);
        X509Certificate ca = certificate("CN=CA", caKeys, null, caKeys);
        KeyPair keys = keyPair("RSA", null);
        X509Certificate cert = certificate("CN=Signer", keys, ca, caKeys);
        // The trailing newline is part of the signed bytes, so verification below only succeeds
        // with exactly these bytes.
        byte[] text = "Serial: 1\n".getBytes(StandardCharsets.UTF_8);

        String single = Cryptography.createPKCS7Signed(text, keys.getPrivate(), cert);
        // The chain variant takes a JcaCertStore holding the signer certificate and the CA
        // certificate.
        String chain = Cryptography.createPKCS7SignedWithChain(text, keys.getPrivate(), cert, new JcaCertStore(List.of(cert, ca)));
        for (String pem : List.of(single, chain)) {
            // Both forms must be PEM-armoured under PKCS7 labels and end with a newline.
            assertTrue(pem.startsWith("-----BEGIN PKCS7-----\n") && pem.endsWith("-----END PKCS7-----\n"));
            // The regex removes the BEGIN and END lines before the remaining Base64 is decoded.
            byte[] der = Base64.decode(pem.replaceAll("-----[A-Z0-9 ]+-----", ""));
            // The signature is detached, so the content has to be supplied again to CMSSignedData.
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(text), der);
            // The single form embeds only the signer certificate; the chain form embeds both
            // certificates from the store.
            assertEquals(pem == single ? 1 : 2, signed.getCertificates().getMatches(null).size());
            assertTrue(signed.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            // The same signature over different content must fail to verify.
            SignerInformation tampered = new CMSSignedData(new CMSProcessableByteArray("Serial: 2\n".getBytes()), der)
                    .getSignerInfos().getSigners().iterator().next();
            assertThrows(Exception.class, () -> tampered.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        }
    }

    @Test
    void pkcs7EncryptThenDecrypt() throws Exception {
        KeyPair keys = keyPair("RSA", null);
        X509Certificate cert = certificate("CN=Recipient", keys, null, keys);
        KeyPair otherKeys = keyPair("RSA", null);
        X509Certificate other = certificate("CN=Other", otherKeys, null, otherKeys);
        byte[] secret = "secret".getBytes(StandardCharsets.UTF_8);

        // Encrypted for one recipient certificate; only that recipient's private key decrypts it.
        String encrypted = Cryptography.createPKCS7Encrypted(secret, new X509Certificate[]{cert});
        assertArrayEquals(secret, Cryptography.decryptPKCS7(encrypted, cert, keys.getPrivate()));
        // Decrypting with an unrelated certificate and key fails with a "Key not found for
        // certificate" message.
        Exception error = assertThrows(Exception.class, () -> Cryptography.decryptPKCS7(encrypted, other, otherKeys.getPrivate()));
        assertTrue(error.getMessage().startsWith("Key not found for certificate"));
    }

    @Test
    void pemCertificateAndKeyPair() throws Exception {
        KeyPair keys = keyPair("RSA", null);
        X509Certificate cert = certificate("CN=Pem", keys, null, keys);
        // A PEM round trip must give back an equal certificate.
        assertEquals(cert, Cryptography.getCertificateFromPEM(Cryptography.getPEMFromCertificate(cert)));

        // getPrivateKey asks for BouncyCastle, which a fresh JVM has not registered.
        Security.removeProvider("BC");
        // The private key is written with BouncyCastle's PEM writer. getPrivateKey must return a
        // KeyPair whose public and private halves both equal the originals.
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(keys.getPrivate());
        }
        KeyPair read = Cryptography.getPrivateKey(out.toString().getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(keys.getPublic().getEncoded(), read.getPublic().getEncoded());
        assertArrayEquals(keys.getPrivate().getEncoded(), read.getPrivate().getEncoded());
    }

    @Test
    void firstKeyAndCertificateFromPkcs12(@TempDir Path dir) throws Exception {
        KeyPair keys = keyPair("RSA", null);
        X509Certificate cert = certificate("CN=P12", keys, null, keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The certificate-only entry sits beside the key entry, and neither helper may return it
        // in place of the key entry.
        store.setCertificateEntry("ca", certificate("CN=Only a certificate", keys, null, keys));
        store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[]{cert});
        Path file = dir.resolve("test.p12");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            store.store(out, "pw".toCharArray());
        }
        // The key and the certificate returned must both come from the entry that has a key.
        assertEquals(keys.getPrivate(), Cryptography.getFirstKeyFormPKCS12(file.toString(), "pw"));
        assertEquals(cert, Cryptography.getFirstCertificateWithKeyFormPKCS12(file.toString(), "pw"));
        // A wrong store password must throw.
        assertThrows(Exception.class, () -> Cryptography.getFirstKeyFormPKCS12(file.toString(), "wrong"));
    }

    @Test
    void signatureAlgorithmForKeyType() throws Exception {
        // RSA always gets SHA-256. For EC the digest follows the curve: P-256 gives SHA-256, P-384
        // gives SHA-384, P-521 gives SHA-512. Ed25519 names itself, DSA throws, and public and
        // private keys are both accepted.
        assertEquals("SHA256withRSA", Cryptography.getSignatureAlgorithm(keyPair("RSA", null).getPublic()));
        assertEquals("SHA256withECDSA", Cryptography.getSignatureAlgorithm(keyPair("EC", "secp256r1").getPrivate()));
        assertEquals("SHA384withECDSA", Cryptography.getSignatureAlgorithm(keyPair("EC", "secp384r1").getPublic()));
        assertEquals("SHA512withECDSA", Cryptography.getSignatureAlgorithm(keyPair("EC", "secp521r1").getPrivate()));
        assertEquals("Ed25519", Cryptography.getSignatureAlgorithm(keyPair("Ed25519", null).getPublic()));
        assertThrows(UnsupportedOperationException.class, () -> Cryptography.getSignatureAlgorithm(keyPair("DSA", null).getPublic()));
    }
}
