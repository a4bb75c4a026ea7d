package com.garsania.universalclipboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The rules beneath the store jobs: received envelopes, media envelopes, vCards, images. */
class CardStoreTest {

    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane;;;\nORG:ACME\n"
            + "TEL;TYPE=CELL:+1 555 0100\nEMAIL:jane@example.org\nEND:VCARD";

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    @BeforeEach
    void empty() throws Exception {
        Fx.done(done -> CardStore.get().deleteAll(done));
    }

    @Test
    void receivedEnvelopesBecomeCardsOfTheirType() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        byte[] pdf = "%PDF-1.4".getBytes();
        String[] messages = {
                new MessageEnvelope(MessageType.TEXT, null, "héllo").toJson(),
                new MessageEnvelope(MessageType.CONTACT, null, VCARD).toJson(),
                new MessageEnvelope(MessageType.IMAGE, "cat.jpg", Base64.getEncoder().encodeToString(jpeg)).toJson(),
                new MessageEnvelope(MessageType.FILE, "doc.pdf", Base64.getEncoder().encodeToString(pdf)).toJson(),
                "not an envelope"};
        for (String m : messages) {
            Fx.done(done -> CardStore.get().insertReceived("Phone", m, done));
            Thread.sleep(5);
        }
        List<Card> cards = Fx.await(CardStore.get()::loadAll);
        assertEquals(List.of("TEXT", "FILE", "IMAGE", "CONTACT", "TEXT"), cards.stream().map(c -> c.type).toList());
        assertEquals("not an envelope", cards.get(0).text);
        assertEquals("doc.pdf", cards.get(1).filename);
        assertArrayEquals(pdf, Files.readAllBytes(Path.of(cards.get(1).mediaPath)));
        assertEquals("cat.jpg", cards.get(2).text);
        assertArrayEquals(jpeg, Files.readAllBytes(Path.of(cards.get(2).mediaPath)));
        assertEquals(VCARD, cards.get(3).text);
        assertEquals("héllo", cards.get(4).text);
        assertEquals("Phone", cards.get(4).senderName);
    }

    @Test
    void envelopeOfImageCardCarriesItsMediaAndRoundTrips(@TempDir Path dir) throws Exception {
        Path media = Files.write(dir.resolve("cached.jpg"), new byte[] {9, 8, 7});
        Card card = new Card(1, "cat.jpg", "Desk", 0, "IMAGE", "cat.jpg", media.toString());
        MessageEnvelope parsed = MessageEnvelope.parse(MessageEnvelope.forCard(card).toJson());
        assertEquals(MessageType.IMAGE, parsed.type);
        assertEquals("cat.jpg", parsed.filename);
        assertArrayEquals(new byte[] {9, 8, 7}, Base64.getDecoder().decode(parsed.data));

        MessageEnvelope text = MessageEnvelope.parse(MessageEnvelope.forCard(
                new Card(2, "hi", "Desk", 0, "TEXT", null, null)).toJson());
        assertEquals(MessageType.TEXT, text.type);
        assertNull(text.filename);
        assertEquals("hi", text.data);
    }

    @Test
    void vcardPrefersTheFullNameToN() {
        assertEquals("Jane Doe", VCardUtils.toDisplayText("FN:Jane Doe\nN:Doe;Jane;;;"));
    }

    @Test
    void largeImageIsDownscaledToJpeg(@TempDir Path dir) throws Exception {
        File png = dir.resolve("wide.png").toFile();
        ImageIO.write(new BufferedImage(3200, 1200, BufferedImage.TYPE_INT_ARGB), "png", png);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(ImageUtils.compressFromFile(png)));
        assertEquals(1600, jpeg.getWidth());
        assertEquals(600, jpeg.getHeight());
    }
}
