/*
 * Wraps three SOAP clients (public, domains, registration) for a certificate authority and gives
 * them one shared TLS socket factory, whose client identity is an RA key with its certificate
 * chain. The constructor takes a CA name, sets the endpoints and builds a first TLS context with
 * no client key. A loadRA method then opens a keystore (a PKCS#12 file or stream, a named
 * provider, a PKCS#11 token or a caller's KeyStore), copies one key entry into the RA fields and
 * rebuilds the TLS context. Changing the CA name or a hostname recomputes all three endpoint URLs.
 */
package de.quavaro.tools;

import de.quavaro.soap.QUAVARODomains;
import de.quavaro.soap.QUAVAROPublic;
import de.quavaro.soap.QUAVARORegistration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

public class DFNPKIClient {

    /**
     * The JDK names a configured SunPKCS11 provider "SunPKCS11-" plus the configured name, so the
     * suffix written as the config name makes lookups by this constant find that provider.
     */
    public static final String PKCS11_PROVIDER_NAME = "SunPKCS11-DFNPKIClient";

    private String publicHost = "pki.example";
    private String raHost = "ra.example";
    private String CAName;
    private String storeAlias;
    private PrivateKey RAPrivateKey;
    private X509Certificate[] RAChain;
    private X509Certificate RACertificate;
    private SSLSocketFactory socketFactory;

    private QUAVAROPublic Public = new QUAVAROPublic();
    private QUAVARODomains Domains = new QUAVARODomains();
    private QUAVARORegistration Registration = new QUAVARORegistration();
    private KeyStore store;

    /**
     * Offers exactly one client identity, the outer instance's current alias, key and chain,
     * whatever key type or issuers are requested; it serves no server identities.
     */
    private class MyKeyManager implements X509KeyManager {

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{storeAlias};
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return storeAlias;
        }

        @Override
        public String[] getServerAliases(String s, Principal[] principals) {
            return null;
        }

