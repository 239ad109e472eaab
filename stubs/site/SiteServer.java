/*
 * Stand-in for the reservation site's server, which can't be had here. It serves the one call that
 * the app makes to it itself, syncFcm()'s push token registration: it listens at the address of
 * the app's `domain` string, takes the JSON POSTed to `fcm_register_path` with its Cookie header,
 * keeps one registration per uuid, prints what it stored and answers with JSON made from it.
 *
 * Start it from the project's root: java stubs/site/SiteServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        URI domain = URI.create(string(strings, "domain"));
        HttpServer server = HttpServer.create(new InetSocketAddress(domain.getHost(), domain.getPort()), 0);
        server.createContext(string(strings, "fcm_register_path"), SiteServer::register);
        server.start();
        System.out.println("site stand-in listening at " + domain);
    }

    private static String string(String strings, String name) {
        Matcher matcher = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(strings);
        if (!matcher.find()) throw new IllegalStateException("no string " + name);
        return matcher.group(1);
    }

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> registration = new LinkedHashMap<>();
        Matcher field = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) registration.put(field.group(1), field.group(2));
        if (!"POST".equals(exchange.getRequestMethod()) || registration.get("uuid") == null || registration.get("token") == null) {
            reply(exchange, 400, "{\"result\": \"FAIL\"}");
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        registration.put("cookie", cookie == null ? "" : cookie.replace("\\", "\\\\").replace("\"", "\\\""));
        registrations.put(registration.get("uuid"), registration);
        System.out.println("stored " + registration + " (" + registrations.size() + " devices)");

        StringBuilder json = new StringBuilder("{\"result\": \"OK\"");
        registration.forEach((key, value) -> json.append(", \"").append(key).append("\": \"").append(value).append('"'));
        reply(exchange, 200, json.append('}').toString());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
