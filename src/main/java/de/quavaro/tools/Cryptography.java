package de.quavaro.tools;

import de.quavaro.utils.crypto.CryptoUtils;
import de.quavaro.utils.crypto.DFNStyle;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Collection of utility methods for cryptographic purposes
 */
public class Cryptography {

    private Cryptography() {
        // Utility class
    }

    private static void checkBC() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Create a PKCS#10 document for given subject and public key.
     * 
     * The provided privatekey is used to sign the PKCS#10 document.
     * 
     * @param subject    the subject of the certificate
     * @param publickey  the public key to be certified
     * @param privatekey the private key to sign the request
     * @return the PKCS#10 document
     * @throws IOException
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws OperatorCreationException
     */
    public static String createPKCS10(String subject, PublicKey publickey, PrivateKey privatekey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, OperatorCreationException {
        // SunRsaSign provides RSA signatures only, so keys of other types must go through the
        // overload that takes a provider.
        return createPKCS10(subject, publickey, privatekey, "SunRsaSign");
    }

    /**
     * 
     * Create a PKCS#10 document for given subject and public key.
     * 
     * The provided privatekey is used to sign the PKCS#10 document.
     * 
     * @param subject    the subject of the certificate
     * @param publickey  the public key to be certified
     * @param privatekey the private key to sign the request
     * @param provider   the name of the security provider to be used
     * @return the PKCS#10 document
     * @throws OperatorCreationException
     * @throws IOException
     */
    public static String createPKCS10(String subject, PublicKey publickey, PrivateKey privatekey, String provider)
            throws OperatorCreationException, IOException {
        // Registers the BC provider on first use. DFNStyle parsing and the PEM writer run without
        // naming a provider, but later calls that ask for "BC" need it registered.
        checkBC();
        // The regex turns every escaped comma into a plain comma before DFNStyle parses the name.
        // For example, "O=A\, B" becomes "O=A, B".
        JcaPKCS10CertificationRequestBuilder reqBuilder = new JcaPKCS10CertificationRequestBuilder(
                new X500Name(DFNStyle.INSTANCE, subject.replaceAll("\\\\,", ",")), publickey);

        ContentSigner signer = null;
        try {
            // For an RSA key this yields SHA256withRSA, and for EC keys a SHA-2 ECDSA variant
            // chosen by curve size.
            String sigAlg = getSignatureAlgorithm(publickey);
            signer = new JcaContentSignerBuilder(sigAlg).setProvider(provider).build(privatekey);
        } catch (Exception ex) {
            // Only RSA keys get a second try. Any other key type whose signer cannot be built
            // fails here, with the cause folded into the message.
            if (!publickey.getAlgorithm().equals("RSA")) {
                throw new OperatorCreationException("There was a problem trying to build a Content Signer. " + ex);
            }
            // The fallback uses the same provider. If that provider cannot sign RSA either, this
            // call throws too.
            signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(provider).build(privatekey);
        }
        PKCS10CertificationRequest request = reqBuilder.build(signer);
        StringWriter strWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter);
        pemWriter.writeObject(request);
        // Closing flushes the PEM text into the StringWriter, so it must come before toString().
        pemWriter.close();
        return strWriter.toString();
    }

