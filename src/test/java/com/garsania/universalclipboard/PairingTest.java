/*
 * Tests pairing and encrypted messaging between the desktop app and a phone whose side the test
 * plays itself, over a relay server started as a child JVM on a free local port. A daemon reader
 * thread watches the relay's output for its ready line and for each token it issues, and puts
 * tokens in a shared queue that each test polls once. The phone side talks plain HTTP and encrypts
 * with a key derived from the token, so the app must derive the same key for either side to
 * decrypt. Teardown after each test closes the connection service.
 */
package com.garsania.universalclipboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Pairing and the encrypted exchange, against the relay stand-in in stubs/ with the test as the phone. */
class PairingTest {

    /**
     * Started once for all tests in startRelay and killed in stopRelay.
     */
    static Process relay;
    /**
     * Filled by the reader thread in the order the relay creates connections; each test creates
     * one connection and takes one token.
     */
    static final BlockingQueue<String> TOKENS = new LinkedBlockingQueue<>();
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void startRelay() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the relay
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the relay with the java launcher of the JDK running the tests, in source-file mode,
        // on a path relative to the working directory. Merging stderr into stdout lets the one
        // reader drain both, so the child never blocks on a full pipe.
        relay = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/RelayServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        CompletableFuture<Void> listening = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(relay.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("Relay stand-in listening")) listening.complete(null);
                    // 22 is the length of the "New connection token: " prefix, so only the token
                    // is queued.
                    if (line.startsWith("New connection token: ")) TOKENS.add(line.substring(22));
                }
            } catch (IOException ended) {
                // the relay was stopped
            }
        });
        // A daemon thread cannot keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Throws if the ready line has not appeared within 60 seconds, which fails every test.
        listening.get(60, TimeUnit.SECONDS);
        // http() builds every URL from this property; it is set before the app is started.
        System.setProperty("uclip.server", "http://127.0.0.1:" + port);
        Fx.start();
    }

    @AfterAll
    static void stopRelay() {
        relay.destroy();
    }

    @AfterEach
    void closeAll() throws Exception {
        // Runs even after a failing test, so a connection from one test does not carry into the
        // next.
        ConnectionService.get().close(true);
        Fx.closeWindows();
    }

    static HttpResponse<String> http(String method, String path, JSONObject body) throws Exception {
        // An empty path targets /connections itself, which creates a connection; a null body sends
        // none, as for GET and DELETE.
        return HTTP.send(HttpRequest.newBuilder(URI.create(System.getProperty("uclip.server") + "/connections" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /* The phone's side: post an encrypted message, or read the others' messages decrypted. */
    static void phoneSends(String token, String plaintext) throws Exception {
        // client_id "phone" makes the relay leave this message out of the phone's own reads in
        // phoneReceives.
        http("POST", "/" + token + "/messages", new JSONObject().put("sender_name", "Phone").put("client_id", "phone")
                .put("ciphertext", CryptoUtils.encrypt(plaintext, CryptoUtils.deriveKey(token))));
    }

    static String phoneReceives(String token) throws Exception {
        // Polls every 200 ms for up to 15 s; since_id=0 returns every message not sent by "phone",
        // and only the first is decrypted.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            JSONArray messages = new JSONObject(http("GET", "/" + token + "/messages?since_id=0&client_id=phone", null).body())
                    .getJSONArray("messages");
            if (!messages.isEmpty()) {
                return CryptoUtils.decrypt(messages.getJSONObject(0).getString("ciphertext"), CryptoUtils.deriveKey(token));
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The phone received nothing");
    }

    /* The texts of the QR window while it shows, else null. */
    static List<String> qrWindow() {
        // Matches the window by its title; null when none is showing, so a wait can test for the
        // window closing.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing()
                && "Universal Clipboard - QR Code".equals(s.getTitle()))
                .findFirst().map(w -> Fx.texts(w.getScene().getRoot())).orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void pairByQrThenReceiveSendAndEndWhenTheServerForgetsIt() throws Exception {
        // Clearing the stored cards first means a list size of 1 below counts only the received
        // card.
        Fx.done(done -> CardStore.get().deleteAll(done));
        Scene scene = Fx.openMainApp();
        // Takes the first list view in the scene; the cast is unchecked, hence the suppression.
        ListView<Card> list = (ListView<Card>) scene.lookup(".list-view");
        Fx.run(() -> Fx.button(scene.getRoot(), "Generate QR code").fire());
        // The token the app's QR button created, as read from the relay's output; null after 15 s,
        // and the join below then fails.
        String token = TOKENS.poll(15, TimeUnit.SECONDS);
        assertEquals(200, http("POST", "/" + token + "/join", new JSONObject().put("device_name", "Phone")).statusCode());
        // Both must hold: the app reports pairing and the QR window has closed.
        Fx.waitUntil("the pairing", () -> ConnectionService.get().isPaired() && qrWindow() == null);
        Node peer = scene.lookup(".label");
        Fx.waitUntil("the peer's name in the top row", () -> Fx.texts(scene.getRoot()).contains("Phone"));
        assertTrue(Fx.call(() -> peer.getParent().isVisible()));

        // Here the plaintext is a message envelope's JSON, unlike the raw text of the joiner test.
        phoneSends(token, new MessageEnvelope(MessageType.TEXT, null, "from the phone").toJson());
        Fx.waitUntil("the received card", () -> list.getItems().size() == 1);
        Card received = Fx.call(() -> list.getItems().get(0));
        assertEquals("from the phone", received.text);
        assertEquals("Phone", received.senderName);

        Fx.waitUntil("the send button to be enabled", () -> !Fx.button(list, "Send to paired device").isDisabled());
        // Queued without waiting, so the test thread goes straight to polling for the phone's
        // copy.
        Platform.runLater(() -> Fx.button(list, "Send to paired device").fire());
        MessageEnvelope sent = MessageEnvelope.parse(phoneReceives(token));
        assertEquals("from the phone", sent.data);

        // Removes the connection at the relay; every later call on this token answers 404.
        assertEquals(200, http("DELETE", "/" + token, null).statusCode());
        Fx.waitUntil("the peer indicator to hide", () -> !peer.getParent().isVisible());
        // The refresh rebuilds the cells on the next layout pulse.
        Fx.waitUntil("the send button to be disabled", () -> Fx.button(list, "Send to paired device").isDisabled());
        assertFalse(ConnectionService.get().isPaired());
    }

    @Test
    void closingTheQrWindowBeforeAJoinClosesTheConnection() throws Exception {
        Stage owner = Fx.call(() -> {
            Stage s = new Stage();
            s.show();
            return s;
        });
        // Opens the QR window with the shown stage as owner; that owner is kept when the other
        // windows are hidden below.
        Fx.run(() -> new QrWindow(owner, "Desk", null));
        String token = TOKENS.poll(15, TimeUnit.SECONDS);
        Fx.waitUntil("the QR code", () -> qrWindow() != null && qrWindow().contains("Waiting for peer…"));
        // The window list is copied first because hiding a window removes it from the list being
        // walked.
        Fx.run(() -> Window.getWindows().stream().filter(w -> w != owner).toList().forEach(Window::hide));
        long end = System.currentTimeMillis() + 10_000;
        // A 404 shows the closing window made the relay forget the token; polled every 100 s-free
        // 100 ms for up to 10 s.
        while (http("GET", "/" + token, null).statusCode() != 404) {
            assertTrue(System.currentTimeMillis() < end, "the server still knows the connection");
            Thread.sleep(100);
        }
    }

    @Test
    void joinerExchangesMessagesAndExitClosesAtTheServer() throws Exception {
        // The test creates the connection as host "Phone", so the app joins it; the token comes
        // from the relay's output.
        http("POST", "", new JSONObject().put("device_name", "Phone"));
        String token = TOKENS.poll(15, TimeUnit.SECONDS);
        CompletableFuture<String> message = new CompletableFuture<>();
        // Only the message listener acts, completing with "sender: text"; the other two ignore
        // their calls.
        ConnectionService.get().setListeners(peer -> {}, (sender, text) -> message.complete(sender + ": " + text), () -> {});
        ConnectionService.get().attachAsJoiner(token, "Phone");
        // Checked straight after attachAsJoiner returns, with no waiting.
        assertTrue(ConnectionService.get().isPaired());

        phoneSends(token, "hello joiner");
        // "Phone" is the sender_name that phoneSends posts.
        assertEquals("Phone: hello joiner", message.get(15, TimeUnit.SECONDS));
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        // The success callback completes with true and the failure callback with false.
        ConnectionService.get().send("Desk", "hello phone", () -> sent.complete(true), () -> sent.complete(false));
        assertTrue(sent.get(15, TimeUnit.SECONDS));
        assertEquals("hello phone", phoneReceives(token));

        ConnectionService.get().closeForExit();
        // Checked with no waiting, so closeForExit must have removed the connection at the relay
        // before returning.
        assertEquals(404, http("GET", "/" + token, null).statusCode());
    }
}
