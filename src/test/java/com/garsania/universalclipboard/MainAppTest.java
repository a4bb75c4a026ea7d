package com.garsania.universalclipboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The window's jobs, driven through MainApp as a user would drive it. */
class MainAppTest {

    static final Preferences PREFS = Preferences.userNodeForPackage(MainApp.class);

    Scene scene;
    ListView<Card> list;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    @BeforeEach
    void emptyStore() throws Exception {
        PREFS.put("device_name", "Desk");
        Fx.done(done -> CardStore.get().deleteAll(done));
    }

    @AfterEach
    void closeWindows() throws Exception {
        Fx.closeWindows();
    }

    @SuppressWarnings("unchecked")
    void open() throws Exception {
        scene = Fx.openMainApp();
        list = (ListView<Card>) scene.lookup(".list-view");
    }

    static void insert(String text) throws Exception {
        Fx.done(done -> CardStore.get().insert(text, "Desk", done));
        Thread.sleep(5);
    }

    List<String> shownTexts() throws Exception {
        return Fx.call(() -> list.getItems().stream().map(c -> c.text).toList());
    }

    /* The rendered cell of the card with this text. */
    CardCell cell(String text) throws Exception {
        Fx.waitUntil("a cell for " + text, () -> findCell(text) != null);
        return Fx.call(() -> findCell(text));
    }

    private CardCell findCell(String text) {
        list.layout();
        return list.lookupAll(".card-cell").stream().map(n -> (CardCell) n)
                .filter(c -> c.getItem() != null && text.equals(c.getItem().text)).findFirst().orElse(null);
    }

    /* The toast's text while it shows. */
    String toast() throws Exception {
        return Fx.call(() -> list.getParent().getChildrenUnmodifiable().get(1))
                instanceof Label toast && toast.isVisible() ? toast.getText() : null;
    }

    static File image(Path dir, String name) throws Exception {
        File png = dir.resolve(name).toFile();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png;
    }

    @Test
    void startShowsStoredCardsNewestFirstInTheirCells(@TempDir Path dir) throws Exception {
        insert("a note");
        Fx.done(done -> CardStore.get().insertReceived("Phone",
                new MessageEnvelope(MessageType.CONTACT, null, CardStoreTest.VCARD).toJson(), done));
        Thread.sleep(5);
        byte[] jpeg = ImageUtils.compressFromFile(image(dir, "p.png"));
        Fx.done(done -> CardStore.get().insertLocalImage(jpeg, "photo.png", "Desk", done));
        Thread.sleep(5);
        Fx.done(done -> CardStore.get().insertLocalFile(new byte[] {1}, "data.bin", "Desk", done));

        open();
        Fx.waitUntil("four cards", () -> list.getItems().size() == 4);
        assertEquals(List.of("data.bin", "photo.png", CardStoreTest.VCARD, "a note"), shownTexts(), "newest first");
        assertTrue(Fx.call(() -> scene.getStylesheets().get(0).endsWith("dark-theme.css")));
        Node contact = cell(CardStoreTest.VCARD).getGraphic();
        assertEquals(List.of("Phone", "Doe Jane\nACME\nTel: +1 555 0100\nEmail: jane@example.org"),
                Fx.call(() -> List.of(Fx.texts(contact).get(0), Fx.texts(contact).get(2))));
        Node file = cell("data.bin").getGraphic();
        assertEquals("data.bin", Fx.call(() -> Fx.texts(file).get(2)));
        Fx.call(() -> Fx.button(file, "Save file"));
        Node text = cell("a note").getGraphic();
        assertEquals(List.of("You", "a note"), Fx.call(() -> List.of(Fx.texts(text).get(0), Fx.texts(text).get(2))));
        Node image = cell("photo.png").getGraphic();
        Fx.waitUntil("the thumbnail", () -> image.lookup(".image-view") != null
                && ((ImageView) image.lookup(".image-view")).getImage().getProgress() == 1);
        assertFalse(Fx.call(() -> ((ImageView) image.lookup(".image-view")).getImage().isError()));
        assertTrue(Fx.call(() -> Fx.button(text, "Send to paired device").isDisabled()), "not paired");
    }

    @Test
    void deviceNameIsSavedWhenTheFieldLosesFocus() throws Exception {
        open();
        TextField field = (TextField) scene.lookup(".text-field");
        assertEquals("Desk", Fx.call(field::getText));
        for (String typed : new String[] {"  Laptop ", "   "}) {
            Fx.run(field::requestFocus);
            Fx.waitUntil("focus", field::isFocused);
            Fx.run(() -> {
                field.setText(typed);
                list.requestFocus();
            });
            Fx.waitUntil("focus to leave", () -> !field.isFocused());
            assertEquals("Laptop", PREFS.get("device_name", null), "a blank name is ignored");
        }
    }

