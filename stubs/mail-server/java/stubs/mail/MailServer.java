/*
 * Stand-in for the mail service that FeedbackSender posts to (a Mailgun-style messages API).
 * A small HTTP server on this machine: POST <any path>/messages with HTTP Basic auth (user "api"
 * and a non-empty key) and a form body with the fields from, to, subject and text. A good request
 * is answered 200 with a JSON id and the message is kept in a queue that a test can read; a
 * request without valid auth gets 401, one without from/to or without subject/text gets 400,
 * like the real API. Point the app at it with the system property zalrevio.mail.url
 * (e.g. http://127.0.0.1:PORT/v3/example.test/), which FeedbackSender reads as its base URL.
 */
package stubs.mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MailServer implements AutoCloseable {

    /** One received message: the form fields, the domain from the path and the API key used. */
    public static class Message {
        public final String domain, apiKey, from, to, subject, text;

        Message(String domain, String apiKey, Map<String, String> form) {
            this.domain = domain;
            this.apiKey = apiKey;
            this.from = form.get("from");
            this.to = form.get("to");
            this.subject = form.get("subject");
            this.text = form.get("text");
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** Starts on a free port of the loopback interface. */
    public MailServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL for FeedbackSender, ending in "/" as Retrofit needs. */
    public String baseUrl(String domain) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/" + domain + "/";
    }

    /** The next received message, or null after the timeout. */
    public Message take(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("/messages")) {
                reply(exchange, 404, "{\"message\":\"Not found\"}");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"message\":\"Method not allowed\"}");
                return;
            }
            String key = apiKey(exchange.getRequestHeaders().getFirst("Authorization"));
            if (key == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MG API\"");
                reply(exchange, 401, "Forbidden");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
                reply(exchange, 400, "{\"message\":\"Unsupported content type\"}");
                return;
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            if (form.get("from") == null || form.get("to") == null) {
                reply(exchange, 400, "{\"message\":\"'from' and 'to' parameters are missing\"}");
                return;
            }
            if (form.get("subject") == null || (form.get("text") == null && form.get("html") == null)) {
                reply(exchange, 400, "{\"message\":\"Need at least one of 'text' or 'html' parameters specified\"}");
                return;
            }
            String domain = path.substring(0, path.length() - "/messages".length());
            domain = domain.substring(domain.lastIndexOf('/') + 1);
            received.add(new Message(domain, key, form));
            reply(exchange, 200, "{\"id\":\"<" + ids.incrementAndGet() + "@" + domain
                    + ">\",\"message\":\"Queued. Thank you.\"}");
        } finally {
            exchange.close();
        }
    }

    /** The key of "Basic base64(api:KEY)", or null when the header is missing or not of that form. */
    private static String apiKey(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!plain.startsWith("api:") || plain.length() == 4) return null;
        return plain.substring(4);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(name, value);
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
