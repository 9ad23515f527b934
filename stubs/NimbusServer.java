// Stands in for the Nimbus Chat server (https://nimbus-chat.example), which can't be had here: just the
// device sign-in routes that MainActivity calls, HTTPS on port 443 with the certificate in stubs/nimbus.p12.
// Run from the project's root: java stubs/NimbusServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NimbusServer {
    static final String ORIGIN = "https://nimbus-chat.example";
    static final SecureRandom random = new SecureRandom();
    /** One sign-in: approved by the browser's Allow button, then handed a session once polled. */
    static class Login { String code, secret; long expiresAt = System.currentTimeMillis() + 600_000; boolean approved; }
    static final Map<String, Login> byCode = new ConcurrentHashMap<>(), bySecret = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "nimbus-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/nimbus.p12")) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/app-auth/start", NimbusServer::start);
        server.createContext("/api/app-auth/poll", NimbusServer::poll);
        server.createContext("/auth/device", NimbusServer::device);
        server.start();
        System.out.println("Nimbus Chat stand-in on " + ORIGIN);
    }

    static void start(HttpExchange exchange) throws java.io.IOException {
        if (!exchange.getRequestMethod().equals("POST")) { send(exchange, 405, "text/plain", ""); return; }
        Login login = new Login();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(i == 4 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
        login.code = code.toString();
        login.secret = token(48);
        byCode.put(login.code, login); bySecret.put(login.secret, login);
        send(exchange, 200, "application/json", "{\"user_code\":\"" + login.code + "\",\"device_secret\":\"" + login.secret + "\",\"expires_in\":600,\"verification_uri\":\"" + ORIGIN + "/auth/device?code=" + login.code + "\"}");
    }

    static void poll(HttpExchange exchange) throws java.io.IOException {
        Matcher secret = Pattern.compile("\"device_secret\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Login login = secret.find() ? bySecret.get(secret.group(1)) : null;
        if (login == null) send(exchange, 404, "application/json", "{\"error\":\"unknown\"}");
        else if (System.currentTimeMillis() >= login.expiresAt) send(exchange, 200, "application/json", "{\"status\":\"expired\"}");
        else if (!login.approved) send(exchange, 200, "application/json", "{\"status\":\"pending\"}");
        else { bySecret.remove(login.secret); byCode.remove(login.code); send(exchange, 200, "application/json", "{\"status\":\"approved\",\"session\":\"" + token(64) + "\",\"expires_in\":86400}"); }
    }

    /** The browser's page: GET shows the code and an Allow button, whose POST approves that sign-in. */
    static void device(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getQuery();
        Login login = query != null && query.startsWith("code=") ? byCode.get(query.substring(5)) : null;
        if (login == null || System.currentTimeMillis() >= login.expiresAt) { send(exchange, 404, "text/html; charset=utf-8", "<p>Код не найден или устарел.</p>"); return; }
        if (exchange.getRequestMethod().equals("POST")) { login.approved = true; send(exchange, 200, "text/html; charset=utf-8", "<p>Вход разрешён. Вернитесь в приложение.</p>"); return; }
        send(exchange, 200, "text/html; charset=utf-8", "<p>Код: <b>" + login.code + "</b></p><form method=post><button>Разрешить</button></form>");
    }

    static String token(int bytes) { byte[] value = new byte[bytes]; random.nextBytes(value); return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    static void send(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
