/*
 * Stand-in for the deploy server's /cli API, which the client talks to; the real server commands
 * other machines and is not rebuilt here. Run it with `java stubs/CliServer.java PORT`; it listens
 * on localhost only. It answers 401 with a Basic challenge unless the request carries Basic
 * credentials or an Authorization-Token header. Under /cli it answers each request with a JSON
 * object computed from it: method, path, query parameters, user, and the body (the text received,
 * or for a zip the names of its entries); any other path gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CliServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", CliServer::handle);
        server.start();
        System.out.println("CliServer: http://localhost:" + args[0] + "/cli");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("Authorization-Token");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            answer.put("user", pair.substring(0, pair.indexOf(':')));
        }
        else if (token != null) {
            answer.put("user", "(authorization token)");
        }
        else {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cli\"");
            send(exchange, 401, "Authentication required");
            return;
        }
        if (!path.startsWith("/cli/")) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        answer.put("method", exchange.getRequestMethod());
        answer.put("path", path);
        Map<String, List<String>> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.computeIfAbsent(decode(nameValue[0]), k -> new ArrayList<>())
                    .add(nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        answer.put("query", query);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/zip")) {
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            answer.put("zipEntries", entries);
        }
        else if (body.length > 0) {
            answer.put("body", new String(body, StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json(answer));
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ": " + json(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(CliServer::json).collect(Collectors.joining(", ", "[", "]"));
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