    /**
     * Calculare SHA-1 hashcode of given byte array.
     * 
     * @param input
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String sha1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] output = digest.digest(input);
        byte[] outputhex = Hex.encode(output);
        return new String(outputhex);
    }

    /**
     * Calculare SHA-1 hashcode of given byte array.
     * 
     * @param input          the input array
     * @param bytesSeparator an optional separator between hex values
     * @param upperCase      if true, uppercase hex values are returned
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String sha1(byte[] input, String bytesSeparator, boolean upperCase) throws NoSuchAlgorithmException {
        // Hex.encode already yields lower case, so the else branch only makes the requested case
        // explicit.
        String hash = sha1(input);
        if (upperCase) {
            hash = hash.toUpperCase();
        } else {
            hash = hash.toLowerCase();
        }
        if (bytesSeparator != null) {
            int len = hash.length();
            // SHA-1 gives 40 hex characters, so 20 pairs and 19 separators. With a one-character
            // separator that makes 59 characters, within the initial capacity of 60.
            StringBuilder result = new StringBuilder(len + len / 2);
            for (int i = 0; i < len; i += 2) {
                result.append(hash.substring(i, i + 2));
                // No separator follows the last pair. For example, ":" with upper case gives
                // "AB:CD:...:EF".
                if (i < len - 2) {
                    result.append(bytesSeparator);
                }
            }
            return result.toString();
        } else {
            return hash;
        }
    }

    /**
     * 
     * Create a PKCS#7 signed document for given document, private key and matching
     * X.509 certificate.
     * 
     * @param text        the text to be signed
     * @param privatekey  the private key used to sign the text
     * @param certificate the certificate matching the private key
     * @return the signed document
     * @throws NoSuchAlgorithmException
     * @throws CertStoreException
     * @throws CMSException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     * @throws OperatorCreationException
     * @throws IOException
     * @throws CertificateEncodingException
     */
    public static String createPKCS7Signed(byte[] text, PrivateKey privatekey, X509Certificate certificate)
            throws NoSuchAlgorithmException, CertStoreException, CMSException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, OperatorCreationException, CertificateEncodingException {
        checkBC();
        String providerName = "BC";
        // A PKCS#11 provider registered under this name takes precedence over BC, so token-held
        // keys can sign. The digest calculator below uses the same provider.
        if (Security.getProvider("SunPKCS11-DFNPKIClient") != null) {
            providerName = "SunPKCS11-DFNPKIClient";
        }

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner sigGen = new JcaContentSignerBuilder(getSignatureAlgorithm(privatekey)).setProvider(providerName)
                .build(privatekey);
        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                        .setProvider(providerName)
                        .build()).build(sigGen, new JcaX509CertificateHolder(certificate)));

        List<X509Certificate> list = new ArrayList<>();
        list.add(certificate);
        // Only the signer's own certificate is embedded. Use the chain variant when verifiers also
        // need intermediate certificates.
        Store store = new JcaCertStore(list);
        generator.addCertificates(store);
        // false produces a detached signature: the text is not encapsulated, so a verifier needs
        // the original bytes alongside this output.
        CMSSignedData data = generator.generate(new CMSProcessableByteArray(text), false);
        return getBase64(data.getEncoded());
    }

    /**
     * 
     * Create a PKCS#7 signed document for given document, private key and matching
     * X.509 certificate and the chain of X.509 certificates.
     * 
     * @param text        the text to be signed
     * @param privatekey  the private key used to sign the text
     * @param certificate the certificate matching the private key
     * @param store       the chain certificates additionally stored in the signed
     *                    document
     * @return the signed document
     * @throws NoSuchAlgorithmException
     * @throws CertStoreException
     * @throws CMSException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws OperatorCreationException
     * @throws CertificateEncodingException
     */
    public static String createPKCS7SignedWithChain(byte[] text, PrivateKey privatekey, X509Certificate certificate,
            JcaCertStore store)
            throws NoSuchAlgorithmException, CertStoreException, CMSException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, OperatorCreationException, CertificateEncodingException {

        checkBC();
        String providerName = "BC";
        if (Security.getProvider("SunPKCS11-DFNPKIClient") != null) {
            providerName = "SunPKCS11-DFNPKIClient";
        }

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner sigGen = new JcaContentSignerBuilder(getSignatureAlgorithm(privatekey)).setProvider(providerName)
                .build(privatekey);
        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                        .setProvider(providerName)
                        .build()).build(sigGen, new JcaX509CertificateHolder(certificate)));

        // Every certificate in the given store is embedded. The signer certificate is embedded
        // only if the store contains it.
        generator.addCertificates(store);
        CMSSignedData data = generator.generate(new CMSProcessableByteArray(text), false);
        return getBase64(data.getEncoded());
    }

    /**
     * Create a BASE64 encoded sequence of a PKCS#7 object inserting BEGIN and END
     * markers.
     * 
     * @param data
     * @return
     */
    private static String getBase64(byte[] data) {
        String dataBase64 = new String(Base64.encode(data));
        StringBuilder pkcs7 = new StringBuilder();
        pkcs7.append("-----BEGIN PKCS7-----\n");
        // The Base64 text is cut into lines of 64 characters. For example, 130 characters give
        // lines of 64, 64 and 2. An exact multiple of 64 ends with a full line and no empty line.
        for (int i = 0; i < dataBase64.length(); i += 64) {
            if (i + 64 >= dataBase64.length()) {
                pkcs7.append(dataBase64.substring(i));
            } else {
                pkcs7.append(dataBase64.substring(i, i + 64));
            }
            pkcs7.append("\n");
        }
        // The output ends with a newline after the END marker.
        pkcs7.append("-----END PKCS7-----\n");
        return pkcs7.toString();
    }

    /**
     * Create a PKCS#7 encrypted document from data and a list of certificates as
     * recipients.
     * 
     * @param data
     * @param certs
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CMSException
     * @throws IOException
     * @throws CertificateEncodingException
     */
    public static String createPKCS7Encrypted(byte[] data, X509Certificate[] certs)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IOException,
            CertificateEncodingException {
        checkBC();
        CMSEnvelopedDataGenerator cmsGenerator = new CMSEnvelopedDataGenerator();
        // Each certificate becomes a key-transport recipient. The content key is wrapped with that
        // certificate's public key, so any listed holder can decrypt.
        for (X509Certificate cert : certs) {
            cmsGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("SunJCE"));
        }
        // The content itself is encrypted once with a fresh AES-256-CBC key shared by all
        // recipients.
        JceCMSContentEncryptorBuilder ceb = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
                .setProvider("SunJCE");
        CMSEnvelopedData enveloped = cmsGenerator.generate(new CMSProcessableByteArray(data), ceb.build());
        return getBase64(enveloped.getEncoded());
    }

    /**
     * Decrypt a document of form "-----BEGIN PKCS7" using given private key and the
     * corresponding X509 certificate.
     * 
     * @param base64
     * @param cert
     * @param key
     * @return
     */
    public static byte[] decryptPKCS7(String base64, X509Certificate cert, PrivateKey key)
            throws CMSException, Exception {
        return decryptPKCS7(base64, cert, key, "SunJCE");
    }

    /**
     * Decrypt a document of form "-----BEGIN PKCS7" using given private key and the
     * corresponding X509 certificate and a provider string.
     * 
     * @param base64
     * @param cert
     * @param key
     * @param provider
     * @return
     * @throws Exception
     */
    public static byte[] decryptPKCS7(String base64, X509Certificate cert, PrivateKey key, String provider)
            throws CMSException, Exception {
        // The BEGIN marker is removed only together with its trailing newline. The line breaks
        // left between Base64 lines are skipped by the BC decoder.
        base64 = base64.replaceFirst("-----BEGIN PKCS7-----\n", "");
        base64 = base64.replaceFirst("-----END PKCS7-----", "");
        byte[] data = Base64.decode(base64);

        checkBC();

        CMSEnvelopedData envParser = new CMSEnvelopedData(data);
        RecipientInformation info = null;

        // The recipient is matched by the certificate's issuer and serial number. A document not
        // addressed to this certificate yields null.
        JceKeyTransRecipientId rid = new JceKeyTransRecipientId(cert);
        info = envParser.getRecipientInfos().get(rid);

        if (info == null) {
            throw new Exception("Key not found for certificate with serial " + cert.getSerialNumber());
        }

        if (key != null) {
            // PKCS#11 keys carry their provider name as the first word of toString()
            String keyString = key.toString();
            if (keyString.startsWith("SunPKCS11")) {
                // This overrides the provider argument, so a PKCS#11 key is always used with its
                // own provider.
                provider = keyString.substring(0, keyString.indexOf(" "));
            }
        }

        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(key);
        recipient.setProvider(provider);
        return info.getContent(recipient);
    }

    /**
     * Extract the certificate from a textual representation in PEM encoding
     * 
     * @param pem
     * @return
     */
    public static X509Certificate getCertificateFromPEM(String pem) throws CertificateException, IOException {
        return CryptoUtils.parseCertificate(pem);
    }

    /**
     * Get a PEM encoded representation of an X509 certificate.
     * 
     * @param cert
     * @return
     * @throws IOException
     */
    public static String getPEMFromCertificate(X509Certificate cert) throws IOException {
        StringWriter out = new StringWriter();
        JcaPEMWriter pemout = new JcaPEMWriter(out);
        pemout.writeObject(cert);
        // The writer is flushed, not closed, so its buffered text reaches the StringWriter before
        // it is read.
        pemout.flush();
        return out.toString();
    }

    /**
     * Extract a key pair from a PEM encoded key pair. Returns null if the PEM
     * object is not a key pair.
     * 
     * @param key
     * @return
     * @throws IOException
     */
    public static KeyPair getPrivateKey(byte[] key) throws IOException {
        checkBC();
        KeyPair pair = null;
        PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(key)));
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");
        // Only the first PEM object is read. Empty input, encrypted keys and PKCS#8 "PRIVATE KEY"
        // blocks are parsed to other types or to null, so the method returns null for them.
        Object keyObject = parser.readObject();
        if (keyObject instanceof PEMKeyPair) {
            pair = keyConverter.getKeyPair((PEMKeyPair) keyObject);
        } else if (keyObject instanceof KeyPair) {
            pair = (KeyPair) keyObject;
        }
        parser.close();
        return pair;
    }

    /**
     * Get the first PrivateKey from a PKCS#12 file.
     * 
     * @param filename
     * @param password
     * @return
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     */
    public static PrivateKey getFirstKeyFormPKCS12(String filename, String password)
            throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(filename)) {
            // The same password opens both the keystore and, in the loop below, the key entry.
            store.load(input, password.toCharArray());
        }

        // "First" means first in the keystore's alias enumeration. Stores holding only
        // certificates give null.
        Enumeration enumAliases = store.aliases();
        while (enumAliases.hasMoreElements()) {
            String alias = (String) enumAliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return (PrivateKey) store.getKey(alias, password.toCharArray());
            }
        }
        return null;
    }

    /**
     * Get the first X509 certificate from a PKCS#12 file holding a private key
     * 
     * @param filename
     * @param password
     * @return
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static X509Certificate getFirstCertificateWithKeyFormPKCS12(String filename, String password)
            throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(filename)) {
            store.load(input, password.toCharArray());
        }

        Enumeration enumAliases = store.aliases();
        while (enumAliases.hasMoreElements()) {
            String alias = (String) enumAliases.nextElement();
            if (store.isKeyEntry(alias)) {
                // For a key entry, getCertificate returns the first certificate of its chain,
                // which is the one belonging to the key.
                return (X509Certificate) store.getCertificate(alias);
            }
        }
        return null;
    }

    /**
     * Get the signature algorithm suitable for the key provided
     * 
     * @param key
     * @return
     */
    public static String getSignatureAlgorithm(Key key) {
        // EC keys are mapped by the field size of their curve. For example, P-256 gives 256 and
        // SHA256withECDSA, P-384 gives SHA384withECDSA, and P-521 gives SHA512withECDSA.
        switch (key.getAlgorithm()) {
        case "EC": {
            // This stays 0 when the key implements neither EC interface, which selects
            // SHA256withECDSA.
            int keysize = 0;
            if (key instanceof ECPublicKey) {
                keysize = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
            } else if (key instanceof ECPrivateKey ecKey) {
                keysize = ecKey.getParams().getCurve().getField().getFieldSize();
            }
            if (keysize <= 256) {
                return "SHA256withECDSA";
            } else if (keysize <= 384) {
                return "SHA384withECDSA";
            } else if (keysize <= 521) {
                return "SHA512withECDSA";
            }
            // A field larger than 521 bits leaves the switch and falls to the SHA256withECDSA
            // default below.
            break;
        }
        case "ECDSA":
            break;
        case "EdDSA":
            if (key instanceof EdECPublicKey) {
                // The parameter name, such as "Ed25519", doubles as the signature algorithm name,
                // since EdDSA signatures have no separate digest choice.
                return ((EdECPublicKey) key).getParams().getName();
            }
            if (key instanceof EdECPrivateKey) {
                return ((EdECPrivateKey) key).getParams().getName();
            }
        case "RSA":
            return "SHA256withRSA";
        default:
            // Key types other than EC, ECDSA, EdDSA and RSA are rejected instead of being given a
            // guessed algorithm.
            throw new UnsupportedOperationException("Unsupported key algorithm: " + key.getAlgorithm());
        }
        // This is reached by the plain "ECDSA" algorithm name and by EC keys with no usable size.
        return "SHA256withECDSA";
    }

}
