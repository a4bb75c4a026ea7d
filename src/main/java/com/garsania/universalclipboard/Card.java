package com.garsania.universalclipboard;

/* One stored clipboard card, as CardStore.loadAll reads it from the cards table. */
public final class Card {

    public final long id;
    public final String text;
    public final String senderName;
    public final long timestamp;
    public final String type;        // a MessageType name
    public final String filename;    // IMAGE and FILE cards only
    public final String mediaPath;   // cached media file of IMAGE and FILE cards

    public Card(long id, String text, String senderName, long timestamp,
                String type, String filename, String mediaPath) {
        this.id = id;
        this.text = text;
        this.senderName = senderName;
        this.timestamp = timestamp;
        this.type = type;
        this.filename = filename;
        this.mediaPath = mediaPath;
    }
}
