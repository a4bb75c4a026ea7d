package com.garsania.universalclipboard;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

/* Test support: the FX toolkit (under Xvfb where there is no display) and waiting on it. */
final class Fx {

    private static boolean started;

    static synchronized void start() {
        if (started) return;
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
        started = true;
    }

    /* Runs on the FX thread and waits for the result. */
    static <T> T call(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(15, TimeUnit.SECONDS);
    }

    static void run(Runnable work) throws Exception {
        call(() -> { work.run(); return null; });
    }

    /* Waits for a CardStore-style callback. */
    static <T> T await(Consumer<Consumer<T>> operation) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        operation.accept(result::complete);
        return result.get(15, TimeUnit.SECONDS);
    }

    static void done(Consumer<Runnable> operation) throws Exception {
        await(done -> operation.accept(() -> done.accept(null)));
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /* Starts the app on a new Stage, as the launcher does, and returns its scene. */
    static Scene openMainApp() throws Exception {
        return call(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage.getScene();
        });
    }

    static void closeWindows() throws Exception {
        run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    /* The dialog that is showing now, once one is. */
    static DialogPane dialog() throws Exception {
        waitUntil("a dialog", () -> openDialog() != null);
        return call(Fx::openDialog);
    }

    private static DialogPane openDialog() {
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                .map(r -> (DialogPane) r).findFirst().orElse(null);
    }

    static Button button(Node root, String tooltipOrText) {
        return root.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> tooltipOrText.equals(b.getText())
                        || b.getTooltip() != null && tooltipOrText.equals(b.getTooltip().getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + tooltipOrText));
    }

    /* The text of every label under root, in scene order. */
    static List<String> texts(Node root) {
        return root.lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
    }
}
