/*
 * Turns an AnnotatedImage into pixels and checks the memory that editing needs. A caller reads an
 * image's size and colour depth from its file header with readHeader on a worker thread, then
 * planEditMemory turns that header and a crop into an EditMemoryPlan or rejects the edit.
 * renderCropped runs only with a plan whose image and crop sizes match the annotations. It draws
 * the original shifted by the crop origin onto a new ARGB canvas, then each annotation in list
 * order through drawAnnotation, so later annotations paint over earlier ones. estimateMemory and
 * textBounds are standalone helpers for measuring existing buffers and text.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

public final class ImageEditor {
    private ImageEditor() {}

    /** Returns the selected original-image region with its shapes. */
    public static BufferedImage renderCropped(BufferedImage source, AnnotatedImage annotations,
                                              EditMemoryPlan memoryPlan) {
        // A plan is accepted when its recorded image width and height and crop width and height
        // equal those of the annotations.
        if (annotations == null || memoryPlan == null || !memoryPlan.matches(annotations)) {
            throw new IllegalArgumentException("Image editing memory was not checked");
        }
        // The pixels must match the original the annotations describe, judged by width and height.
        if (source == null || annotations == null || source.getWidth() != annotations.width ||
                source.getHeight() != annotations.height) throw new IllegalArgumentException("The original image has changed");
        Rectangle crop = annotations.getCrop();
        // The canvas is exactly the crop size; ARGB keeps transparency from the source and from
        // translucent annotation colours.
        BufferedImage output = new BufferedImage(crop.width, crop.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = output.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Shifting by the negative crop origin lets the source and the annotations be drawn in
            // original-image coordinates while only the crop area lands on the canvas; a crop at
            // (100, 50) puts source pixel (100, 50) at output (0, 0).
            g.translate(-crop.x, -crop.y);
            g.drawImage(source, 0, 0, null);
            for (AnnotatedImage.Annotation shape : annotations.annotations) drawAnnotation(g, shape);
        } finally {
            // Released in finally so the graphics context is freed even when an annotation throws.
            g.dispose();
        }
        return output;
    }

    /**
     * Result of planEditMemory: totalBytes is the session plus this edit and editBytes this edit
     * alone; the private sizes let renderCropped tie the plan to an image and crop.
     */
    public static final class EditMemoryPlan {
        public final long totalBytes;
        public final long editBytes;
        private final int imageWidth;
        private final int imageHeight;
        private final int cropWidth;
        private final int cropHeight;

        /**
         * Package-private, so code outside this package obtains plans only from planEditMemory.
         */
        EditMemoryPlan(long totalBytes, long editBytes, ImageHeader header, Rectangle crop) {
            this.totalBytes = totalBytes;
            this.editBytes = editBytes;
            imageWidth = header.width;
            imageHeight = header.height;
            cropWidth = crop.width;
            cropHeight = crop.height;
        }

        boolean matches(AnnotatedImage annotations) {
            Rectangle actualCrop = annotations.getCrop();
            return imageWidth == annotations.width && imageHeight == annotations.height
                    && cropWidth == actualCrop.width && cropHeight == actualCrop.height;
        }
    }

    /**
     * Size and bits per pixel taken from file metadata by readHeader.
     */
    public static final class ImageHeader {
        public final int width, height, bitDepth;
        ImageHeader(int width, int height, int bitDepth) {
            this.width = width; this.height = height; this.bitDepth = bitDepth;
        }
    }

    /** Worker-thread only: reads dimensions without decoding or allocating pixels. */
    public static ImageHeader readHeader(Path file) throws IOException {
        // Refuses to run on the Swing event thread, so file reading cannot block the UI.
        if (SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Image reads belong on the image worker");
        // Files over 32 MiB are refused before any reader is opened.
        if (Files.size(file) > 32L*1024L*1024L) throw new IOException("Image file is too large to edit");
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
            // createImageInputStream returns null when no stream provider handles the file.
            if (input == null) throw new IOException("Image could not be opened");
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Image format is not supported");
            // Uses the first reader ImageIO offers for the detected format.
            ImageReader reader = readers.next();
            try {
                // seekForwardOnly and ignoreMetadata are both true, so the reader skips metadata
                // and cannot seek back; only image 0's values are requested.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                // The raw type reflects the file's own encoding; when a reader cannot report it,
                // the first type it can decode to is used instead, which may have a different
                // pixel size.
                ImageTypeSpecifier specifier = reader.getRawImageType(0);
                if (specifier == null) {
                    Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
                    if (!types.hasNext()) throw new IOException("Image colors could not be checked");
                    specifier = types.next();
                }
                // getPixelSize is bits per pixel across all bands, e.g. 32 for 8-bit RGBA and 64
                // for 16-bit RGBA; planEditMemory converts it to bytes.
                int bitDepth = specifier.getColorModel().getPixelSize();
                // Same 40 million pixel cap as AnnotatedImage, multiplied as long to avoid int
                // overflow.
                if (width < 1 || height < 1 || (long) width * height > 40_000_000L
                        || bitDepth < 1 || bitDepth > 128) {
                    throw new IOException("Image is too large to edit");
                }
                return new ImageHeader(width, height, bitDepth);
            } finally {
                // Disposing in finally frees the reader even when a size query throws; the stream
                // then closes through try-with-resources.
                reader.dispose();
            }
        }
    }

    /**
     * Sums the bytes held by the given images' backing arrays as elements times banks times bytes
     * per element; a 100x100 TYPE_INT_ARGB image has 10,000 int elements in one bank, so 40,000
     * bytes. Null arrays and null entries add nothing.
     */
    public static long estimateMemory(BufferedImage... images) {
        long total = 0;
        // Identity set, so images that share one DataBuffer are counted once.
        Set<DataBuffer> buffers = Collections.newSetFromMap(new IdentityHashMap<>());
        if (images == null) return total;
        for (BufferedImage image : images) {
            if (image == null) continue;
            DataBuffer buffer = image.getRaster().getDataBuffer();
            if (buffers.add(buffer)) {
                // multiplyExact and addExact throw ArithmeticException rather than return a
                // wrapped total.
                total = Math.addExact(total, Math.multiplyExact(
                        Math.multiplyExact((long) buffer.getSize(), buffer.getNumBanks()),
                        DataBuffer.getDataTypeSize(buffer.getDataType()) / 8));
            }
        }
        return total;
    }

    /** Plans shared original/current/export/crop/history memory from image metadata only. */
    public static EditMemoryPlan planEditMemory(ImageHeader header, Rectangle crop, long sessionBytes, long historyBytes,
                                                long exportBytes, long maxMemory, long otherActiveBytes) {
        // Rejects negative byte counts, history above 4 MiB, export above 16 MiB, other usage
        // above the heap limit and crops outside the header size.
        if (header == null || crop == null || sessionBytes < 0 || historyBytes < 0 || historyBytes > 4L * 1024L * 1024L
                || exportBytes < 0 || exportBytes > 16L * 1024L * 1024L
                || maxMemory < 1 || otherActiveBytes < 0 || otherActiveBytes > maxMemory
                || crop.x < 0 || crop.y < 0 || crop.width < 1 || crop.height < 1
                || (long) crop.x + crop.width > header.width
                || (long) crop.y + crop.height > header.height) {
            throw new IllegalArgumentException("Image editing memory could not be checked");
        }
        // Exact long arithmetic throws on overflow instead of producing a small wrong estimate.
        long pixels = Math.multiplyExact((long) header.width, header.height);
        long cropPixels = Math.multiplyExact((long) crop.width, crop.height);
        // The preview shrinks the longer side to 1,600 pixels and never enlarges; 4000x3000 gives
        // scale 0.4 and a 1600x1200 preview.
        double scale = Math.min(1.0, 1_600.0 / Math.max(header.width, header.height));
        long previewPixels = Math.multiplyExact(Math.max(1L, (long) Math.ceil(header.width * scale)),
                Math.max(1L, (long) Math.ceil(header.height * scale)));
        // One 4-byte ARGB copy plus one copy at the file's depth, at least 4 bytes per pixel;
        // 16-bit RGBA counts 8 bytes, so 4000x3000 needs 48,000,000 plus 96,000,000 bytes.
        long imageBytes = Math.addExact(
                Math.multiplyExact(pixels, 4),
                Math.multiplyExact(pixels, Math.max(4, (header.bitDepth + 7) / 8)));
        // Crop and preview are each counted at 8 bytes per pixel, and a fixed 64 MiB reserve is
        // added.
        long editBytes = Math.addExact(imageBytes,
                Math.multiplyExact(cropPixels, 8));
        editBytes = Math.addExact(editBytes, Math.multiplyExact(previewPixels, 8));
        editBytes = Math.addExact(editBytes, Math.multiplyExact(32L * 1024L * 1024L, 2));
        // History is counted four times over and the export buffer once.
        editBytes = Math.addExact(editBytes, Math.multiplyExact(historyBytes, 4));
        editBytes = Math.addExact(editBytes, exportBytes);
        long projectedTotal = Math.addExact(sessionBytes, editBytes);
        // The session including this edit may use at most a third of maxMemory, and this edit at
        // most half of what remains after otherActiveBytes; with maxMemory 3 GiB and 1 GiB other,
        // editBytes may reach 1 GiB.
        if (projectedTotal > maxMemory / 3L
                || editBytes > (maxMemory - otherActiveBytes) / 2L) {
            throw new IllegalArgumentException("This image needs more editing memory. Use a smaller image or close another image first.");
        }
        return new EditMemoryPlan(projectedTotal, editBytes, header, crop);
    }

    /**
     * Sets colour and a round-capped stroke, then draws by type in the graphics' current
     * coordinates; the colour, stroke and font stay changed afterwards.
     */
    public static void drawAnnotation(Graphics2D g, AnnotatedImage.Annotation shape) {
        g.setColor(new Color(shape.color, true));
        g.setStroke(new BasicStroke(shape.strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (shape.type) {
            case TEXT -> {
                // Derived from a 1-point sans-serif font so the float size is used exactly.
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(shape.fontSize));
                // The -1 limit keeps trailing empty rows; each row's baseline sits one line height
                // below the previous one, starting at y.
                String[] rows = shape.text.split("\n", -1);
                for (int i = 0; i < rows.length; i++) {
                    g.drawString(rows[i], (float) shape.x,
                            (float) (shape.y + i * g.getFontMetrics().getHeight()));
                }
            }
            case ERASE -> {
                // ERASE fills its box with its own colour forced opaque, covering everything
                // beneath, while BOX and ELLIPSE only outline.
                g.setColor(new Color(shape.color | 0xff000000, true));
                g.fill(new Rectangle2D.Double(shape.x, shape.y, shape.boxWidth, shape.boxHeight));
            }
            case BOX -> g.draw(new Rectangle2D.Double(shape.x, shape.y, shape.boxWidth, shape.boxHeight));
            case ELLIPSE -> g.draw(new Ellipse2D.Double(shape.x, shape.y, shape.boxWidth, shape.boxHeight));
            case LINE, ARROW -> {
                // The end point is the anchor plus the offset, so a negative width draws leftward.
                double x2 = shape.x + shape.boxWidth, y2 = shape.y + shape.boxHeight;
                g.draw(new Line2D.Double(shape.x, shape.y, x2, y2));
                if (shape.type == AnnotatedImage.AnnotationType.ARROW) {
                    // Arrowheads are always drawn at the saved end of the stroke.
                    double angle = Math.atan2(shape.boxHeight, shape.boxWidth);
                    // Each arrowhead side is at least 8 units long, or four times the stroke width
                    // if longer, and leaves the tip 0.45 radians either side of the reversed line
                    // direction; stroke 3 gives 12-unit sides.
                    double head = Math.max(8.0F, shape.strokeWidth * 4.0F);
                    Path2D arrow = new Path2D.Double();
                    arrow.moveTo(x2, y2);
                    arrow.lineTo(x2 - head * Math.cos(angle - 0.45), y2 - head * Math.sin(angle - 0.45));
                    arrow.moveTo(x2, y2);
                    arrow.lineTo(x2 - head * Math.cos(angle + 0.45), y2 - head * Math.sin(angle + 0.45));
                    g.draw(arrow);
                }
            }
            case FREEHAND -> {
                double[] p = shape.getPoints();
                Path2D path = new Path2D.Double();
                if (p.length >= 2) {
                    path.moveTo(p[0], p[1]);
                    // A single point becomes a zero-length segment, so the round cap draws a dot.
                    if (p.length == 2) path.lineTo(p[0], p[1]);
                    for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i+1]);
                    g.draw(path);
                }
            }
            // Reached only by a type that has no case above.
            default -> throw new IllegalArgumentException("Unknown annotation type");
        }
    }

    /** Bounds of an annotation's text lines for the given font metrics. */
    public static Rectangle2D textBounds(AnnotatedImage.Annotation shape, FontMetrics metrics) {
        // Width is the widest row and height the row count times line height; the top is y minus
        // ascent because y is the first baseline in drawAnnotation. Both sizes are at least 1, so
        // empty text still gets a nonzero box.
        String[] rows = shape.text.split("\n", -1);
        double width = 0;
        for (String row : rows) width = Math.max(width, metrics.stringWidth(row));
        return new Rectangle2D.Double(shape.x, shape.y - metrics.getAscent(),
                Math.max(1.0, width), Math.max(1, rows.length * metrics.getHeight()));
    }
}
