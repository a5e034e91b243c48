/*
 * Holds a checked, immutable description of one original image (id, SHA-256 hex digest, pixel
 * size), a crop rectangle inside it and a bounded list of annotations. The constructor validates
 * every input and copies the crop and the list, so later changes to the caller's objects do not
 * reach an instance. The with methods and rescaledFrom build new instances through the same
 * constructor, so each derived instance is checked again. Annotation follows the same pattern for
 * its own geometry and point array, and the outer constructor sums annotation point counts to cap
 * the total drawing size.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable value object describing a crop and annotations applied to one
 * original image. Instances contain no Swing or image references.
 */
public final class AnnotatedImage {
    /**
     * Caps enforced by the constructor: at most 256 annotations per image and at most 20,000 x/y
     * pairs summed over all of them; a single Annotation also accepts at most 20,000 pairs, i.e.
     * 40,000 doubles.
     */
    public static final int MAX_ANNOTATIONS = 256;
    public static final int MAX_DRAWING_POINTS = 20_000;

    public enum AnnotationType { TEXT, LINE, ARROW, BOX, FREEHAND, ERASE, ELLIPSE }

    public final String imageId;
    public final String sha256;
    public final int width, height;
    private final Rectangle crop;
    public final List<Annotation> annotations;

    public AnnotatedImage(String imageId, String sha256, int width, int height, Rectangle crop,
                          List<Annotation> annotations) {
        // Ids are 1 to 100 letters, digits, underscores or hyphens; the hash check below needs
        // exactly 64 lowercase hex digits, so uppercase hex is rejected.
        if (imageId == null || !imageId.matches("[A-Za-z0-9_-]{1,100}")) {
            throw new IllegalArgumentException("Invalid original image");
        }
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid original image");
        // The product is taken as long so that a size such as 50,000 x 50,000 does not wrap around
        // int before it is compared with the 40 million pixel limit.
        if (width < 1 || height < 1 || (long) width * height > 40_000_000L) {
            throw new IllegalArgumentException("Invalid original image");
        }
        // A null crop means the whole image; a given crop is copied because Rectangle is mutable.
        Rectangle safeCrop = crop == null ? new Rectangle(0, 0, width, height) : new Rectangle(crop);
        // Right and bottom edges are summed as long to avoid overflow; a crop with x 10 and width
        // 90 fits a 100-pixel-wide image exactly, while width 91 is rejected.
        if (safeCrop.x < 0 || safeCrop.y < 0 || safeCrop.width < 1 || safeCrop.height < 1
                || (long) safeCrop.x + safeCrop.width > width
                || (long) safeCrop.y + safeCrop.height > height) {
            throw new IllegalArgumentException("Crop is outside the original image");
        }
        // A null list becomes empty, and the copy is made before the checks so the checked
        // contents are exactly the stored contents.
        List<Annotation> copy = new ArrayList<>(annotations == null ? Collections.emptyList() : annotations);
        if (copy.size() > MAX_ANNOTATIONS) throw new IllegalArgumentException("Too many annotations");
        int totalPoints = 0;
        for (Annotation annotation : copy) {
            if (annotation == null) throw new IllegalArgumentException("Missing annotation");
            // addExact throws ArithmeticException instead of wrapping; with at most 256
            // annotations of at most 20,000 pairs each the sum stays near 5.12 million.
            totalPoints = Math.addExact(totalPoints, annotation.pointCount());
        }
        if (totalPoints > MAX_DRAWING_POINTS) throw new IllegalArgumentException("Too many drawing points");
        this.imageId = imageId; this.sha256 = sha256; this.width = width; this.height = height;
        this.crop = safeCrop;
        // Read-only view, so callers cannot add or remove annotations; changes go through
        // withAnnotations.
        this.annotations = Collections.unmodifiableList(copy);
    }

    /**
     * Returns a copy so callers cannot move the stored crop.
     */
    public Rectangle getCrop() { return new Rectangle(crop); }

    /**
     * Both with methods rerun full validation; withCrop keeps the current annotations, so the new
     * crop must still fit the same original size.
     */
    public AnnotatedImage withAnnotations(List<Annotation> next) {
        return new AnnotatedImage(imageId, sha256, width, height, crop, next);
    }
    public AnnotatedImage withCrop(Rectangle nextCrop) {
        return new AnnotatedImage(imageId, sha256, width, height, nextCrop, annotations);
    }

