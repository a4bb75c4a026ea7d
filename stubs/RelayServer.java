/*
 * STAND-IN for the relay server, which is not part of this project. It pairs two devices by token
 * and carries their encrypted messages; it never sees plain text. JDK only, in memory, 127.0.0.1.
 *
 *   java stubs/RelayServer.java [port]      (default 8080)
 *
 * POST   /connections                    {"device_name"}                        -> {"token"}
 * GET    /connections/{token}                                                  -> {"paired","joiner_name"}
 * POST   /connections/{token}/join       {"device_name"}                        -> {"host_name"}
 * POST   /connections/{token}/messages   {"sender_name","client_id","ciphertext"} -> {"id"}
 * GET    /connections/{token}/messages?since_id=N&client_id=C  -> {"messages":[{"id","sender_name","ciphertext"}]}
 *                                        (those after N sent by another client)
 * DELETE /connections/{token}                                                  -> {}
 * Any call on an unknown token answers 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayServer {

    record Message(long id, String senderName, String clientId, String ciphertext) {}

    static final class Connection {
        final String hostName;
        volatile String joinerName;
        final List<Message> messages = new ArrayList<>();
        long nextId = 1;

        Connection(String hostName) { this.hostName = hostName; }
    }

    static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/connections", RelayServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Relay stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":" + quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] parts = ex.getRequestURI().getPath().split("/");   // "", "connections", token, action
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (parts.length == 2 && method.equals("POST")) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            CONNECTIONS.put(token, new Connection(field(body, "device_name")));
            System.out.println("New connection token: " + token);
            reply(ex, 200, "{\"token\":" + quote(token) + "}");
            return;
        }
        Connection c = parts.length > 2 ? CONNECTIONS.get(parts[2]) : null;
        if (c == null) {
            reply(ex, 404, "{\"error\":\"unknown connection\"}");
            return;
        }
        String action = parts.length > 3 ? parts[3] : "";
        if (action.isEmpty() && method.equals("GET")) {
            reply(ex, 200, "{\"paired\":" + (c.joinerName != null) + ",\"joiner_name\":" + quote(c.joinerName) + "}");
        } else if (action.isEmpty() && method.equals("DELETE")) {
            CONNECTIONS.remove(parts[2]);
            System.out.println("Closed connection " + parts[2]);
            reply(ex, 200, "{}");
        } else if (action.equals("join") && method.equals("POST")) {
            c.joinerName = field(body, "device_name");
            System.out.println(c.joinerName + " joined " + parts[2]);
            reply(ex, 200, "{\"host_name\":" + quote(c.hostName) + "}");
        } else if (action.equals("messages") && method.equals("POST")) {
            String sender = field(body, "sender_name"), clientId = field(body, "client_id"), ciphertext = field(body, "ciphertext");
            long id;
            synchronized (c) {
                id = c.nextId++;
                c.messages.add(new Message(id, sender, clientId, ciphertext));
            }
            reply(ex, 200, "{\"id\":" + id + "}");
        } else if (action.equals("messages") && method.equals("GET")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
            String clientId = query.get("client_id");
            StringBuilder out = new StringBuilder("{\"messages\":[");
            synchronized (c) {
                for (Message m : c.messages) {
                    if (m.id() <= sinceId || m.clientId().equals(clientId)) continue;
                    if (out.charAt(out.length() - 1) == '}') out.append(',');
                    out.append("{\"id\":").append(m.id()).append(",\"sender_name\":").append(quote(m.senderName()))
                            .append(",\"ciphertext\":").append(quote(m.ciphertext())).append('}');
                }
            }
            reply(ex, 200, out.append("]}").toString());
        } else {
            reply(ex, 405, "{\"error\":\"unsupported\"}");
        }
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /* The string value of one field of a flat JSON object; throws when it is missing. Scanned by
       hand: a regex over a megabytes-long ciphertext would overflow the stack. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("missing " + name);
        StringBuilder sb = new StringBuilder();
        for (int i = m.end(); ; i++) {
            char ch = json.charAt(i);
            if (ch == '"') return sb.toString();
            if (ch != '\\') { sb.append(ch); continue; }
            char esc = json.charAt(++i);
            switch (esc) {
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(esc);
            }
        }
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
