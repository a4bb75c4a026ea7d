package com.garsania.universalclipboard;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.function.BooleanSupplier;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/* One row of the card list: sender and time, the card's body by its type, and its actions. */
public class CardCell extends ListCell<Card> {

    public interface Actions {
        void onCopy(Card card);
        void onEdit(Card card);
        void onDelete(Card card);
        void onSend(Card card);
        void onCardDoubleClick(Card card);
        void onOpenImage(Card card);
    }

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault());

    private final Actions actions;
    private final BooleanSupplier isPaired;
    private final ObservableValue<String> deviceName;

    public CardCell(Actions actions, BooleanSupplier isPaired, ObservableValue<String> deviceName) {
        this.actions = actions;
        this.isPaired = isPaired;
        this.deviceName = deviceName;
        getStyleClass().add("card-cell");
        // A zero preferred width lets the row follow the list's width, so long text wraps.
        setPrefWidth(0);
        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && getItem() != null) {
                actions.onCardDoubleClick(getItem());
            }
        });
    }

    @Override
    protected void updateItem(Card card, boolean empty) {
        super.updateItem(card, empty);
        setText(null);
        if (empty || card == null) {
            setGraphic(null);
            return;
        }

        Label sender = new Label(card.senderName != null && card.senderName.equals(deviceName.getValue())
                ? "You" : card.senderName);
        sender.getStyleClass().add("card-sender");
        Label time = new Label(TIME_FORMAT.format(Instant.ofEpochMilli(card.timestamp)));
        time.getStyleClass().add("card-time");
        Region headerGap = new Region();
        HBox.setHgrow(headerGap, Priority.ALWAYS);
        HBox header = new HBox(8, sender, headerGap, time);

        MessageType type = MessageType.fromString(card.type);
        Node body = switch (type) {
            case IMAGE -> imageBody(card);
            case FILE -> fileBody(card);
            case CONTACT -> textBody(VCardUtils.toDisplayText(card.text));
            default -> textBody(card.text);
        };

        HBox buttons = new HBox(4);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        if (type == MessageType.TEXT || type == MessageType.CONTACT) {
            buttons.getChildren().add(button(Icons.copy(Icons.DEFAULT_FILL), "Copy", () -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(card.text);
                Clipboard.getSystemClipboard().setContent(content);
                actions.onCopy(card);
            }));
        }
        Button send = button(Icons.send(Icons.ACCENT_FILL), "Send to paired device", () -> actions.onSend(card));
        send.setDisable(!isPaired.getAsBoolean());
        buttons.getChildren().addAll(
                button(Icons.edit(Icons.DEFAULT_FILL), "Edit", () -> actions.onEdit(card)),
                send,
                button(Icons.delete(Icons.ERROR_FILL), "Delete", () -> actions.onDelete(card)));

        VBox box = new VBox(8, header, body, buttons);
        box.getStyleClass().add("card");
        setGraphic(box);
    }

    private Label textBody(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("card-text");
        return label;
    }

    /* The thumbnail loads in the background; the photo glyph stands in when there is no readable media. */
    private Node imageBody(Card card) {
        StackPane thumb = new StackPane(Icons.photo(Icons.DEFAULT_FILL));
        thumb.setAlignment(Pos.CENTER_LEFT);
        if (card.mediaPath != null) {
            Image image = new Image(new File(card.mediaPath).toURI().toString(), 240, 160, true, true, true);
            image.errorProperty().addListener((obs, was, failed) -> {
                if (failed) thumb.getChildren().setAll(Icons.photo(Icons.DEFAULT_FILL));
            });
            thumb.getChildren().setAll(new ImageView(image));
        }
        thumb.getStyleClass().add("card-thumbnail");
        thumb.setOnMouseClicked(e -> {
            actions.onOpenImage(card);
            e.consume();
        });
        return new VBox(6, thumb, textBody(card.text));
    }

    private Node fileBody(Card card) {
        Label name = textBody(card.text);
        HBox.setHgrow(name, Priority.ALWAYS);
        name.setMaxWidth(Double.MAX_VALUE);
        HBox row = new HBox(8, Icons.file(Icons.DEFAULT_FILL, 1.2), name,
                button(Icons.download(Icons.ACCENT_FILL), "Save file", () -> actions.onOpenImage(card)));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Button button(Node icon, String tooltip, Runnable onAction) {
        Button b = new Button();
        b.setGraphic(icon);
        b.getStyleClass().add("card-button");
        b.setTooltip(new Tooltip(tooltip));
        b.setOnAction(e -> onAction.run());
        return b;
    }
}
