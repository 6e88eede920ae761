/*
 * Stand-in for the CA's SOAP server, which can't be had here. It answers the operations that
 * QUAVAROPublic and QUAVARORegistration call, does their work in memory with BouncyCastle and
 * serves HTTPS on localhost, with the CA's CRL on a second, plain HTTP listener.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CAServer {
    public static final String PASSWORD = "standin";
    public static final int RA_ID = 1;
    static final String RA_NAME = "Stand-in RA";
    static final String DN_PREFIX = "O=Stand-in,C=DE";
    static final String[] ROLES = {"User", "Web Server"};
    static final String[][] VALID_DOMAINS = {{"example.org", "server"}, {"example.org", "email"}};
    static final String PRINTOUT_FORMAT = "txt";
    static final Set<String> PUBLIC_OPERATIONS = Set.of("newRequest", "getRequestInfo", "getRequestPrintout",
            "getCertificateByRequestSerial", "newRevocationRequest", "getCAInfo", "getValidDomains");

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Map<Class<?>, String> TYPES = Map.of(String.class, "string", Integer.class, "int",
            Long.class, "long", Boolean.class, "boolean", BigInteger.class, "integer", byte[].class, "base64Binary",
            Date.class, "dateTime");

    /** A struct on the wire: its type name, then its fields as name, value, name, value. */
    record Struct(String type, Object... fields) {
    }

    /** An array on the wire: the xsi type of its items and the items. */
    record Items(String type, List<?> values) {
    }

    static class Request {
        int serial;
        String status = "PENDING";
        int raId;
        String pkcs10;
        SubjectPublicKeyInfo key;
        String subject;
        String[] altNames;
        String role;
        String pin;
        String addName;
        String addEMail;
        String addOrgUnit;
        boolean publish;
        Integer validityDays;
        Map<String, Boolean> emails = new LinkedHashMap<>();
        Date date = new Date();
        BigInteger certificate;
        X509Certificate signer;

        void setAltNames(String[] names) {
            Map<String, Boolean> old = emails;
            altNames = names == null ? new String[0] : names;
            emails = new LinkedHashMap<>();
            for (String name : altNames) {
                if (name.startsWith("email:")) {
                    String address = name.substring("email:".length());
                    emails.put(address, old.getOrDefault(address, false));
                }
            }
        }
    }

    static class Issued {
        X509Certificate certificate;
        Request request;
        Date revoked;
        Integer reason;
    }

    static class Revocation {
        int serial;
        BigInteger certificate;
        String reason;
        String status = "PENDING";
        Date date = new Date();
        X509Certificate signer;
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final Map<Integer, Request> requests = new TreeMap<>();
    private final Map<BigInteger, Issued> certificates = new TreeMap<>();
    private final Map<Integer, Revocation> revocations = new TreeMap<>();
    private final HttpsServer https;
    private final HttpServer http;

    private CAServer(File folder, int port, String caName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name caSubject = new X500Name("CN=Stand-in CA," + DN_PREFIX);
        caCertificate = certificate(caSubject, caKeys.getPrivate(), caSubject,
                SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), 3650,
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));

        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/ca.crl", exchange -> answer(exchange, 200, "application/pkix-crl", crl()));
        http.start();
        String crlUrl = "http://localhost:" + http.getAddress().getPort() + "/ca.crl";
        CRLDistPoint crlPoint = new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(
                new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)});

        KeyPair tlsKeys = generator.generateKeyPair();
        X509Certificate tls = issue("CN=localhost," + DN_PREFIX, SubjectPublicKeyInfo.getInstance(tlsKeys.getPublic().getEncoded()),
                365, null, new String[]{"DNS:localhost"},
                new Extension(Extension.cRLDistributionPoints, false, crlPoint.getEncoded()));
        KeyPair raKeys = generator.generateKeyPair();
        X509Certificate ra = issue("CN=RA Operator," + DN_PREFIX, SubjectPublicKeyInfo.getInstance(raKeys.getPublic().getEncoded()),
                365, null, new String[0]);

        folder.mkdirs();
        KeyStore raStore = KeyStore.getInstance("PKCS12");
        raStore.load(null, null);
        raStore.setKeyEntry("ra", raKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{ra, caCertificate});
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCertificate);
        try (OutputStream out = new FileOutputStream(new File(folder, "ra.p12"))) {
            raStore.store(out, PASSWORD.toCharArray());
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "truststore.p12"))) {
            trustStore.store(out, PASSWORD.toCharArray());
        }

        KeyStore tlsStore = KeyStore.getInstance("PKCS12");
        tlsStore.load(null, null);
        tlsStore.setKeyEntry("tls", tlsKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{tls, caCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(tlsStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                try {
                    chain[0].verify(caKeys.getPublic());
                    chain[0].checkValidity();
                } catch (Exception ex) {
                    throw new java.security.cert.CertificateException("Client certificate not issued by the CA", ex);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("Not a client");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{caCertificate};
            }
        }}, random);
        https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/" + caName + "/cgi-bin/pub/soap/QUAVARO/Public", exchange -> handle(exchange, false));
        https.createContext("/" + caName + "/cgi-bin/ra/soap/QUAVARO/Registration", exchange -> handle(exchange, true));
        https.start();
    }

    /** Starts a stand-in on localhost; port 0 takes a free port. */
    public static CAServer start(File folder, int port, String caName) throws Exception {
        return new CAServer(folder, port, caName);
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        CAServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Stand-in CA " + args[2] + " on https://localhost:" + server.getPort() + "/" + args[2]
                + "/cgi-bin/{pub,ra}/soap/QUAVARO/{Public,Registration}");
        System.out.println("RA key: " + new File(args[0], "ra.p12") + ", trust store: " + new File(args[0], "truststore.p12")
                + ", password: " + PASSWORD);
    }

    private X509Certificate certificate(X500Name issuer, PrivateKey signer, X500Name subject, SubjectPublicKeyInfo key,
            int days, Extension... extensions) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, random),
                new Date(now.getTime() - 60000), new Date(now.getTime() + days * 86400000L), subject, key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /** Issues a certificate by the CA and enters it in the certificate table. */
    private X509Certificate issue(String subject, SubjectPublicKeyInfo key, int days, Request request, String[] altNames,
            Extension... extensions) throws Exception {
        List<Extension> all = new ArrayList<>(Arrays.asList(extensions));
        all.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(false).getEncoded()));
        if (altNames.length > 0) {
            GeneralName[] names = new GeneralName[altNames.length];
            for (int i = 0; i < altNames.length; i++) {
                String value = altNames[i].substring(altNames[i].indexOf(':') + 1);
                names[i] = switch (altNames[i].substring(0, altNames[i].indexOf(':') + 1)) {
                    case "DNS:" -> new GeneralName(GeneralName.dNSName, value);
                    case "email:" -> new GeneralName(GeneralName.rfc822Name, value);
                    case "URI:" -> new GeneralName(GeneralName.uniformResourceIdentifier, value);
                    case "IP:" -> new GeneralName(GeneralName.iPAddress, value);
                    default -> throw new IllegalArgumentException("Unknown alt name type: " + altNames[i]);
                };
            }
            all.add(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded()));
        }
        X509Certificate certificate = certificate(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                caKeys.getPrivate(), new X500Name(subject), key, days, all.toArray(new Extension[0]));
        Issued issued = new Issued();
        issued.certificate = certificate;
        issued.request = request;
        certificates.put(certificate.getSerialNumber(), issued);
        return certificate;
    }

    private synchronized byte[] crl() {
        try {
            Date now = new Date();
            X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()), now);
            builder.setNextUpdate(new Date(now.getTime() + 86400000L));
            for (Issued issued : certificates.values()) {
                if (issued.revoked != null && issued.reason != null) {
                    builder.addCRLEntry(issued.certificate.getSerialNumber(), issued.revoked, issued.reason);
                } else if (issued.revoked != null) {
                    builder.addCRLEntry(issued.certificate.getSerialNumber(), issued.revoked, (Extensions) null);
                }
            }
            return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void handle(HttpExchange exchange, boolean ra) throws java.io.IOException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + ENV + "\" xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\""
                + ENC + "\" xmlns:tns=\"urn:QUAVARO\"><soapenv:Body>");
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element operation = next(body.getFirstChild());
            String name = operation.getLocalName();
            if (!ra && !PUBLIC_OPERATIONS.contains(name)) {
                throw new IllegalArgumentException("Unknown operation: " + name);
            }
            if (ra) {
                // Throws SSLPeerUnverifiedException without a client certificate; the trust manager
                // has checked that one given is issued by the CA.
                ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            }
            Object result = call(name, ra, new Call(operation));
            out.append("<tns:").append(name).append("Response>");
            write(out, "return", result);
            out.append("</tns:").append(name).append("Response>");
        } catch (Exception ex) {
            status = 500;
            out.append("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>")
                    .append(escape(ex.getMessage() != null ? ex.getMessage() : ex.toString()))
                    .append("</faultstring></soapenv:Fault>");
        }
        out.append("</soapenv:Body></soapenv:Envelope>");
        answer(exchange, status, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String operation, boolean ra, Call call) throws Exception {
        switch (operation) {
        case "newRequest":
            return newRequest(call);
        case "getRequestInfo":
            return requestInfo(ra ? request(call) : pinned(call, request(call)));
        case "getRequestPrintout":
            return printout(ra ? request(call) : pinned(call, request(call)), call.str("Format"));
        case "getCertificateByRequestSerial": {
            Request request = ra ? request(call) : pinned(call, request(call));
            if (request.certificate == null) {
                throw new IllegalArgumentException("Request " + request.serial + " has no certificate");
            }
            return pem(certificates.get(request.certificate).certificate);
        }
        case "newRevocationRequest":
            return newRevocation(call, ra);
        case "getCAInfo":
            if (!ra) {
                raId(call);
            }
            List<Struct> raInfos = List.of(new Struct("QUAVAROTypesRAInfo", "ID", RA_ID, "Name", RA_NAME, "DNPrefixes", new String[]{DN_PREFIX}));
            return new Struct("QUAVAROTypesCAInfo", "RAInfos", new Items("tns:QUAVAROTypesRAInfo", raInfos), "Roles", ROLES);
        case "getValidDomains": {
            raId(call);
            List<Struct> domains = new ArrayList<>();
            for (String[] domain : VALID_DOMAINS) {
                if (call.str("Type") == null || call.str("Type").equals(domain[1])) {
                    domains.add(new Struct("QUAVAROTypesValidDomain", "Name", domain[0], "Type", domain[1]));
                }
            }
            return new Items("tns:QUAVAROTypesValidDomain", domains);
        }
        case "getCAStatus":
            return new Struct("QUAVAROTypesCAStatus",
                    "PendingRequests", (int) requests.values().stream().filter(r -> r.status.equals("PENDING")).count(),
                    "PendingRevocations", (int) revocations.values().stream().filter(r -> r.status.equals("PENDING")).count());
        case "searchItems":
            return search(call, false);
        case "searchItems2":
        case "searchExtendedItems":
        case "searchItemsByRole":
        case "searchItemsForRaID":
            return search(call, true);
        case "getExtendedRequestInfo": {
            Request request = request(call);
            List<Struct> emails = new ArrayList<>();
            request.emails.keySet().forEach(e -> emails.add(new Struct("Email", "EMail", e, "RequestSerial", (long) request.serial)));
            return new Struct("QUAVAROTypesExtendedRequestInfo", "Serial", request.serial, "Status", request.status,
                    "Parameters", new Struct("QUAVAROTypesExtendedRequestParameters", "Subject", request.subject,
                            "SubjectAltNames", request.altNames, "Role", request.role, "Publish", request.publish,
                            "EMailAddresses", new Items("tns:Email", emails), "ValidityDays", request.validityDays),
                    "SignerCertificateSerial", request.signer == null ? null : request.signer.getSerialNumber(),
                    "SignerCN", request.signer == null ? null : request.signer.getSubjectX500Principal().getName());
        }
        case "getRequestData":
            return new Struct("QUAVAROTypesRequestData", "PKCS10", request(call).pkcs10);
        case "getRawRequest":
            return raw(request(call));
        case "showLocalDomainWarning":
            return Arrays.stream(request(call).altNames).anyMatch(n -> n.startsWith("DNS:")
                    && (!n.substring(4).contains(".") || n.endsWith(".local")));
        case "setRequestParameters":
        case "setExtendedRequestParameters": {
            Request request = request(call);
            Call parameters = call.struct("RequestParameters");
            request.subject = parameters.str("Subject");
            request.setAltNames(parameters.list("SubjectAltNames"));
            request.role = parameters.str("Role");
            request.publish = Boolean.parseBoolean(parameters.str("Publish"));
            if (operation.equals("setExtendedRequestParameters")) {
                String days = parameters.str("ValidityDays");
                request.validityDays = days == null ? null : Integer.valueOf(days);
            }
            return true;
        }
        case "sendConfirmationEMail": {
            Request request = requests.get(Integer.valueOf(call.str("Serial")));
            if (request == null) {
                throw new IllegalArgumentException("No request " + call.str("Serial"));
            }
            for (String address : call.list("EMails")) {
                if (!request.emails.containsKey(address)) {
                    throw new IllegalArgumentException(address + " is not an address of request " + request.serial);
                }
                // The stand-in sends no mail: it shows what it would send.
                System.out.println("To: " + address + "\nSubject: Please confirm your e-mail address for certificate request "
                        + request.serial + "\n");
                request.emails.put(address, true);
            }
            return true;
        }
        case "approveRequest": {
            Request request = request(call);
            if (!request.status.equals("PENDING")) {
                throw new IllegalArgumentException("Request " + request.serial + " is " + request.status);
            }
            X509Certificate signer = verify(call, raw(request));
            if (request.emails.containsValue(false)) {
                throw new IllegalArgumentException("Request " + request.serial + " has unconfirmed e-mail addresses");
            }
            request.certificate = issue(request.subject, request.key, request.validityDays == null ? 365 : request.validityDays,
                    request, request.altNames).getSerialNumber();
            request.signer = signer;
            request.status = "APPROVED";
            return true;
        }
        case "deleteRequest":
            request(call).status = "DELETED";
            return true;
        case "renewRequest":
            return renew(request(call), false).serial;
        case "renewRequestSetPublishIfNeeded": {
            Request old = request(call);
            boolean server = "Web Server".equals(old.role);
            Request renewed = renew(old, server);
            return new Struct("QUAVAROTypesRenewRequestResult", "Serial", (long) renewed.serial, "Server", server,
                    "Publish", renewed.publish, "HasChanged", renewed.publish != old.publish);
        }
        case "getCertificate":
            return pem(issued(call.big("Serial")).certificate);
        case "getCertificateInfo": {
            Issued issued = issued(call.big("Serial"));
            return new Struct("QUAVAROTypesCertificateInfo", "Serial", issued.certificate.getSerialNumber(),
                    "Subject", issued.certificate.getSubjectX500Principal().getName(),
                    "Status", issued.revoked == null ? "VALID" : "REVOKED", "NotAfter", issued.certificate.getNotAfter());
        }
        case "getRawRevocationRequest":
            return raw(revocation(call));
        case "approveRevocationRequest": {
            Revocation revocation = revocation(call);
            if (!revocation.status.equals("PENDING")) {
                throw new IllegalArgumentException("Revocation " + revocation.serial + " is " + revocation.status);
            }
            revocation.signer = verify(call, raw(revocation));
            Issued issued = issued(revocation.certificate);
            issued.revoked = new Date();
            issued.reason = revocation.reason != null && revocation.reason.matches("10|[0-689]") ? Integer.valueOf(revocation.reason) : null;
            revocation.status = "APPROVED";
            return true;
        }
        case "deleteRevocationRequest":
            revocation(call).status = "DELETED";
            return true;
        case "getRevocationInfo":
        case "getExtendedRevocationInfo": {
            Revocation revocation = revocation(call);
            Object[] fields = {"Serial", revocation.serial, "CertificateSerial", revocation.certificate, "Status", revocation.status,
                "Parameters", new Struct("QUAVAROTypesRevocationParameters", "Reason", revocation.reason)};
            if (operation.equals("getRevocationInfo")) {
                return new Struct("QUAVAROTypesRevocationInfo", fields);
            }
            List<Object> extended = new ArrayList<>(Arrays.asList(fields));
            extended.addAll(Arrays.asList("SignerCertificateSerial", revocation.signer == null ? null : revocation.signer.getSerialNumber(),
                    "SignerCN", revocation.signer == null ? null : revocation.signer.getSubjectX500Principal().getName()));
            return new Struct("QUAVAROTypesExtendedRevocationInfo", extended.toArray());
        }
        case "setRevocationParameters":
            revocation(call).reason = call.struct("Parameters").str("Reason");
            return true;
        case "getResources": {
            String[] names = call.list("Names");
            byte[][] resources = new byte[names.length][];
            for (int i = 0; i < names.length; i++) {
                resources[i] = switch (names[i]) {
                    case "ca.pem" -> pem(caCertificate).getBytes(StandardCharsets.US_ASCII);
                    case "ca.crl" -> crl();
                    default -> throw new IllegalArgumentException("Unknown resource: " + names[i]);
                };
            }
            return resources;
        }
        default:
            throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    private Integer newRequest(Call call) throws Exception {
        Request request = new Request();
        request.raId = raId(call);
        request.pkcs10 = call.str("PKCS10");
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(request.pkcs10))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("The PKCS#10 request does not verify");
        }
        request.key = csr.getSubjectPublicKeyInfo();
        request.subject = call.str("Subject") != null ? call.str("Subject") : csr.getSubject().toString();
        request.setAltNames(call.list("AltNames"));
        request.role = call.str("Role");
        request.pin = call.str("Pin");
        request.addName = call.str("AddName");
        request.addEMail = call.str("AddEMail");
        request.addOrgUnit = call.str("AddOrgUnit");
        request.publish = Boolean.parseBoolean(call.str("Publish"));
        request.serial = requests.size() + 1;
        requests.put(request.serial, request);
        return request.serial;
    }

    private Integer newRevocation(Call call, boolean ra) {
        Issued issued = issued(call.big("Serial"));
        if (!ra) {
            if (issued.request == null) {
                throw new IllegalArgumentException("Wrong PIN or RaID");
            }
            pinned(call, issued.request);
        }
        if (issued.revoked != null) {
            throw new IllegalArgumentException("Certificate " + call.big("Serial") + " is revoked already");
        }
        Revocation revocation = new Revocation();
        revocation.certificate = issued.certificate.getSerialNumber();
        revocation.reason = call.str("Reason");
        revocation.serial = revocations.size() + 1;
        revocations.put(revocation.serial, revocation);
        return revocation.serial;
    }

    private Request renew(Request old, boolean publish) {
        Request renewed = new Request();
        renewed.raId = old.raId;
        renewed.pkcs10 = old.pkcs10;
        renewed.key = old.key;
        renewed.subject = old.subject;
        renewed.emails = new LinkedHashMap<>(old.emails);
        renewed.setAltNames(old.altNames);
        renewed.role = old.role;
        renewed.pin = old.pin;
        renewed.addName = old.addName;
        renewed.addEMail = old.addEMail;
        renewed.addOrgUnit = old.addOrgUnit;
        renewed.publish = old.publish || publish;
        renewed.validityDays = old.validityDays;
        renewed.serial = requests.size() + 1;
        requests.put(renewed.serial, renewed);
        return renewed;
    }

    private Items search(Call call, boolean extended) {
        String type = call.str("Type");
        String status = call.str("Status");
        String role = call.str("Role");
        String raId = call.str(call.params.containsKey("DesiredRaID") ? "DesiredRaID" : "RaID");
        BigInteger last = call.big("LastSerial");
        int offset = call.str("Offset") == null ? 0 : call.num("Offset");
        int limit = call.num("Limit");
        // One row a found object: serial, status, subject, date, the request behind it, not before.
        List<Object[]> rows = new ArrayList<>();
        if ("request".equals(type)) {
            requests.values().forEach(r -> rows.add(new Object[]{BigInteger.valueOf(r.serial), r.status, r.subject, r.date, r, null}));
        } else if ("certificate".equals(type)) {
            certificates.values().forEach(c -> rows.add(new Object[]{c.certificate.getSerialNumber(), c.revoked == null ? "VALID" : "REVOKED",
                c.certificate.getSubjectX500Principal().getName(), c.certificate.getNotBefore(), c.request, c.certificate.getNotBefore()}));
        } else if ("revocation".equals(type)) {
            revocations.values().forEach(r -> rows.add(new Object[]{BigInteger.valueOf(r.serial), r.status,
                certificates.get(r.certificate).certificate.getSubjectX500Principal().getName(), r.date,
                certificates.get(r.certificate).request, null}));
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        List<Struct> found = new ArrayList<>();
        for (Object[] row : rows) {
            Request request = (Request) row[4];
            if ((status != null && !status.equals(row[1])) || (role != null && (request == null || !role.equals(request.role)))
                    || (raId != null && Integer.parseInt(raId) != (request == null ? RA_ID : request.raId))
                    || (last != null && ((BigInteger) row[0]).compareTo(last) <= 0) || offset-- > 0) {
                continue;
            }
            if (limit > 0 && found.size() == limit) {
                break;
            }
            Object[] fields = {"Serial", row[0], "Subject", row[2], "EMail", request == null ? null : request.addEMail,
                "Role", request == null ? null : request.role, "Date", row[3]};
            if (extended) {
                List<Object> all = new ArrayList<>(Arrays.asList(fields));
                all.addAll(Arrays.asList("RaID", request == null ? RA_ID : request.raId,
                        "UnconfirmedEMails", request == null ? 0 : (int) request.emails.values().stream().filter(c -> !c).count(),
                        "AdditionalName", request == null ? null : request.addName,
                        "AdditionalEMail", request == null ? null : request.addEMail,
                        "AdditionalUnit", request == null ? null : request.addOrgUnit,
                        "SubjectAltName", request == null ? null : String.join(",", request.altNames), "NotBefore", row[5]));
                fields = all.toArray();
            }
            found.add(new Struct(extended ? "QUAVAROTypesExtendedObjectInfo" : "QUAVAROTypesObjectInfo", fields));
        }
        return new Items(extended ? "tns:QUAVAROTypesExtendedObjectInfo" : "tns:QUAVAROTypesObjectInfo", found);
    }

    private Struct requestInfo(Request request) {
        return new Struct("QUAVAROTypesRequestInfo", "Serial", request.serial, "Status", request.status,
                "Parameters", new Struct("QUAVAROTypesRequestParameters", "Subject", request.subject,
                        "SubjectAltNames", request.altNames, "Role", request.role, "Publish", request.publish));
    }

    private byte[] printout(Request request, String format) {
        if (!PRINTOUT_FORMAT.equals(format)) {
            throw new IllegalArgumentException("Unknown printout format: " + format);
        }
        return ("Certificate request " + request.serial + "\nStatus: " + request.status + "\nSubject: " + request.subject
                + "\nAlternative names: " + String.join(", ", request.altNames) + "\nRole: " + request.role
                + "\nName: " + request.addName + "\nE-mail: " + request.addEMail + "\nUnit: " + request.addOrgUnit
                + "\nPublish: " + (request.publish ? "yes" : "no") + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The canonical text of a request as it stands, which an approval signs. */
    private static byte[] raw(Request request) {
        return ("Serial: " + request.serial + "\nSubject: " + request.subject + "\nSubjectAltNames: " + String.join(",", request.altNames)
                + "\nRole: " + request.role + "\nPublish: " + request.publish + "\nValidityDays: " + request.validityDays + "\n"
                + request.pkcs10).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] raw(Revocation revocation) {
        return ("Serial: " + revocation.serial + "\nCertificateSerial: " + revocation.certificate + "\nSubject: "
                + issued(revocation.certificate).certificate.getSubjectX500Principal().getName() + "\nReason: " + revocation.reason + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks that Content is the current raw text and that Signature is a detached PKCS#7
     * signature over it by a certificate the CA issued; returns that certificate.
     */
    private X509Certificate verify(Call call, byte[] raw) {
        byte[] content = Base64.getMimeDecoder().decode(call.str("Content").trim());
        if (!Arrays.equals(content, raw)) {
            throw new IllegalArgumentException("The content is not the current raw text");
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(call.str("Signature").replaceAll("-----[A-Z0-9 ]+-----", "").trim());
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content), der);
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
            certificate.verify(caKeys.getPublic());
            if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                return certificate;
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("The signature does not verify: " + ex.getMessage(), ex);
        }
        throw new IllegalArgumentException("The signature does not verify");
    }

    private int raId(Call call) {
        if (call.num("RaID") != RA_ID) {
            throw new IllegalArgumentException("Unknown RaID " + call.str("RaID"));
        }
        return RA_ID;
    }

    private Request pinned(Call call, Request request) {
        if (call.num("RaID") != request.raId || !request.pin.equals(call.str("Pin"))) {
            throw new IllegalArgumentException("Wrong PIN or RaID");
        }
        return request;
    }

    private Request request(Call call) {
        Request request = requests.get(call.num("Serial"));
        if (request == null) {
            throw new IllegalArgumentException("No request " + call.str("Serial"));
        }
        return request;
    }

    private Revocation revocation(Call call) {
        Revocation revocation = revocations.get(call.num("Serial"));
        if (revocation == null) {
            throw new IllegalArgumentException("No revocation request " + call.str("Serial"));
        }
        return revocation;
    }

    private Issued issued(BigInteger serial) {
        Issued issued = serial == null ? null : certificates.get(serial);
        if (issued == null) {
            throw new IllegalArgumentException("No certificate " + serial);
        }
        return issued;
    }

    private static String pem(X509Certificate certificate) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void write(StringBuilder out, String name, Object value) {
        if (value instanceof String[] strings) {
            value = new Items("xsd:string", Arrays.asList(strings));
        } else if (value instanceof byte[][] blobs) {
            value = new Items("xsd:base64Binary", Arrays.asList(blobs));
        }
        out.append('<').append(name);
        if (value == null) {
            out.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (value instanceof Struct struct) {
            out.append(" xsi:type=\"tns:").append(struct.type()).append("\">");
            for (int i = 0; i < struct.fields().length; i += 2) {
                write(out, (String) struct.fields()[i], struct.fields()[i + 1]);
            }
        } else if (value instanceof Items items) {
            out.append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"").append(items.type()).append('[')
                    .append(items.values().size()).append("]\">");
            items.values().forEach(item -> write(out, "item", item));
        } else {
            out.append(" xsi:type=\"xsd:").append(TYPES.get(value.getClass())).append("\">");
            out.append(escape(value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes)
                    : value instanceof Date date ? date.toInstant().toString() : value.toString()));
        }
        out.append("</").append(name).append('>');
    }

    private static Element next(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /** The parameters of an operation or the fields of a struct, by name. */
    static class Call {
        final Map<String, Element> params = new HashMap<>();

        Call(Element element) {
            for (Element child = next(element.getFirstChild()); child != null; child = next(child.getNextSibling())) {
                params.put(child.getLocalName(), child);
            }
        }

        String str(String name) {
            Element element = params.get(name);
            return element == null || "true".equals(element.getAttributeNS(XSI, "nil")) ? null : element.getTextContent();
        }

        int num(String name) {
            return Integer.parseInt(str(name).trim());
        }

        BigInteger big(String name) {
            return str(name) == null ? null : new BigInteger(str(name).trim());
        }

        String[] list(String name) {
            if (str(name) == null) {
                return null;
            }
            List<String> items = new ArrayList<>();
            for (Element item = next(params.get(name).getFirstChild()); item != null; item = next(item.getNextSibling())) {
                items.add(item.getTextContent());
            }
            return items.toArray(new String[0]);
        }

        Call struct(String name) {
            return new Call(params.get(name));
        }
    }
}
