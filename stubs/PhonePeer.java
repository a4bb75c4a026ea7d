/*
 * STAND-IN for the phone app, which is not part of this project. It joins a pairing token at the
 * relay server, sends each line of standard input as one encrypted message, and prints every
 * message it polls, decrypted, until the server answers 404. JDK only.
 *
 *   java stubs/PhonePeer.java TOKEN NAME [server-url]      (default http://localhost:8080)
 *
 * A line is the plaintext, a message envelope such as {"type":"TEXT","filename":null,"data":"hello"}.
 * Encryption: AES-256-GCM, key = SHA-256 of the token's UTF-8 bytes, message = Base64(12-byte IV + GCM output).
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PhonePeer {

    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final String CLIENT_ID = UUID.randomUUID().toString();
    static final SecureRandom RANDOM = new SecureRandom();
    static String base;
    static String token;
    static SecretKeySpec key;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PhonePeer.java TOKEN NAME [server-url]");
            System.exit(2);
        }
        token = args[0];
        String name = args[1];
        base = args.length > 2 ? args[2] : "http://localhost:8080";
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)), "AES");

        HttpResponse<String> joined = call("POST", "/join", "{\"device_name\":" + quote(name) + "}");
        if (joined.statusCode() != 200) {
            System.err.println("Join failed (HTTP " + joined.statusCode() + "): " + joined.body());
            System.exit(1);
        }
        System.out.println("Joined " + stringAt(joined.body(), "host_name", 0) + ". Type one envelope a line.");

        Thread poller = new Thread(PhonePeer::pollLoop, "poll");
        poller.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            HttpResponse<String> sent = call("POST", "/messages", "{\"sender_name\":" + quote(name)
                    + ",\"client_id\":" + quote(CLIENT_ID) + ",\"ciphertext\":" + quote(encrypt(line)) + "}");
            System.out.println(sent.statusCode() == 200 ? "Sent " + sent.body() : "Send failed (HTTP " + sent.statusCode() + ")");
        }
        poller.join();
    }

    static void pollLoop() {
        long sinceId = 0;
        Pattern id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
        while (true) {
            try {
                HttpResponse<String> r = call("GET", "/messages?since_id=" + sinceId + "&client_id=" + CLIENT_ID, null);
                if (r.statusCode() == 404) {
                    System.out.println("The server no longer knows the connection: done.");
                    System.exit(0);
                }
                Matcher m = id.matcher(r.body());
                while (m.find()) {
                    sinceId = Long.parseLong(m.group(1));
                    String sender = stringAt(r.body(), "sender_name", m.end());
                    try {
                        System.out.println("[" + sender + "] " + decrypt(stringAt(r.body(), "ciphertext", m.end())));
                    } catch (Exception e) {
                        System.out.println("[" + sender + "] could not decrypt message " + sinceId + ": " + e);
                    }
                }
            } catch (Exception e) {
                System.err.println("Poll failed: " + e);
            }
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/connections/" + token + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static String encrypt(String plaintext) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(String ciphertext) throws Exception {
        byte[] all = Base64.getDecoder().decode(ciphertext);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    /* The string value of the first field with this name at or after position from, or null. */
    static String stringAt(String json, String name, int from) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"").matcher(json);
        if (!m.find(from)) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = m.end(); json.charAt(i) != '"'; i++) {
            char ch = json.charAt(i);
            if (ch == '\\' && json.charAt(++i) == 'u') {
                sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (ch == '\\') {
                char esc = json.charAt(i);
                sb.append(esc == 'n' ? '\n' : esc == 't' ? '\t' : esc == 'r' ? '\r' : esc);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
