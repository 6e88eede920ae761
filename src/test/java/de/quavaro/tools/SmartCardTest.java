package de.quavaro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CAServer;

/**
 * The RA key on a SoftHSM2 token, read through the PKCS#11 provider. The build points
 * SOFTHSM2_CONF at target/softhsm2.conf, which this test writes.
 */
class SmartCardTest {

    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    static final char[] PIN = "1234".toCharArray();
    static int raSlot;
    static int emptySlot;

    /**
     * The --free flag lets SoftHSM2 choose a slot, so the slot number is read back from the tool's
     * merged output. Because && runs waitFor first, a failed run fails the assertion before find
     * or group is reached.
     */
    static int initToken(String label) throws Exception {
        Process process = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label,
                "--pin", "1234", "--so-pin", "1234").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(output);
        assertTrue(process.waitFor() == 0 && slot.find(), output);
        return Integer.parseInt(slot.group(1));
    }

    @BeforeAll
    static void storeRAKeyOnToken() throws Exception {
        DFNPKIClientTest.startStandIn();
        File tokens = new File("target/softhsm-tokens");
        if (tokens.exists()) {
            // Reverse path order puts each child before its parent directory, so every directory
            // is already empty when its delete runs.
            try (var files = Files.walk(tokens.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        tokens.mkdirs();
        // SOFTHSM2_CONF must be set, or new File(null) throws a NullPointerException.
        Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
        raSlot = initToken("ra");
        // The second token holds no key and serves only as the slot where loading must fail.
        emptySlot = initToken("empty");

        // The provider registered here is the one that loadRAFromProvider and the smart-card loads reuse.
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=DFNPKIClient\nlibrary=" + LIBRARY + "\nslot=" + raSlot);
        Security.addProvider(provider);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new FileInputStream(new File(DFNPKIClientTest.FOLDER, "ra.p12")), CAServer.PASSWORD.toCharArray());
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        // Loading with a null stream and the PIN logs in to the token.
        token.load(null, PIN);
        token.setKeyEntry("ra", p12.getKey("ra", CAServer.PASSWORD.toCharArray()), PIN, p12.getCertificateChain("ra"));
    }

    static void approveWithTokenKey(DFNPKIClient client) throws Exception {
        PrivateKey key = client.getRAPrivateKey();
        // The key's toString must begin with the provider name, which shows the key object came
        // from the PKCS#11 provider.
        assertTrue(key.toString().startsWith(DFNPKIClient.PKCS11_PROVIDER_NAME), key.toString());
        DFNPKIClientTest.client = client;
        DFNPKIClientTest.ra = client.getRegistration();
        DFNPKIClientTest.approve(DFNPKIClientTest.submit("User", "DNS:card.example.org"));
    }

    @Test
    void raKeyFromSmartCard() throws Exception {
        DFNPKIClient client = DFNPKIClientTest.connect("test-ca");
        assertEquals(List.of("ra"), client.listCertsWithKeyFromSmartCard(LIBRARY, PIN));
        client.loadRAFromSmartCard(LIBRARY, PIN, "ra");
        assertEquals(2, client.getRAChain().length);
        client.loadRAFromSmartCard(LIBRARY, PIN, "ra", raSlot);
        approveWithTokenKey(client);

        // A slot list holding only the empty token must fail with the keystore message checked
        // below.
        Exception none = assertThrows(Exception.class,
                () -> client.loadRAFromSmartCard(LIBRARY, PIN, "ra", new ArrayList<>(List.of(emptySlot))));
        assertEquals("Could not initialize keystore for key entry: ra", none.getMessage());
        // A fresh client is used, so nothing loaded by the first client carries over.
        DFNPKIClient fromList = DFNPKIClientTest.connect("test-ca");
        fromList.loadRAFromSmartCard(LIBRARY, PIN, "ra", new ArrayList<>(List.of(emptySlot, raSlot)));
        approveWithTokenKey(fromList);
    }

    @Test
    void raKeyFromNamedProvider() throws Exception {
        DFNPKIClient client = DFNPKIClientTest.connect("test-ca");
        // Looks up the provider registered in storeRAKeyOnToken by its name.
        client.loadRAFromProvider("PKCS11", DFNPKIClient.PKCS11_PROVIDER_NAME, "ra", PIN);
        approveWithTokenKey(client);
    }
}
