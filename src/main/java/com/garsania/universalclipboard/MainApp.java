/*
 * A JavaFX window that lists clipboard cards and lets the user create, edit, delete, send and save
 * them, and add images or files by dropping them onto the window. Cards live in CardStore, and
 * each change goes through a CardStore call whose callback reloads every card and replaces the
 * observable list behind the ListView. ConnectionService listeners show or hide the peer indicator
 * and store incoming messages as new cards. The device name is kept in user Preferences and is
 * read again each time it is used. The fields are set in start, so the handlers depend on start
 * having run first.
 */
package com.garsania.universalclipboard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class MainApp extends Application {

    /**
     * The ListView is built directly over cards.list, so each replaceAll call updates the rows it
     * shows.
     */
    private final ObservableCardList cards = new ObservableCardList();
    private ListView<Card> listView;

    private TextField deviceNameField;
    private HBox connectionGroup;
    private Label connectionPeerLabel;
    private Label toastLabel;
    private Stage primaryStage;

    /**
     * Preferences node tied to this package; here it holds only the device name, under
     * PREF_DEVICE_NAME.
     */
    private static final Preferences PREFS =
            Preferences.userNodeForPackage(MainApp.class);
    private static final String PREF_DEVICE_NAME = "device_name";

    @Override
    public void start(Stage stage) {

        // Stored first because dialogs, file choosers, QrWindow and the layout nudge all use this
        // stage as their owner or target.
        primaryStage = stage;
        stage.setTitle("Universal Clipboard");
        loadAppIcons(stage);

        // ---------- Device name ----------
        deviceNameField = new TextField(getSavedDeviceName());
        deviceNameField.setPromptText("Device name");
        deviceNameField.setStyle(fieldStyle());
        HBox.setHgrow(deviceNameField, Priority.ALWAYS);

        // Saves only when the field loses focus, not on each keystroke. saveDeviceName ignores
        // blank text, so clearing the field leaves the earlier saved name in use for sending and
        // inserts.
        deviceNameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                saveDeviceName(deviceNameField.getText());
            }
        });

        // ---------- Connection indicator (initially hidden) ----------
        connectionPeerLabel = new Label();
        connectionPeerLabel.setStyle("-fx-text-fill: #EEEEEE; -fx-font-size: 13px;");

        Node connectedIcon = Icons.connectedDot(Icons.ACCENT_FILL);
        connectionGroup = new HBox(6, connectedIcon, connectionPeerLabel);
        connectionGroup.setAlignment(Pos.CENTER_LEFT);
        // Hidden and unmanaged together, so the name field takes the whole row until a peer
        // connects.
        connectionGroup.setVisible(false);
        connectionGroup.setManaged(false);

        HBox topRow = new HBox(10, deviceNameField, connectionGroup);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(12, 12, 20, 12));

        // ---------- Card list ----------
        listView = new ListView<>(cards.list);
        listView.setStyle("-fx-background-color: #121212;");

        // Each cell gets the action callbacks, a supplier that asks whether a peer is paired, and
        // the live text of the name field. listView.refresh in the connection listeners makes
        // cells query the pairing state again.
        listView.setCellFactory(lv -> new CardCell(
                new CardCell.Actions() {
                    @Override public void onCopy(Card card) { showToast("Text Copied"); }
                    @Override public void onEdit(Card card) { showCardDialog(card); }
                    @Override public void onDelete(Card card) {
                        // Deletes, then reloads the whole list without scrolling.
                        CardStore.get().delete(card.id,
                                () -> CardStore.get().loadAll(cards::replaceAll));
                    }
                    // Uses the saved device name, not any unsaved text still in the field.
                    @Override public void onSend(Card card) {
                        String payload;
                        try {
                            // forCard reads the media file for IMAGE and FILE cards and can throw.
                            // A read failure shows a toast and returns before any network call.
                            payload = MessageEnvelope
                                    .forCard(card).toJson();
                        } catch (Exception ex) {
                            showToast("Send failed");
                            return;
                        }
                        ConnectionService.get().send(getSavedDeviceName(), payload,
                                () -> showToast("Sent"),
                                () -> showToast("Send failed"));
                    }
                    // FILE opens a save dialog and IMAGE opens the viewer. TEXT and CONTACT cards
                    // do nothing on double-click.
                    @Override public void onCardDoubleClick(Card card) {
                        MessageType t = MessageType.fromString(card.type);
                        if (t == MessageType.FILE) {
                            saveFileWithChooser(card);
                        } else if (t == MessageType.IMAGE) {
                            showImageViewerDialog(card);
                        }
                    }

                    @Override
                    public void onOpenImage(Card card) {
                        // Unlike a double-click, any type other than FILE goes to the image
                        // viewer.
                        if (MessageType.fromString(card.type) == MessageType.FILE) {
                            saveFileWithChooser(card);
                        } else {
                            showImageViewerDialog(card);
                        }
                    }
                },
                () -> ConnectionService.get().isPaired(),
                deviceNameField.textProperty()
        ));

        // ---------- Toast ----------
        toastLabel = new Label();
        toastLabel.setStyle("-fx-background-color: #2A2A2A; -fx-text-fill: #EEEEEE; -fx-padding: 8 16 8 16; -fx-background-radius: 16;");
        // Stays hidden until showToast makes it visible.
        toastLabel.setVisible(false);
        StackPane.setAlignment(toastLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(toastLabel, new Insets(0, 0, 16, 0));

        // The StackPane lays the toast over the list, pinned to the bottom centre by the alignment
        // and margin above.
        StackPane centerStack = new StackPane(listView, toastLabel);

        // ---------- Bottom bar ----------
        Button qrGenerateBtn = iconButton(Icons.qrCode(Icons.DEFAULT_FILL), "Generate QR code");
        qrGenerateBtn.setOnAction(e -> new QrWindow(primaryStage, getSavedDeviceName(), null));
        Button createTextBtn = iconButton(Icons.createText(Icons.ACCENT_FILL), "New text");
        createTextBtn.setOnAction(e -> showCardDialog(null));
        Button deleteAllBtn = iconButton(Icons.delete(Icons.ERROR_FILL), "Delete All");
        deleteAllBtn.setOnAction(e -> showDeleteAllConfirmation());
        HBox bottomBar = new HBox(qrGenerateBtn, deleteAllBtn, createTextBtn);
        bottomBar.setStyle("-fx-background-color: #1E1E1E;");

        // Grow priority plus an unbounded max width let the three buttons share the bar's width
        // evenly.
        HBox.setHgrow(qrGenerateBtn, Priority.ALWAYS);
        HBox.setHgrow(deleteAllBtn, Priority.ALWAYS);
        HBox.setHgrow(createTextBtn, Priority.ALWAYS);
        qrGenerateBtn.setMaxWidth(Double.MAX_VALUE);
        deleteAllBtn.setMaxWidth(Double.MAX_VALUE);
        createTextBtn.setMaxWidth(Double.MAX_VALUE);

        // ---------- Root ----------
        BorderPane root = new BorderPane();
        root.setTop(topRow);
        root.setCenter(centerStack);
        root.setBottom(bottomBar);
        root.setStyle("-fx-background-color: #121212;");

        // ---------- Scene ----------
        Scene scene = new Scene(root, 480, 720);
        // The stylesheet must be on the classpath. getResource returns null otherwise, and
        // toExternalForm would then throw.
        scene.getStylesheets().add(
                getClass().getResource("/dark-theme.css").toExternalForm()
        );
        // Handlers sit on the scene, so a drop anywhere in the window is handled.
        setupImageDragAndDrop(scene);

        stage.setScene(scene);
        stage.show();

        // ---------- Connection wiring ----------
        ConnectionService.get().setListeners(
                peerName -> {
                    // On connect, shows the peer's name, lets the indicator take layout space, and
                    // refreshes cells so they see the paired state.
                    connectionPeerLabel.setText(peerName);
                    connectionGroup.setVisible(true);
                    connectionGroup.setManaged(true);
                    listView.refresh();
                },
                (senderName, plaintext) -> {
                    // A received message is stored, then the list reloads and scrolls to index 0.
                    CardStore.get().insertReceived(senderName, plaintext,
                            () -> CardStore.get().loadAll(this::replaceAndScrollToTop));
                },
                () -> {
                    // On disconnect, hides the indicator, removes it from layout, and refreshes
                    // cells.
                    connectionGroup.setVisible(false);
                    connectionGroup.setManaged(false);
                    listView.refresh();
                }
        );

        // On close, ConnectionService gets closeForExit and then shutdown, in that order.
        stage.setOnCloseRequest(e -> {
            ConnectionService.get().closeForExit();
            ConnectionService.get().shutdown();
        });

        // ---------- Initial load ----------
        CardStore.get().loadAll(list -> {
            // Initial load. The layout nudge runs after the first fill.
            cards.replaceAll(list);
            nudgeLayoutToFixScrollbar();
        });
    }

    /**
     * Forces a layout pass to fix the ListView scrollbar rendering.
     */
    private void nudgeLayoutToFixScrollbar() {
        // Forces two layout passes: the height grows by one pixel, and a later runLater restores
        // it. For example, 720 becomes 721, then 720 again. h is captured before the change, so
        // the restore returns to the exact original.
        Platform.runLater(() -> {
            double h = primaryStage.getHeight();
            primaryStage.setHeight(h + 1);
            Platform.runLater(() -> primaryStage.setHeight(h));
        });
    }

    private void loadAppIcons(Stage stage) {
        // Each size is loaded only if its resource exists. A missing icon gives a null stream and
        // is skipped, and close errors are ignored.
        int[] sizes = {16, 32, 48, 64, 128, 256, 512};
        for (int s : sizes) {
            try (InputStream is = getClass().getResourceAsStream("/icons/app-icon-" + s + ".png")) {
                if (is != null) {
                    stage.getIcons().add(new Image(is));
                }
            } catch (IOException ignored) {}
        }
    }

    private Button iconButton(Node icon, String tooltip) {
        Button b = new Button();
        b.setGraphic(icon);
        b.getStyleClass().add("toolbar-icon-button");
        b.setTooltip(new Tooltip(tooltip));
        return b;
    }

    // ---------------- Dialogs ----------------

    private void showCardDialog(Card existing) {
        // A null existing means a new card. Otherwise the dialog edits that card's text.
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        dialog.setResizable(true);
        dialog.setTitle("");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setHeader(null);

        TextArea textArea = new TextArea(existing != null ? existing.text : "");
        textArea.setPromptText("Type or paste text…");
        textArea.setWrapText(true);
        textArea.setPrefRowCount(8);
        textArea.setPrefSize(440, 320);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        textArea.textProperty().addListener((obs, o, n) -> {
            // Caps the text at 500000 characters. The setText call fires this listener again with
            // exactly 500000, which passes. A 600000-character paste keeps its first 500000.
            if (n.length() > 500000) textArea.setText(n.substring(0, 500000));
        });

        dialog.getDialogPane().setContent(textArea);

        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType);

        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveButtonType);
        saveButton.getStyleClass().add("dialog-save-button");

        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(cancelButtonType);
        cancelButton.getStyleClass().add("dialog-cancel-button");

        // Only Save yields text. Cancel or closing the window yields null, so showAndWait returns
        // an empty Optional and ifPresent does nothing.
        dialog.setResultConverter(bt -> bt == saveButtonType ? textArea.getText() : null);

        dialog.showAndWait().ifPresent(text -> {
            // Blank or whitespace-only text is dropped. For an edit, the card is left unchanged
            // rather than cleared or deleted.
            if (text == null || text.trim().isEmpty()) return;
            if (existing == null) {
                // A new card reloads and scrolls to the top. An edit reloads in place without
                // scrolling.
                CardStore.get().insert(text, getSavedDeviceName(),
                        () -> CardStore.get().loadAll(this::replaceAndScrollToTop));
            } else {
                CardStore.get().updateText(existing.id, text,
                        () -> CardStore.get().loadAll(cards::replaceAll));
            }
        });
    }

    /**
     * Reload callback used after inserts: replace the contents, jump to index 0, then nudge the
     * layout so the scrollbar redraws.
     */
    private void replaceAndScrollToTop(List<Card> newCards) {
        cards.replaceAll(newCards);
        listView.scrollTo(0);
        nudgeLayoutToFixScrollbar();
    }

    // ---------------- Multimedia ----------------

    private static final Set<String> IMAGE_EXTENSIONS = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    /**
     * Decimal limit used by handleDroppedFile. An 8000001-byte file is refused with the "File too
     * large" toast.
     */
    private static final long MAX_FILE_BYTES = 8_000_000L;

    private void setupImageDragAndDrop(Scene scene) {
        // Accepts the drag only when at least one file can be pulled from the dragboard. Logging
        // is off here because drag-over fires repeatedly.
        scene.setOnDragOver(event -> {
            if (!extractDroppedFiles(event.getDragboard(), false).isEmpty()) {
                event.acceptTransferModes(TransferMode.ANY);
            }
            event.consume();
        });

        // Each file is tried in turn. Image files are marked handled once passed to
        // handleDroppedImage, and other files count only if handleDroppedFile returns true.
        scene.setOnDragDropped(event -> {
            Dragboard dragboard = event.getDragboard();
            boolean handledAny = false;
            List<File> files = extractDroppedFiles(dragboard, true);

            for (File file : files) {
                if (isImageFile(file)) {
                    handleDroppedImage(file);
                    handledAny = true;
                } else if (handleDroppedFile(file)) {
                    handledAny = true;
                }
            }

            // When nothing was accepted, the dragboard types are logged and a generic toast
            // appears, unless a toast is already visible.
            if (!handledAny) {
                System.err.println("Drop ignored. Content types: " + dragboard.getContentTypes()
                        + " files=" + files);
                // A file that was refused has shown its own reason, such as "File too large".
                if (!toastLabel.isVisible()) showToast("Could not add dropped file");
            }

            // Tells the drag source whether any file was taken.
            event.setDropCompleted(handledAny);
            event.consume();
        });
    }

    /**
     * Takes a real file list if one is present. Otherwise it parses the URL, the plain string and
     * any uri-list format line by line, keeping only existing regular files with no duplicates.
     */
    private List<File> extractDroppedFiles(Dragboard db, boolean log) {
        List<File> result = new ArrayList<>();
        // Returns early with the files as given; they are not checked with isFile here, but
        // handleDroppedFile checks them.
        if (db.hasFiles()) {
            result.addAll(db.getFiles());
            return result;
        }

        List<String> candidates = new ArrayList<>();
        if (db.hasUrl()) candidates.add(db.getUrl());
        if (db.hasString()) candidates.add(db.getString());
        for (DataFormat entry : db.getContentTypes()) {
            if (entry.getIdentifiers().stream().anyMatch(i -> i.contains("uri-list"))) {
                Object o = db.getContent(entry);
                if (o != null) candidates.add(o.toString());
            }
        }

        for (String block : candidates) {
            for (String line : block.split("\\r?\\n")) {
                line = line.trim();
                // Blank lines are skipped, and so are lines starting with '#', which uri-list
                // treats as comments.
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    File f = null;
                    if (line.startsWith("file:")) f = new File(new URI(line.replace(" ", "%20")));
                    else if (line.startsWith("/")) f = new File(line);
                    if (f != null && f.isFile() && !result.contains(f)) result.add(f);
                } catch (Exception ignored) {}
            }
        }

        // Logs only on the drop pass, and only when no file was found.
        if (log && result.isEmpty()) System.err.println("Dragboard types: " + db.getContentTypes());
        return result;
    }

    /**
     * Matches the text after the last dot, ignoring case. "Photo.JPG" gives "jpg" and matches.
     * "a.tar.gz" gives "gz" and does not. "README" has no dot and does not match.
     */
    private boolean isImageFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot >= 0 && IMAGE_EXTENSIONS.contains(name.substring(dot + 1));
    }

    /**
     * Compresses the image and stores it as an image card. If compression or insert throws, it
     * falls back to storing the raw bytes as a file card.
     */
    private void handleDroppedImage(File file) {
        try {
            byte[] compressed = ImageUtils.compressFromFile(file);
            CardStore.get().insertLocalImage(compressed, file.getName(), getSavedDeviceName(),
                    () -> CardStore.get().loadAll(this::replaceAndScrollToTop));
        } catch (Exception e) {
            handleDroppedFile(file);
        }
    }

    /**
     * Returns true only once the bytes are read and an insert is requested. A path that is not a
     * regular file returns false without a toast.
     */
    private boolean handleDroppedFile(File file) {
        if (!file.isFile()) return false;
        if (file.length() > MAX_FILE_BYTES) {
            showToast("File too large (max 8 MB)");
            return false;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            CardStore.get().insertLocalFile(bytes, file.getName(), getSavedDeviceName(),
                    () -> CardStore.get().loadAll(this::replaceAndScrollToTop));
            return true;
        } catch (Exception e) {
            showToast("Could not add file");
            return false;
        }
    }

    /**
     * Does nothing for a card with no media path or when the chooser is cancelled. The suggested
     * name falls back to "file".
     */
    private void saveFileWithChooser(Card card) {
        if (card.mediaPath == null) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save file");
        chooser.setInitialFileName(card.filename != null ? card.filename : "file");
        File destination = chooser.showSaveDialog(primaryStage);
        if (destination == null) return;
        try {
            ImageUtils.copyTo(card.mediaPath, destination.toPath());
            showToast("Saved");
        } catch (Exception ex) {
            showToast("Save failed");
        }
    }

    /**
     * Any exception from building the Image is ignored, so the viewer opens empty rather than
     * failing.
     */
    private void showImageViewerDialog(Card card) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        dialog.setResizable(true);
        dialog.setTitle("");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setHeader(null);

        ImageView imageView = new ImageView();
        if (card.mediaPath != null) {
            try {
                imageView.setImage(new Image(new File(card.mediaPath).toURI().toString()));
            } catch (Exception ignored) {}
        }
        imageView.setPreserveRatio(true);

        VBox content = new VBox(imageView);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(16));
        content.setStyle("-fx-background-color: #1E1E1E;");

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setStyle("-fx-background-color: #1E1E1E;");
        dialog.getDialogPane().setPrefSize(640, 640);

        // The image is fitted to the pane minus room for padding and the button bar, keeping its
        // aspect ratio. At the preferred 640 by 640 the fit box is 600 by 520.
        imageView.fitWidthProperty().bind(dialog.getDialogPane().widthProperty().subtract(40));
        imageView.fitHeightProperty().bind(dialog.getDialogPane().heightProperty().subtract(120));

        ButtonType closeType = new ButtonType("Close", ButtonBar.ButtonData.LEFT);
        ButtonType saveType = new ButtonType("Save locally", ButtonBar.ButtonData.RIGHT);
        dialog.getDialogPane().getButtonTypes().addAll(closeType, saveType);

        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveType);
        saveButton.getStyleClass().add("dialog-save-button");
        // Consuming the action in a filter stops Save from closing the dialog, so only Close
        // dismisses it.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Save image");
            chooser.setInitialFileName(card.filename != null ? card.filename : "image.jpg");
            // The filter only shapes the chooser. The stored bytes are copied unchanged whatever
            // extension is chosen.
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png"));
            File destination = chooser.showSaveDialog(primaryStage);
            if (destination != null && card.mediaPath != null) {
                try {
                    ImageUtils.copyTo(card.mediaPath, destination.toPath());
                    showToast("Saved");
                } catch (Exception ex) {
                    showToast("Save failed");
                }
            }
            event.consume();
        });

        Button closeButton = (Button) dialog.getDialogPane().lookupButton(closeType);
        closeButton.getStyleClass().add("dialog-cancel-button");

        dialog.showAndWait();
    }

    // ---------------- Misc ----------------

    private void showDeleteAllConfirmation() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(primaryStage);
        alert.setTitle("");
        alert.setHeaderText(null);
        alert.setGraphic(null);
        alert.setContentText("Delete all cards? This cannot be undone.");
        // The alert has its own scene, so the dark stylesheet must be added to its pane directly.
        alert.getDialogPane().getStylesheets().add(getClass().getResource("/dark-theme.css").toExternalForm());
        alert.getDialogPane().setStyle("-fx-background-color: #1E1E1E;");

        ButtonType deleteAllType = new ButtonType("Delete All", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        // setAll replaces the alert's default buttons with these two.
        alert.getButtonTypes().setAll(deleteAllType, cancelType);

        Button deleteAllButton = (Button) alert.getDialogPane().lookupButton(deleteAllType);
        deleteAllButton.getStyleClass().add("dialog-delete-button");

        Button cancelButton = (Button) alert.getDialogPane().lookupButton(cancelType);
        cancelButton.getStyleClass().add("dialog-cancel-button");

        alert.showAndWait().ifPresent(bt -> {
            if (bt == deleteAllType) {
                // Clears every card only when Delete All was pressed, then reloads the empty list.
                CardStore.get().deleteAll(() -> CardStore.get().loadAll(cards::replaceAll));
            }
        });
    }

    /**
     * Must be called on the FX thread, since it sets the label directly. Each call starts a thread
     * that sleeps 1.5 s and then hides the label through runLater.
     */
    private void showToast(String message) {
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            Platform.runLater(() -> toastLabel.setVisible(false));
        }).start();
    }

    private String getSavedDeviceName() {
        // A saved name wins. If none is saved, the OS user name is used, or "Desktop" when that
        // property is absent.
        return PREFS.get(PREF_DEVICE_NAME, System.getProperty("user.name", "Desktop"));
    }

    private void saveDeviceName(String name) {
        // Blank input is ignored, and other input is stored trimmed, so "  Laptop  " is saved as
        // "Laptop".
        if (name == null || name.trim().isEmpty()) return;
        PREFS.put(PREF_DEVICE_NAME, name.trim());
    }

    private String fieldStyle() {
        return "-fx-background-color: #1E1E1E; "
                + "-fx-text-fill: #EEEEEE; "
                + "-fx-prompt-text-fill: #B0B0B0; "
                + "-fx-padding: 10; "
                + "-fx-background-radius: 6;";
    }

    /**
     * setAll swaps the whole contents in one change, so the ListView redraws once per reload.
     */
    private static class ObservableCardList {
        final ObservableList<Card> list = FXCollections.observableArrayList();
        void replaceAll(List<Card> newCards) { list.setAll(newCards); }
    }

    /**
     * launch creates the application instance and calls start on the FX thread.
     */
    public static void main(String[] args) { launch(args); }
}
