package com.garsania.universalclipboard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONObject;

public final class MessageEnvelope {

    public final MessageType type;
    public final String filename;   // null for TEXT and CONTACT
    public final String data;       // plain text for TEXT/CONTACT, base64 for IMAGE/FILE

    public MessageEnvelope(MessageType type, String filename, String data) {
        this.type = type;
        this.filename = filename;
        this.data = data;
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("type", type.name());
            // The key is written as JSON null rather than omitted, so "filename" is always
            // present.
            o.put("filename", filename == null ? JSONObject.NULL : filename);
            o.put("data", data);
            return o.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MessageEnvelope parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // A missing type is read as TEXT. Unknown names also become TEXT via fromString.
        MessageType type = MessageType.fromString(o.optString("type", "TEXT"));
        // Both a missing key and an explicit JSON null give a null filename.
        String filename = o.isNull("filename") ? null : o.optString("filename", null);
        // data is required, and getString throws if it is absent.
        String data = o.getString("data");
        return new MessageEnvelope(type, filename, data);
    }

    // ---------- Factories ----------

    public static MessageEnvelope forText(String text) {
        return new MessageEnvelope(MessageType.TEXT, null, text);
    }

    /**
     * Builds an envelope from a locally-stored card. For IMAGE/FILE, reads the
     * binary from the card's mediaPath and base64-encodes it into the data field.
     * Throws IOException if the media file cannot be read.
     */
    public static MessageEnvelope forCard(Card card) throws IOException {
        MessageType type = MessageType.fromString(card.type);
        if (type == MessageType.IMAGE || type == MessageType.FILE) {
            // The whole file is loaded into memory. Base64 turns every 3 bytes into 4 characters,
            // so 6 MB becomes about 8 MB of text.
            byte[] bytes = Files.readAllBytes(Paths.get(card.mediaPath));
            String base64 = Base64.getEncoder().encodeToString(bytes);
            return new MessageEnvelope(type, card.filename, base64);
        }
        if (type == MessageType.CONTACT) {
            return new MessageEnvelope(MessageType.CONTACT, null, card.text);
        }
        // TEXT and every unrecognised type are sent as TEXT.
        return new MessageEnvelope(MessageType.TEXT, null, card.text);
    }
}
