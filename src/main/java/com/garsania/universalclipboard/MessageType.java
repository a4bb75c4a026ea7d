package com.garsania.universalclipboard;

import java.util.Locale;

/**
 * Kind of message carried by a payload.
 *
 * Serialized as the enum constant name in JSON (e.g. "TEXT").
 */
public enum MessageType {
    TEXT,
    CONTACT,
    IMAGE,
    FILE;

    /**
     * Safe parser. Returns TEXT for null/unknown strings.
     */
    public static MessageType fromString(String s) {
        if (s == null) return TEXT;
        try {
            // Matching ignores case, so "image" gives IMAGE. An unknown name falls back to TEXT.
            return MessageType.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TEXT;
        }
    }
}
