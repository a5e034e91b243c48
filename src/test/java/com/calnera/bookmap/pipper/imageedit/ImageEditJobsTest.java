/*
 * Tests image-edit storage. CaptureSaver writes captures as PNG and keeps an existing file unless
 * its flag is true. An edit session plans memory, renders, saves annotations and reads them back
 * when the image is reopened. TemplateStore refuses one template past MAX_TEMPLATES and still
 * lists the saved ones.
 */
package com.calnera.bookmap.pipper.imageedit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageEditJobsTest {

    @Test
    void captureIsPublishedAsPngAndOnlyTheMainSaveReplacesIt() throws Exception {
        Path png = Files.createTempDirectory("capture").resolve("shot.png");

        // The target does not exist yet, so even a save with the flag false writes the
        // 30-pixel-wide image.
        assertTrue(CaptureSaver.save(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), png, false, line -> { }));
        byte[] first = Files.readAllBytes(png);
        assertEquals(30, ImageIO.read(png.toFile()).getWidth());

        // With the flag false, a second save over the existing file returns false and leaves its
        // bytes unchanged.
        assertFalse(CaptureSaver.save(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), png, false, line -> { }));
        assertArrayEquals(first, Files.readAllBytes(png));
        // With the flag true, the same save replaces the file, and the width changes to 50.
        assertTrue(CaptureSaver.save(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), png, true, line -> { }));
        assertEquals(50, ImageIO.read(png.toFile()).getWidth());
    }

    @Test
    void savedAnnotationsComeBackWhenTheImageIsReopened() throws Exception {
        Path png = Files.createTempDirectory("edit").resolve("chart.png");
        // Starts from a plain 40×30 PNG that has no saved edits.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        AnnotatedImage.Annotation note = new AnnotatedImage.Annotation(AnnotatedImage.AnnotationType.TEXT,
                5, 6, 0, 0, 0xffff0000, 2f, 14f, "entry", null);

        // Try-with-resources closes the first session before the second one opens on the same
        // file.
        try (ImageEditStore.EditSession session = ImageEditStore.openEditSession(png)) {
            // The saved state for "img-1" gives the base document that the new annotation is added
            // to, and it is passed back to saveEdits.
            ImageEditStore.SaveState before = ImageEditStore.describeSavedState(session, "img-1");
            AnnotatedImage edited = before.document.withAnnotations(Collections.singletonList(note));
            // The memory plan is built from the file header, the crop, the document's byte size
            // and the JVM's maximum memory. The same plan is then given to both renderCropped and
            // saveEdits.
            ImageEditor.EditMemoryPlan plan = ImageEditor.planEditMemory(ImageEditor.readHeader(png),
                    edited.getCrop(), 0, ImageEditStore.documentByteSize(edited), 0,
                    Runtime.getRuntime().maxMemory(), 0);
            ImageEditStore.saveEdits(session, before, edited,
                    ImageEditor.renderCropped(ImageIO.read(png.toFile()), edited, plan), plan);
        }

        // A fresh session has to read the annotation back from what was saved, not from the first
        // session.
        try (ImageEditStore.EditSession session = ImageEditStore.openEditSession(png)) {
            AnnotatedImage reopened = ImageEditStore.describeSavedState(session, "img-1").document;
            assertEquals(1, reopened.annotations.size());
            assertEquals(AnnotatedImage.AnnotationType.TEXT, reopened.annotations.get(0).type);
            assertEquals("entry", reopened.annotations.get(0).text);
        }
    }

    @Test
    void aTemplateOverTheLimitIsRefusedAndTheSavedOnesStillList() throws Exception {
        TemplateStore store = new TemplateStore(Files.createTempDirectory("templates"));
        // The loop runs through MAX_TEMPLATES inclusive, so its last pass attempts one template
        // over the limit.
        for (int i = 0; i <= TemplateStore.MAX_TEMPLATES; i++) {
            // Formatting i as 32 hex digits gives each template its own id.
            TemplateStore.ImageTemplate template = new TemplateStore.ImageTemplate(String.format("%032x", i),
                    "arrow " + i, 40, 30, 0xffff0000, 2f, 14f, Collections.emptyList());
            if (i < TemplateStore.MAX_TEMPLATES) store.saveTemplate(template, null);
            else assertThrows(IOException.class, () -> store.saveTemplate(template, null));
        }
        // The refused save leaves the listing at exactly MAX_TEMPLATES entries.
        assertEquals(TemplateStore.MAX_TEMPLATES, store.listTemplates().size());
    }
}
