package com.garsania.universalclipboard;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;

/* Persists clipboard cards in a local SQLite file (~/.universal-clipboard/cards.db).
   All DB I/O runs on a single background thread; callbacks fire on the FX thread. */
public final class CardStore {

    /**
     * Eager singleton: the constructor runs when the class loads, so the folder is created and the
     * schema task queued before get() can return.
     */
    private static final CardStore INSTANCE = new CardStore();
    public static CardStore get() { return INSTANCE; }

    /**
     * One worker thread means tasks run strictly in submission order. It is a daemon, so pending
     * DB work never keeps the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "card-store");
        t.setDaemon(true);
        return t;
    });

    private final String jdbcUrl;

    private CardStore() {
        Path dbPath = Paths.get(System.getProperty("user.home"), ".universal-clipboard", "cards.db");
        // SQLite creates the database file but not its parent folder, so the folder is made first.
        // If mkdirs fails, that only shows up later as connection errors.
        dbPath.getParent().toFile().mkdirs();
        jdbcUrl = "jdbc:sqlite:" + dbPath;
        // This is queued first on the single worker, so every later load or insert runs after the
        // table and columns exist.
        executor.execute(this::initSchema);
    }

    private void initSchema() {
        try (Connection c = DriverManager.getConnection(jdbcUrl); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS cards (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "text TEXT NOT NULL, " +
                    "sender_name TEXT NOT NULL, " +
                    "timestamp INTEGER NOT NULL" +
                    ")");
            /* type/filename/media_path are added separately so existing databases get upgraded in place. */
            addColumnIfMissing(c, "type", "TEXT NOT NULL DEFAULT 'TEXT'");
            addColumnIfMissing(c, "filename", "TEXT");
            addColumnIfMissing(c, "media_path", "TEXT");
        } catch (SQLException e) {
            throw new RuntimeException("Failed to init local database", e);
        }
    }

    /* SQLite has no IF NOT EXISTS for ALTER TABLE - just ignore the error when the column already exists. */
    private void addColumnIfMissing(Connection c, String column, String definition) {
        try (Statement s = c.createStatement()) {
            // Column name and definition are spliced into the SQL, so only constant strings belong
            // here.
            s.execute("ALTER TABLE cards ADD COLUMN " + column + " " + definition);
        } catch (SQLException ignored) {}
    }

    /* Loads every saved card, newest first. */
    public void loadAll(Consumer<List<Card>> onLoaded) {
        executor.execute(() -> {
            List<Card> result = new ArrayList<>();
            try (Connection c = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = c.prepareStatement(
                         "SELECT id, text, sender_name, timestamp, type, filename, media_path " +
                                 "FROM cards ORDER BY timestamp DESC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new Card(rs.getLong("id"), rs.getString("text"),
                            rs.getString("sender_name"), rs.getLong("timestamp"),
                            rs.getString("type"), rs.getString("filename"), rs.getString("media_path")));
                }
            } catch (SQLException e) {
                /* Stay silent; whatever was read so far is returned. */
            }
            // This runs even after a query failure, handing over an empty or partial list. The
            // worker does not touch the list after this.
            Platform.runLater(() -> onLoaded.accept(result));
        });
    }

    /* Stores one of this instance's own plain-text cards. */
    public void insert(String text, String senderName, Runnable onDone) {
        executor.execute(() -> {
            insertRow(text, senderName, "TEXT", null, null);
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    /* Stores a dropped image, caching its bytes in the received-images folder and storing the filename
       as the displayable card text. */
    public void insertLocalImage(byte[] jpegBytes, String filename, String senderName, Runnable onDone) {
        executor.execute(() -> {
            try {
                String path = ImageUtils.cacheReceivedImage(jpegBytes, filename);
                insertRow(filename, senderName, "IMAGE", filename, path);
            } catch (Exception e) {
                // On failure no row is written, yet onDone still fires.
                System.err.println("[UClip] Failed to cache dropped image - not saved: " + e);
            }
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    /* Same idea as insertLocalImage, but for other dropped file types. */
    public void insertLocalFile(byte[] bytes, String filename, String senderName, Runnable onDone) {
        executor.execute(() -> {
            try {
                // Non-image files use the same helper, so they land in the received_images folder
                // too.
                String path = ImageUtils.cacheReceivedImage(bytes, filename);
                insertRow(filename, senderName, "FILE", filename, path);
            } catch (Exception e) {
                System.err.println("[UClip] Failed to cache dropped file - not saved: " + e);
            }
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    /* Stores a card received from the remote peer. The peer's message is a MessageEnvelope JSON string; parse it
       to pick the right card layout. A message that can't be handled as an envelope is stored as a plain TEXT card. */
    public void insertReceived(String senderName, String envelopeJson, Runnable onDone) {
        executor.execute(() -> {
            try {
                MessageEnvelope env = MessageEnvelope.parse(envelopeJson);
                switch (env.type) {
                    case IMAGE -> {
                        // Bad Base64 or a null data field throws here and falls to the catch,
                        // which stores the whole envelope JSON as a TEXT card.
                        byte[] bytes = Base64.getDecoder().decode(env.data);
                        String path = ImageUtils.cacheReceivedImage(bytes, env.filename);
                        /* filename doubles as the displayable card text. */
                        insertRow(env.filename, senderName, "IMAGE", env.filename, path);
                    }
                    case FILE -> {
                        byte[] bytes = Base64.getDecoder().decode(env.data);
                        String path = ImageUtils.cacheReceivedImage(bytes, env.filename);
                        insertRow(env.filename, senderName, "FILE", env.filename, path);
                    }
                    case CONTACT -> {
                        insertRow(env.data, senderName, "CONTACT", null, null);
                    }
                    // Covers TEXT and any other envelope type. A null env.data is saved as an
                    // empty string by insertRow.
                    default -> insertRow(env.data, senderName, "TEXT", null, null);
                }
            } catch (Exception e) {
                /* Not a usable MessageEnvelope - store the raw message as plain text. */
                insertRow(envelopeJson, senderName, "TEXT", null, null);
            }
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    private void insertRow(String text, String senderName, String type, String filename, String mediaPath) {
        try (Connection c = DriverManager.getConnection(jdbcUrl);
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO cards (text, sender_name, timestamp, type, filename, media_path) " +
                             "VALUES (?, ?, ?, ?, ?, ?)")) {
            // The text column is NOT NULL, so a null text is stored as an empty string rather than
            // failing the insert.
            ps.setString(1, text == null ? "" : text);
            ps.setString(2, senderName);
            // This is the insert time on this machine, not the peer's send time; loadAll sorts by
            // this value.
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, type);
            ps.setString(5, filename);
            ps.setString(6, mediaPath);
            ps.executeUpdate();
        } catch (SQLException ignored) {
            /* A failed local save is ignored; the card just won't persist. */
        }
    }

    /**
     * onDone runs on the FX thread even when the statement failed. An unknown id deletes nothing.
     */
    public void delete(long id, Runnable onDone) {
        executor.execute(() -> {
            try (Connection c = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = c.prepareStatement("DELETE FROM cards WHERE id = ?")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            } catch (SQLException ignored) {}
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    /**
     * Only the text column changes. For IMAGE and FILE cards that is the shown filename, while
     * filename and media_path keep their old values.
     */
    public void updateText(long id, String text, Runnable onDone) {
        executor.execute(() -> {
            try (Connection c = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = c.prepareStatement("UPDATE cards SET text = ? WHERE id = ?")) {
                ps.setString(1, text);
                ps.setLong(2, id);
                ps.executeUpdate();
            } catch (SQLException ignored) {}
            if (onDone != null) Platform.runLater(onDone);
        });
    }

    /**
     * Removes rows only; cached files under received_images stay on disk.
     */
    public void deleteAll(Runnable onDone) {
        executor.execute(() -> {
            try (Connection c = DriverManager.getConnection(jdbcUrl); Statement s = c.createStatement()) {
                s.executeUpdate("DELETE FROM cards");
            } catch (SQLException ignored) {}
            if (onDone != null) Platform.runLater(onDone);
        });
    }
}
