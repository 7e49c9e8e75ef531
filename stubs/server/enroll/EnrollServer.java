/*
 * Stand-in for the enrolment backend behind the enrol link, which can't be had here: a small HTTPS
 * server on this machine serving POST /v1/vpn/enroll as Enroller calls it. It has its own X25519
 * key pair, issues one-use tokens and prints them as enrol links, and gives each enrolment a new
 * tunnel address. Settings: enroll.host (localhost), enroll.port (8443), enroll.endpoint
 * (host:51820), enroll.keystore (target/enroll.p12, made with keytool when missing).
 * Run: java stubs/server/enroll/EnrollServer.java [how many links]
 */
package enroll;

import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;

public class EnrollServer {
    final String host = System.getProperty("enroll.host", "localhost");
    final String endpoint = System.getProperty("enroll.endpoint", host + ":51820");
    final String publicKey;
    /** Trusts this server's certificate; a client that uses it reaches the server over HTTPS. */
    public final SSLContext ssl;
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final AtomicInteger next = new AtomicInteger(2);
    final SecureRandom random = new SecureRandom();
    int port;
    HttpsServer server;

    public EnrollServer(int port) throws Exception {
        this.port = port;
        byte[] pub = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        // The encoding ends with the raw 32-byte key that WireGuard uses.
        publicKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length));
        char[] pw = "enroll".toCharArray();
        Path ks = Path.of(System.getProperty("enroll.keystore", "target/enroll.p12"));
        if (Files.notExists(ks)) new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "enroll", "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "enroll")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(ks)) { keys.load(in, pw); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("enroll", keys.getCertificate("enroll"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/vpn/enroll", this::enroll);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    /** A new one-use token, as the link the app reads from a QR code or a paste. */
    public String issue() {
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        tokens.add(token);
        return "sigilovpn://enroll?api=https://" + host + ":" + port + "&t=" + token;
    }

    void enroll(HttpExchange x) throws java.io.IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = field(body, "token"), key = field(body, "public_key"), reply = "";
        int status;
        if (token == null || key == null || !isKey(key)) status = 400;
        else if (!tokens.remove(token)) status = 404;
        else {
            int n = next.getAndIncrement();
            status = 200;
            reply = "{\"name\":\"Obroria " + n + "\",\"address\":\"10.66." + n / 256 + "." + n % 256 + "/32\","
                    + "\"server_public_key\":\"" + publicKey + "\",\"endpoint\":\"" + endpoint + "\","
                    + "\"dns\":\"10.66.0.1\",\"allowed_ips\":\"0.0.0.0/0\",\"mtu\":1420,\"keepalive\":25}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** A string field of a flat JSON object, unescaped; null when it is missing. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static boolean isKey(String b64) {
        try { return Base64.getDecoder().decode(b64).length == 32; } catch (IllegalArgumentException e) { return false; }
    }

    public static void main(String[] args) throws Exception {
        EnrollServer s = new EnrollServer(Integer.getInteger("enroll.port", 8443));
        s.start();
        for (int i = args.length > 0 ? Integer.parseInt(args[0]) : 1; i > 0; i--) System.out.println(s.issue());
    }
}
