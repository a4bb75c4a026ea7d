package com.garsania.universalclipboard;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

import javax.crypto.spec.SecretKeySpec;

/* Owns the active pairing and both directions of message traffic for it - singleton. Host and joiner behave
   identically here: derive the shared key from the token, then poll the server for the peer's messages every 2s.
   Callers observe via listeners. Messages are encrypted and decrypted with CryptoUtils. */
public final class ConnectionService {

    private static final ConnectionService INSTANCE = new ConnectionService();
    public static ConnectionService get() { return INSTANCE; }

    private static final long POLL_INTERVAL_SECONDS = 2;

    /**
     * A single thread, and each poll schedules the next only after its response, so normally one
     * poll is outstanding at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "connection-poll");
        t.setDaemon(true);
        return t;
    });

    private volatile String token;
    private volatile SecretKeySpec key;
    private volatile String peerName;
    private volatile boolean paired = false;
    private volatile long lastMessageId = 0;
    private volatile String clientId;

    private Consumer<String> onPaired;
    private BiConsumer<String, String> onMessage;
    private Runnable onClosed;

    private ConnectionService() {}

    public void setListeners(Consumer<String> onPaired, BiConsumer<String, String> onMessage, Runnable onClosed) {
        this.onPaired = onPaired;
        this.onMessage = onMessage;
        this.onClosed = onClosed;
    }

    public boolean isPaired() {
        return paired;
    }

    public String getPeerName() {
        return peerName;
    }

    public void attachAsHost(String token, String peerName) {
        attach(token, peerName);
    }

    public void attachAsJoiner(String token, String peerName) {
        attach(token, peerName);
    }

    private void attach(String token, String peerName) {
        try {
            this.token = token;
            this.key = CryptoUtils.deriveKey(token);
            this.peerName = peerName;
            this.paired = true;
            this.lastMessageId = 0;   // start polling from the beginning
            this.clientId = UUID.randomUUID().toString();   // identifies this client to the server when sending and polling
            System.out.println("[UClip] Attached, peer=" + peerName + " clientId=" + clientId);
            if (onPaired != null) Platform.runLater(() -> onPaired.accept(peerName));
            beginMessagePolling();
        } catch (Exception e) {
            System.err.println("[UClip] attach() failed: " + e);
            // The token is already set by then, so close(true) also asks the server to drop it.
            close(true);
        }
    }

    /**
     * The first poll waits one interval rather than firing at once.
     */
    private void beginMessagePolling() { String id = clientId; scheduler.schedule(() -> pollOnce(id), POLL_INTERVAL_SECONDS, TimeUnit.SECONDS); }

    private void pollOnce(String chainClientId) {
        String currentToken = token;
        String currentClientId = clientId;
        // close() nulls these and attach() replaces the client id, so a poll queued before a close
        // or a new pairing ends the loop here.
        if (currentToken == null || currentClientId == null || !currentClientId.equals(chainClientId)) return;
        System.out.println("[UClip] Polling since_id=" + lastMessageId);
        ApiClient.poll(currentToken, lastMessageId, currentClientId, messages -> {
            System.out.println("[UClip] Poll returned " + messages.size() + " message(s)");
            // A reply for a connection closed or replaced while the request was in flight is dropped.
            if (!currentClientId.equals(clientId)) return;
            for (ApiClient.Message m : messages) {
                // Advanced before decrypting, so a message that fails to decrypt is skipped rather
                // than fetched again on the next poll.
                lastMessageId = m.id;
                try {
                    String plaintext = CryptoUtils.decrypt(m.ciphertext, key);
                    if (onMessage != null) Platform.runLater(() -> onMessage.accept(m.senderName, plaintext));
                } catch (Exception e) {
                    System.err.println("[UClip] Decrypt failed for message id=" + m.id + ": " + e);
                }
            }
            // Rescheduled only while a token is set, so a close during the request ends the
            // polling chain.
            if (token != null) scheduler.schedule(() -> pollOnce(currentClientId), POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }, (httpCode, error) -> {
            System.err.println("[UClip] Poll request failed (HTTP " + httpCode + "): " + error);
            if (!currentClientId.equals(clientId)) return;
            /* HTTP 404 means the server has no record of this connection at all - stop polling cleanly. */
            if (httpCode == 404) {
                close(false);
            } else if (token != null) {
                scheduler.schedule(() -> pollOnce(currentClientId), POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
            }
        });
    }

    public void send(String senderName, String plaintext, Runnable onDone, Runnable onError) {
        // Here onError runs on the caller's thread; HTTP failures below run it on the FX thread.
        if (!paired || token == null || key == null || clientId == null) {
            onError.run();
            return;
        }
        try {
            String ciphertext = CryptoUtils.encrypt(plaintext, key);
            ApiClient.send(token, senderName, clientId, ciphertext, () -> Platform.runLater(onDone), (httpCode, msg) -> Platform.runLater(() -> {
                System.err.println("[UClip] Send failed (HTTP " + httpCode + "): " + msg);
                onError.run();
                /* HTTP 404 means the server has no record of this connection at all - no need to ask it to close. */
                close(httpCode != 404);
            }));
        } catch (Exception e) {
            onError.run();
            close(true);
        }
    }

    /* Closes the connection. When notifyServer is true, also tells the server to forget the token. */
    public void close(boolean notifyServer) {
        String t = token;
        // State is cleared before talking to the server, so pending polls and sends see the closed
        // state immediately.
        resetLocalState();
        if (notifyServer && t != null) ApiClient.closeConnection(t);
        if (onClosed != null) Platform.runLater(onClosed);
    }

    /* Closes the connection on application exit, waiting briefly for the server to confirm;
       falls back to the asynchronous close if it doesn't. */
    public void closeForExit() {
        String t = token;
        System.out.println("[UClip] closeForExit() called, was paired=" + (t != null));
        resetLocalState();
        if (t != null) {
            // The array lets the thread report back. If join times out it stays false, and the
            // async close below is fired as well.
            boolean[] result = {false};
            Thread closer = new Thread(() -> result[0] = ApiClient.closeConnectionBlocking(t), "uclip-exit-close");
            closer.setDaemon(true);
            closer.start();
            try {
                // Waits at most 3.5 s. The closer is a daemon, so it cannot block exit if the
                // request hangs.
                closer.join(3500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            System.out.println("[UClip] closeForExit() server confirmed close: " + result[0]
                    + (closer.isAlive() ? " (request still in flight when we gave up waiting)" : ""));
            if (!result[0]) ApiClient.closeConnection(t);
        }
        if (onClosed != null) Platform.runLater(onClosed);
    }

    private void resetLocalState() {
        token = null;
        key = null;
        peerName = null;
        paired = false;
        lastMessageId = 0;
        clientId = null;
    }

    public void shutdown() {
        // Cancels the queued poll. After this, schedule() is rejected, so a later attach() ends in
        // close(true).
        scheduler.shutdownNow();
    }
}
