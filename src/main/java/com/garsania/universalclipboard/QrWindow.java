/*
 * Shows a modal window that asks the server for a connection token, draws it as a 320-pixel QR
 * image, and then asks the server every two seconds whether a peer has paired. Once a peer has
 * paired, the token is handed to ConnectionService as host and the window closes. The closed flag,
 * set when the window hides, is checked by every callback and by the wait thread so that no new
 * poll starts afterward. If the window hides before pairing, the server connection is released,
 * either in the hidden handler or when a late token arrives.
 */
package com.garsania.universalclipboard;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal dialog that creates a server-side connection and renders the
 * returned token as a QR code. It polls the server until a peer has joined,
 * then hands the token off to {@link ConnectionService} as the host.
 */
public class QrWindow {

    private final Stage stage = new Stage();
    private final Label statusLabel = new Label("Creating connection…");
    /**
     * Stays null until createConnection succeeds, so the hidden handler closes nothing if no token
     * exists yet.
     */
    private String token;
    private boolean closed = false;

    public QrWindow(Stage owner, String deviceName, Runnable onDialogClosed) {
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Universal Clipboard - QR Code");

        ImageView imageView = new ImageView();
        imageView.setFitWidth(320);
        imageView.setFitHeight(320);

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(28, 28);

        VBox root = new VBox(16, imageView, statusLabel, spinner);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(24));
        root.setStyle("-fx-background-color: #121212;");
        statusLabel.setStyle("-fx-text-fill: #B0B0B0; -fx-font-size: 14px;");

        Scene scene = new Scene(root, 400, 460);
        stage.setScene(scene);

        // Runs both when the user dismisses the window and after stage.close() following pairing;
        // the isPaired check tells these two cases apart.
        stage.setOnHidden(e -> {
            closed = true;
            if (token != null && !ConnectionService.get().isPaired()) {
                // Dialog closed before a peer joined; close the
                // server-side connection.
                ApiClient.closeConnection(token);
            }
            if (onDialogClosed != null) onDialogClosed.run();
        });

        stage.show();

        // Both callbacks are moved onto the FX thread because they touch nodes and the token
        // field.
        ApiClient.createConnection(deviceName, receivedToken -> Platform.runLater(() -> {
            if (closed) {
                // The dialog was hidden before the token came, so the hidden handler could not
                // close it.
                ApiClient.closeConnection(receivedToken);
                return;
            }
            this.token = receivedToken;
            try {
                imageView.setImage(renderQr(receivedToken));
                statusLabel.setText("Waiting for peer…");
                // Polling starts only after the QR image renders, so a render failure leaves the
                // window idle with its message.
                pollForPeer();
            } catch (Exception e) {
                statusLabel.setText("Failed to render QR code");
            }
        }), error -> Platform.runLater(() ->
                statusLabel.setText("Could not start connection: " + error)));
    }

    /**
     * Each status reply either hands off or schedules another check, and errors also reschedule,
     * so polling continues until pairing or close.
     */
    private void pollForPeer() {
        if (closed || token == null) return;
        ApiClient.status(token, result -> Platform.runLater(() -> {
            if (closed) return;
            if (result.paired) {
                // This is called before stage.close(), whose hidden handler then checks isPaired.
                ConnectionService.get().attachAsHost(token, result.joinerName);
                stage.close();
            } else {
                schedulePoll();
            }
        }), error -> Platform.runLater(this::schedulePoll));
    }

    private void schedulePoll() {
        if (closed) return;
        // The two-second wait runs on its own thread so the FX thread stays responsive; an
        // interrupt only shortens the wait.
        new Thread(() -> {
            try { Thread.sleep(2_000); } catch (InterruptedException ignored) {}
            if (!closed) Platform.runLater(this::pollForPeer);
        }, "qr-poll-wait").start();
    }

    private Image renderQr(String content) throws Exception {
        QRCodeWriter writer = new QRCodeWriter();
        // The matrix is requested at the image's exact 320 by 320 size, so the loop below can read
        // every pixel directly.
        BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 320, 320);
        WritableImage image = new WritableImage(320, 320);
        PixelWriter pw = image.getPixelWriter();
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 320; y++) {
                pw.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }
}