    /** Adds the annotations of another image, scaled to this image's size. */
    public AnnotatedImage rescaledFrom(AnnotatedImage old) {
        // This image's annotations come first and the old ones are appended, scaled by the size
        // ratio; old 200x100 and this 400x300 give xs 2.0 and ys 3.0, so (10, 10) becomes (20,
        // 30). Stroke width and font size are not scaled, and the constructor rechecks the
        // combined limits.
        ArrayList<Annotation> scaled = new ArrayList<>(annotations);
        double xs = width / (double) old.width, ys = height / (double) old.height;
        for (Annotation m : old.annotations) scaled.add(m.scaled(xs, ys));
        return withAnnotations(scaled);
    }

    /**
     * One mark: x,y is the anchor; boxWidth and boxHeight are a size for BOX, ERASE and ELLIPSE
     * and the end-point offset for LINE and ARROW as ImageEditor draws them; points holds x,y
     * pairs for FREEHAND.
     */
    public static final class Annotation {
        public final AnnotationType type;
        public final double x, y, boxWidth, boxHeight;
        public final int color; // ARGB; always opaque for ERASE
        public final float strokeWidth, fontSize;
        public final String text;
        private final double[] points;

        public Annotation(AnnotationType type, double x, double y, double boxWidth, double boxHeight,
                          int color, float strokeWidth, float fontSize, String text, double[] points) {
            // Rejects NaN or infinite coordinates, negative sizes only for box-like types (line
            // offsets may point up or left), stroke widths outside (0, 100] and font sizes outside
            // [1, 512].
            if (type == null || !allFinite(x, y, boxWidth, boxHeight) ||
                    (((type == AnnotationType.BOX || type == AnnotationType.ERASE || type == AnnotationType.ELLIPSE) && (boxWidth < 0 || boxHeight < 0))) ||
                    !Float.isFinite(strokeWidth) ||
                    strokeWidth <= 0 || strokeWidth > 100 || !Float.isFinite(fontSize) || fontSize < 1 || fontSize > 512) {
                throw new IllegalArgumentException("Invalid annotation geometry or style");
            }
            String safeText = text == null ? "" : text;
            if (safeText.length() > 4096) throw new IllegalArgumentException("Annotation text is too long");
            // Cloned so the caller's array can change without affecting this instance; an odd
            // length would leave an x without a y.
            double[] safePoints = points == null ? new double[0] : points.clone();
            if ((safePoints.length % 2) != 0 || safePoints.length > MAX_DRAWING_POINTS * 2 || !allFinite(safePoints)) {
                throw new IllegalArgumentException("Invalid drawing points");
            }
            this.type = type; this.x = x; this.y = y; this.boxWidth = boxWidth; this.boxHeight = boxHeight;
            // An erase mask is opaque.
            this.color = type == AnnotationType.ERASE ? color | 0xff000000 : color;
            this.strokeWidth = strokeWidth; this.fontSize = fontSize; this.text = safeText;
            this.points = safePoints;
        }

        /**
         * Returns a copy so the private array stays unchanged.
         */
        public double[] getPoints() { return points.clone(); }
        public int pointCount() { return points.length / 2; }

        /**
         * Moves the anchor and every point by the same offset while sizes stay the same; the
         * result is validated again, so an offset that makes a value infinite throws.
         */
        public Annotation translated(double dx, double dy) {
            double[] moved = points.clone();
            for (int i=0; i<moved.length; i += 2) { moved[i] += dx; moved[i+1] += dy; }
            return new Annotation(type, x+dx, y+dy, boxWidth, boxHeight, color, strokeWidth, fontSize, text, moved);
        }

        /**
         * Multiplies positions and sizes by the factors; a negative factor would make a BOX, ERASE
         * or ELLIPSE size negative, which the constructor rejects.
         */
        public Annotation scaled(double xs, double ys) {
            double[] resized = points.clone();
            for (int i=0; i<resized.length; i += 2) { resized[i] *= xs; resized[i+1] *= ys; }
            return new Annotation(type, x*xs, y*ys, boxWidth*xs, boxHeight*ys, color, strokeWidth,
                    fontSize, text, resized);
        }
    }

    /**
     * Varargs helper used both for the four scalar coordinates and for a whole points array; an
     * empty array counts as finite.
     */
    private static boolean allFinite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
}
