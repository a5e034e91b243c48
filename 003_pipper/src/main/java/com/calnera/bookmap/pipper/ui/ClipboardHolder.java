package com.calnera.bookmap.pipper.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;

/**
 * Supplies the clipboard: the override set through {@link #setClipboard}
 * if any, otherwise the system clipboard.
 */
public final class ClipboardHolder {

    /**
     * volatile so an override set on one thread is seen by readers on others. Setting null
     * restores the system clipboard.
     */
    private static volatile Clipboard clipboard;

    private ClipboardHolder() {
    }

    public static Clipboard getClipboard() {
        // Read once so the null check and the return use the same value.
        Clipboard override = clipboard;
        return override != null ? override : Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    public static void setClipboard(Clipboard c) {
        clipboard = c;
    }
}