    @Test
    void newTextDialogSavesACardAndIgnoresBlankText() throws Exception {
        open();
        for (String typed : new String[] {"   ", "typed text"}) {
            Platform.runLater(() -> Fx.button(scene.getRoot(), "New text").fire());
            var dialog = Fx.dialog();
            Fx.run(() -> {
                ((TextArea) dialog.lookup(".text-area")).setText(typed);
                Fx.button(dialog, "Save").fire();
            });
        }
        Fx.waitUntil("the new card", () -> list.getItems().size() == 1);
        Card saved = Fx.await(CardStore.get()::loadAll).get(0);
        assertEquals("typed text", saved.text);
        assertEquals("Desk", saved.senderName);
    }

    @Test
    void editDialogIsPrefilledAndSavesTheText() throws Exception {
        insert("before");
        open();
        Node card = cell("before").getGraphic();
        Platform.runLater(() -> Fx.button(card, "Edit").fire());
        var dialog = Fx.dialog();
        TextArea area = (TextArea) dialog.lookup(".text-area");
        assertEquals("before", Fx.call(area::getText));
        Fx.run(() -> {
            area.setText("after");
            Fx.button(dialog, "Save").fire();
        });
        Fx.waitUntil("the edited card", () -> "after".equals(list.getItems().get(0).text));
    }

    @Test
    void copyPutsTheTextOnTheClipboard() throws Exception {
        insert("copy me");
        open();
        Node card = cell("copy me").getGraphic();
        Fx.run(() -> Fx.button(card, "Copy").fire());
        assertEquals("copy me", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        assertEquals("Text Copied", toast());
    }

    @Test
    void deleteOneThenDeleteAllAfterConfirming() throws Exception {
        insert("keep");
        insert("drop");
        open();
        Node card = cell("drop").getGraphic();
        Fx.run(() -> Fx.button(card, "Delete").fire());
        Fx.waitUntil("one card left", () -> list.getItems().size() == 1);
        assertEquals(List.of("keep"), shownTexts());

        Platform.runLater(() -> Fx.button(scene.getRoot(), "Delete All").fire());
        var alert = Fx.dialog();
        Fx.run(() -> Fx.button(alert, "Delete All").fire());
        Fx.waitUntil("an empty list", () -> list.getItems().isEmpty());
        assertEquals(List.of(), Fx.await(CardStore.get()::loadAll));
    }

    @Test
    void droppedImageAndFileBecomeCardsAndLargeFilesAreRefused(@TempDir Path dir) throws Exception {
        open();
        File big = dir.resolve("big.iso").toFile();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(8_000_001);
        }
        drop(big);
        assertEquals("File too large (max 8 MB)", toast());

        drop(image(dir, "shot.png"), Files.writeString(dir.resolve("notes.txt"), "hello").toFile());
        Fx.waitUntil("two cards", () -> list.getItems().size() == 2);
        List<Card> cards = Fx.await(CardStore.get()::loadAll);
        assertEquals(List.of("FILE", "IMAGE"), cards.stream().map(c -> c.type).toList());
        assertEquals("hello", Files.readString(Path.of(cards.get(0).mediaPath)));
        assertEquals(40, ImageIO.read(new File(cards.get(1).mediaPath)).getWidth(), "cached as a readable JPEG");
    }

    void drop(File... files) throws Exception {
        Fx.run(() -> {
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            board.setContent(Map.of(DataFormat.FILES, List.of(files)));
            scene.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, board, 10, 10, 10, 10,
                    TransferMode.COPY, null, null, null));
        });
    }

    @Test
    void doubleClickOnAnImageCardOpensTheViewer(@TempDir Path dir) throws Exception {
        byte[] jpeg = ImageUtils.compressFromFile(image(dir, "p.png"));
        Fx.done(done -> CardStore.get().insertLocalImage(jpeg, "view.png", "Desk", done));
        open();
        CardCell cell = cell("view.png");
        Platform.runLater(() -> cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null)));
        var viewer = Fx.dialog();
        ImageView view = (ImageView) viewer.lookup(".image-view");
        assertEquals(40, Fx.call(() -> view.getImage().getWidth()));
        Fx.button(viewer, "Save locally");
    }
}
