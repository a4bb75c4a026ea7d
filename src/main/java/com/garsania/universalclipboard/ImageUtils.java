package com.garsania.universalclipboard;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/* Image helpers: downscale + JPEG-compress picked/dropped images, cache received media locally,
   and copy cached media to a chosen destination. */

final class ImageUtils {

    /* Max width/height before scaling down. */
    private static final int MAX_DIMENSION = 1600;
    /* JPEG compression quality. */
    private static final float JPEG_QUALITY = 0.80f;

    private ImageUtils() {}

    private static Path cacheDir() {
        Path dir = Paths.get(System.getProperty("user.home"), ".universal-clipboard", "received_images");
        // A failure here is not reported; Files.write will throw instead.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir;
    }

    /* Writes the bytes into the cache folder under a timestamped, sanitized name. Returns the absolute path. */
    static String cacheReceivedImage(byte[] bytes, String filename) throws IOException {
        // Example: "my photo.png" becomes "<millis>_my_photo.png". The prefix keeps repeated names
        // from overwriting earlier files.
        String safeName = System.currentTimeMillis() + "_" + sanitize(filename);
        Path out = cacheDir().resolve(safeName);
        Files.write(out, bytes);
        return out.toAbsolutePath().toString();
    }

    private static String sanitize(String name) {
        // Null names, including those of FILE cards, fall back to "image.jpg".
        if (name == null) return "image.jpg";
        // Every character outside the set, including / and \, becomes "_", so with the prefix the
        // result is one plain file name inside the cache folder.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /* Copies a cached file to a caller-chosen destination, replacing any existing file. */
    static void copyTo(String cachedPath, Path destination) throws IOException {
        Files.copy(Paths.get(cachedPath), destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /* Downscales to MAX_DIMENSION then re-encodes as JPEG at JPEG_QUALITY. Returns the compressed bytes. */
    static byte[] compressFromFile(File file) throws IOException {
        BufferedImage original = ImageIO.read(file);
        if (original == null) {
            throw new IOException("Could not decode image: " + file);
        }

        BufferedImage toEncode = original;
        int w = original.getWidth();
        int h = original.getHeight();
        if (w > MAX_DIMENSION || h > MAX_DIMENSION) {
            // Keeps the aspect ratio with the longer side at 1600: 3200x1200 gives scale 0.5, so
            // 1600x600.
            double scale = Math.min((double) MAX_DIMENSION / w, (double) MAX_DIMENSION / h);
            // Guards extreme ratios: 16000x4 scales by 0.1 to a 0.4 px height, which would
            // otherwise round to 0.
            int newW = Math.max(1, Math.round((float) (w * scale)));
            int newH = Math.max(1, Math.round((float) (h * scale)));
            toEncode = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
            /* Drawing into the TYPE_INT_RGB buffer drops the alpha channel, which JPEG can't store. */
            Graphics2D g = toEncode.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(original, 0, 0, newW, newH, null);
            g.dispose();
        } else if (original.getType() != BufferedImage.TYPE_INT_RGB) {
            /* Convert to RGB so transparency (e.g. PNGs) doesn't break the JPEG encoder. */
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            // New TYPE_INT_RGB pixels start at zero, so transparent areas end up black.
            g.drawImage(original, 0, 0, null);
            g.dispose();
            toEncode = rgb;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) throw new IOException("No JPEG writer available");
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality throws unless the mode is MODE_EXPLICIT.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(toEncode, null, null), param);
            }
        } finally {
            // In finally, so the writer is released even when encoding throws.
            writer.dispose();
        }
        return out.toByteArray();
    }
}