        @Override
        public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String s) {
            // Ignores the alias argument and reads the field live, so the most recently loaded
            // chain is always returned.
            return RAChain;
        }

        @Override
        public PrivateKey getPrivateKey(String s) {
            return RAPrivateKey;
        }
    }

    public DFNPKIClient(String CAName) throws Exception {
        // No store is loaded yet, so this context has no key managers; the clients connect without
        // a client certificate until a loadRA method runs.
        initSSL();
        setCAName(CAName);
    }

    public QUAVAROPublic getPublic() {
        return this.Public;
    }

    public QUAVARODomains getDomains() {
        return this.Domains;
    }

    public QUAVARORegistration getRegistration() {
        return this.Registration;
    }

    public String getCAName() {
        return this.CAName;
    }

    /**
     * Sets the name of the CA and dynamically updates the endpoints of the SOAP clients
     * @param CAName The name of the CA
     */
    public void setCAName(String CAName) {
        this.CAName = CAName;
        // Each URL combines a host with the CA name, so every setter recomputes all three
        // endpoints.
        setEndpoints();
    }

    /**
     * Sets the hostname of the public interface
     * @param Hostname
     */
    public void setPublicHostname(String Hostname) {
        if (Hostname == null) {
            throw new IllegalArgumentException();
        }
        this.publicHost = Hostname;
        setEndpoints();
    }

    /**
     * Sets the hostname of the RA interface
     * @param Hostname
     */
    public void setRAHostname(String Hostname) {
        if (Hostname == null) {
            throw new IllegalArgumentException();
        }
        this.raHost = Hostname;
        setEndpoints();
    }

    /**
     * Enable or disable revocation checks
     * @param bCheckRevocation true to enable revocation checks
     */
    public void setCheckRevocation(boolean bCheckRevocation) {
        if (bCheckRevocation) {
            // A JVM-wide system property, so it affects every TLS connection in the process, not
            // only this client's.
            System.setProperty("com.sun.net.ssl.checkRevocation", "true");
        } else {
            System.setProperty("com.sun.net.ssl.checkRevocation", "false");
        }
    }

    public X509Certificate getRACertificate() {
        return this.RACertificate;
    }

    public X509Certificate[] getRAChain() {
        return this.RAChain;
    }

    public PrivateKey getRAPrivateKey() {
        return this.RAPrivateKey;
    }

    public SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    /**
     * Intializes the SSL context from an initialized keystore instead of a provider
     * @param store Keystore with expolicit provider
     * @param alias Alias in the keystore
     * @param password Password to authorize applications access to keys in the keystore
     * @throws Exception
     */
    public void loadRAFromKeystore(KeyStore store, String alias, char[] password) throws Exception {
        if( store == null ) {
            throw new IllegalArgumentException();
        }
        // initRACertificate assigns the store field, so the following initSSL sees a non-null
        // store and installs the key manager.
        initRACertificate(store, alias, password);
        initSSL();
    }

    public void loadRAFromPKCS12(String filename, char[] password) throws Exception {
        // try-with-resources closes the file once the keystore has loaded, before the TLS context
        // is rebuilt.
        try (FileInputStream input = new FileInputStream(filename)) {
            if( !initKeyStore("PKCS12", "SunJSSE", input, password, null) ) {
                throw new Exception("Error initializing keystore");
            }
        }
        initSSL();
    }

    public void loadRAFromPKCS12(InputStream input, char[] password) throws Exception {
        // The stream is not closed here; it stays owned by the caller.
        if( !initKeyStore("PKCS12", "SunJSSE", input, password, null) ) {
            throw new Exception("Error initializing keystore");
        }
        initSSL();
    }

    public void loadRAFromProvider(String providerType, String providerName, String entryName, char[] password) throws Exception {
        // A null stream makes the provider load its own backing store, such as a token; a null
        // entryName selects the first key entry found.
        if( !initKeyStore(providerType, providerName, null, password, entryName) ) {
            throw new Exception("Error initializing keystore");
        }
        initSSL();
    }

    public void loadRAFromSmartCard(String pkcs11library, char[] password, String entryName) throws Exception {
        // -1 writes no slot line into the PKCS#11 config, leaving slot choice to the provider.
        loadRAFromSmartCard(pkcs11library, password, entryName, -1);
    }

    public void loadRAFromSmartCard(String pkcs11library, char[] password, String entryName, int slot) throws Exception {
        // Without a forced reload, an already registered provider is reused as it is, even if it
        // was set up for another library or slot.
        initPKCS11Provider(pkcs11library, slot);
        if( !initKeyStore("PKCS11", PKCS11_PROVIDER_NAME, null, password, entryName) ) {
            throw new Exception("Could not initialize keystore for key entry: " + entryName);
        }
        initSSL();
    }

    public void loadRAFromSmartCard(String pkcs11library, char[] password, String entryName, ArrayList<Integer> slotList) throws Exception {
        boolean foundEntry = false;
        // Example: slots [0,1,2] with the entry on slot 1. Slot 0 reloads and finds no match, slot
        // 1 reloads and matches, slot 2 is skipped. The provider stays configured for slot 1, and
        // an empty list throws below.
        for(int slot : slotList) {
            if( !foundEntry ) {
                initPKCS11Provider(pkcs11library, slot, true);
                foundEntry = initKeyStore("PKCS11", PKCS11_PROVIDER_NAME, null, password, entryName);
            }
        }
        if( !foundEntry ) {
            throw new Exception("Could not initialize keystore for key entry: " + entryName);
        }
        initSSL();
    }

    /**
     * List aliases of key pairs on a smart card
     * @param pkcs11library Location of the PKCS#11 library for the smart card
     * @param password The smart card password
     * @return
     * @throws Exception
     */
    public Vector<String> listCertsWithKeyFromSmartCard(String pkcs11library, char[] password) throws Exception {
        // Reuses any provider already registered under the name, otherwise configures one with no
        // slot.
        initPKCS11Provider(pkcs11library, -1);
        // With no provider name, the first registered provider that supports the PKCS11 type is
        // used.
        KeyStore tmpStore = KeyStore.getInstance("PKCS11");
        Vector<String> aliases = new Vector<String>();
        // A null stream loads from the token, with the password as its PIN.
        tmpStore.load(null, password);
        Enumeration<String> enumAliases = tmpStore.aliases();
        while(enumAliases.hasMoreElements()) {
            String alias = enumAliases.nextElement();
            // Plain certificate entries are skipped; only aliases that have a private key are
            // returned.
            if( tmpStore.isKeyEntry(alias) ) {
                aliases.add(alias);
            }
        }
        return aliases;
    }

    private void setEndpoints() {
        try {
            String pub = String.format("https://%s/%s/cgi-bin/pub/soap/QUAVARO/", publicHost, CAName);
            String ra = String.format("https://%s/%s/cgi-bin/ra/soap/QUAVARO/", raHost, CAName);

            Public.getSOAPClient().setEndpoint(new URL(pub + "Public"));
            Domains.getSOAPClient().setEndpoint(new URL(ra + "Domains"));
            Registration.getSOAPClient().setEndpoint(new URL(ra + "Registration"));
        }catch(MalformedURLException e){
            // Turns the checked exception into an unchecked one, so the setters declare no
            // exceptions.
            throw new RuntimeException("Bad URL");
        }
    }

    private void initPKCS11Provider(String pkcs11library, int slot) throws Exception {
        initPKCS11Provider(pkcs11library, slot, false);
    }

    private void initPKCS11Provider(String pkcs11library, int slot, boolean forceReload) throws Exception {
        // A forced reload first removes the registered provider so the new configuration can
        // replace it under the same name.
        if( Security.getProvider(PKCS11_PROVIDER_NAME) != null && forceReload ) {
            Security.removeProvider(PKCS11_PROVIDER_NAME);
        }
        if( Security.getProvider(PKCS11_PROVIDER_NAME) == null || forceReload ) {
            String conf = "name=" + PKCS11_PROVIDER_NAME.substring("SunPKCS11-".length()) + "\n" + "library=" + pkcs11library + "\n";
            // Only a slot of 0 or more adds a slot line; -1 leaves it out.
            if( slot > -1 ) {
                conf += "slot=" + slot + "\n";
            }
            Provider pkcs11 = Security.getProvider("SunPKCS11");
            // The base SunPKCS11 provider is configured from a file path, hence the temporary
            // file, which is deleted when the JVM exits.
            File configFile = File.createTempFile("pkcs11", ".cfg");
            configFile.deleteOnExit();
            try (PrintWriter out = new PrintWriter(configFile)) {
                out.println(conf);
            }
            pkcs11 = pkcs11.configure(configFile.getAbsolutePath());
            // addProvider appends at lowest precedence; lookups by name are not affected by
            // position.
            Security.addProvider(pkcs11);
        }
    }

    /**
     * Returns true only after a key entry has been copied into the RA fields, and false when
     * loading fails or nothing matches. The store field is replaced even when it returns false.
     */
    private boolean initKeyStore(String providerType, String providerName, InputStream p12Stream, char[] password, String entryName) throws Exception {
        if( providerName != null ) {
            store = KeyStore.getInstance(providerType, providerName);
        } else {
            store = KeyStore.getInstance(providerType);
        }
        try {
            // A wrong password or unreadable data makes load throw; that becomes false, so callers
            // raise their own message.
            store.load(p12Stream, password);
        }catch(Exception ex) {
            return false;
        }
        // Provisional value; initRACertificate overwrites it with the alias that actually matched.
        storeAlias = entryName;
        Enumeration<String> aliases = store.aliases();
        while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only entries with a private key qualify; trusted-certificate entries are passed
            // over.
            if( store.isKeyEntry(alias) ) {
                if( entryName != null ) {
                    if( alias.equals(entryName) ) {
                        initRACertificate(store, alias, password);
                        return true;
                    }
                } else {
                    // Take the first private key entry
                    initRACertificate(store, alias, password);
                    return true;
                }
            }
        }
        return false;
    }

    private void initRACertificate(KeyStore store, String alias, char[] password) throws Exception {
        this.store = store;
        storeAlias = alias;
        RAPrivateKey = (PrivateKey)store.getKey(alias, password);
        RACertificate = (X509Certificate)store.getCertificate(alias);
        // Throws if the certificate is expired or not yet valid, which aborts the load before TLS
        // is rebuilt.
        RACertificate.checkValidity();
        Certificate[] chain = store.getCertificateChain(alias);
        // A chain of length one holds only the end-entity certificate and is rejected, so at least
        // one issuer must be present.
        if( chain.length == 1 ) {
            throw new Exception("Certificate chain missing.");
        }
        RAChain = new X509Certificate[chain.length];
        // Example: leaf, intermediate and root give three elements, each cast to X509Certificate
        // in chain order.
        for(int i=0; i<chain.length; i++ ) {
            RAChain[i] = (X509Certificate)chain[i];
        }
        storeAlias = alias;
    }

    private void initSSL() throws Exception {
        KeyManager[] keyManagers = null;
        if( store != null ) {
            keyManagers = new KeyManager[]{new MyKeyManager()};
        }
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // Null trust managers mean the JVM's default trust manager and trust store verify the
        // server.
        sc.init(keyManagers, null, SecureRandom.getInstance("SHA1PRNG"));
        // JVM-wide settings that let PKIX revocation checking use OCSP and CRL distribution
        // points.
        java.security.Security.setProperty("ocsp.enable", "true");
        System.setProperty("com.sun.security.enableCRLDP", "true");
        socketFactory = sc.getSocketFactory();
        // All three clients share one factory, and each rebuild replaces the factory they held
        // before.
        Public.getSOAPClient().setSSLSocketFactory(socketFactory);
        Domains.getSOAPClient().setSSLSocketFactory(socketFactory);
        Registration.getSOAPClient().setSSLSocketFactory(socketFactory);
    }
}
