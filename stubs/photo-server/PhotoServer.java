/*
 * Stand-in for the photo server's app servlet, which is not in this repository and which no
 * registry serves. It answers the requests that the app's ServletConnector sends (a form field
 * "cmd" posted to any path ending in /appconnector), listening on loopback only:
 *   publickey  the RSA public key made at start, as hex "modulus" and "exponent"
 *   logon      user, device and the token encrypted by CryptManager; opens a session (a cookie)
 *              only for the token registered for that user and device
 *   newphotos  with a session: rescans the photo folder, answers how many files came in since
 *              that user's last ask
 *   logoff     user and device: ends their sessions
 *   register   user, device and token in plain text: stands in for the gallery's web page, which
 *              registers the app's token after its own login
 * Run: java stubs/photo-server/PhotoServer.java <port> <photo folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class PhotoServer {

    private static final String IS_ENCRYPTED_PREFIX = "\t$wQ";
    private static final String WAS_ENCRYPTED_PREFIX = "\t$xQ";
    private static final String SESSION_COOKIE = "PPSESSION";

    private final File photoFolder;
    private final KeyPair keys;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // user + device -> token
    private final Map<String, String> sessions = new ConcurrentHashMap<>();    // session id -> user + device
    private final Map<String, Set<String>> seenPhotos = new ConcurrentHashMap<>(); // user -> files at last ask

    PhotoServer(File photoFolder) throws Exception {
        this.photoFolder = photoFolder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/photo-server/PhotoServer.java <port> <photo folder>");
            System.exit(2);
        }
        PhotoServer photoServer = new PhotoServer(new File(args[1]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", photoServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress() + ", photos in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(query == null ? body : query + "&" + body);
        String cmd = exchange.getRequestURI().getPath().endsWith("/appconnector") ? form.getOrDefault("cmd", "") : "";
        String account = form.get("user") + "\n" + form.get("device");
        int status = 200;
        String answer;
        switch (cmd) {
            case "publickey":
                RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
                answer = "{\"modulus\":\"" + publicKey.getModulus().toString(16)
                        + "\",\"exponent\":\"" + publicKey.getPublicExponent().toString(16) + "\"}";
                break;
            case "register":
                tokens.put(account, form.getOrDefault("token", ""));
                seenPhotos.put(form.get("user"), listPhotos());
                answer = "registered";
                break;
            case "logon":
                String token = decrypt(form.get("token"));
                if (token != null && token.equals(tokens.get(account))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, account);
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                    answer = "{\"session\":\"open\"}";
                } else {
                    status = 403;
                    answer = "wrong token";
                }
                break;
            case "newphotos":
                String sessionAccount = sessions.get(sessionOf(exchange));
                if (sessionAccount == null) {
                    status = 403;
                    answer = "no session";
                    break;
                }
                String user = sessionAccount.substring(0, sessionAccount.indexOf('\n'));
                Set<String> photos = listPhotos();
                Set<String> before = seenPhotos.put(user, photos);
                Set<String> added = new HashSet<>(photos);
                added.removeAll(before == null ? photos : before);
                answer = String.valueOf(added.size());
                break;
            case "logoff":
                sessions.values().removeIf(account::equals);
                answer = "closed";
                break;
            default:
                status = 404;
                answer = "unknown request";
        }
        System.out.println((cmd.isEmpty() ? exchange.getRequestURI().getPath() : cmd)
                + (form.containsKey("user") ? " user=" + form.get("user") : "") + " -> " + status
                + (cmd.equals("publickey") ? "" : " " + answer));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Undoes CryptManager.encrypt: its prefix, Base64, RSA and the prefix inside. */
    private String decrypt(String encrypted) {
        if (encrypted == null || !encrypted.startsWith(IS_ENCRYPTED_PREFIX)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(
                    encrypted.substring(IS_ENCRYPTED_PREFIX.length()))), StandardCharsets.UTF_8);
            return plain.startsWith(WAS_ENCRYPTED_PREFIX) ? plain.substring(WAS_ENCRYPTED_PREFIX.length()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private Set<String> listPhotos() {
        String[] names = photoFolder.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
