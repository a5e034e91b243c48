package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Source of truth for the always-on-top window policy. Two families of
 * windows get special treatment:
 *
 * <ul>
 *   <li>Bookmap's own windows, recognised by a class name starting with
 *       {@link #VELOX_PREFIX} anywhere in the owner chain; dialogs among
 *       them yield.</li>
 *   <li>{@code javax.swing.SwingUtilities.SharedOwnerFrame} — the invisible
 *       shared owner frame Swing hands to ownerless windows. It is never
 *       treated as a plain main-like frame and is not reported as an owner.</li>
 * </ul>
 */
public final class WindowPolicy {

    /** Class-name prefix of Bookmap's own windows. */
    public static final String VELOX_PREFIX = "velox.";

    /** Client-property key identifying a Pipper (add-on) window. */
    public static final String MARKER_KEY = "sdes.addon.window";

    /** Client-property value for a Pipper (add-on) window. */
    public static final String MARKER_VALUE = "pipper";

    /**
     * AOT decisions for a window. {@link #REASSERT} raises always-on-top,
     * {@link #YIELD} lowers it, {@link #NEUTRAL} leaves the flag untouched.
     */
    public enum Decision { REASSERT, YIELD, NEUTRAL }

    private WindowPolicy() {
    }

    /**
     * Checks the window itself and every owner. One matching class anywhere in the chain is
     * enough.
     */
    static boolean isVeloxOwned(Window window) {
        for (Window current = window; current != null; current = current.getOwner()) {
            if (current.getClass().getName().startsWith(VELOX_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags a window as a Pipper (add-on) window so it is identified by
     * its marker, independent of package-name heuristics.
     */
    public static void tagWindow(Window window) {
        if (window instanceof RootPaneContainer) {
            JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
            // Writes only when the marker is missing or different, so tagging twice has no further
            // effect.
            if (rootPane != null && !MARKER_VALUE.equals(rootPane.getClientProperty(MARKER_KEY))) {
                rootPane.putClientProperty(MARKER_KEY, MARKER_VALUE);
            }
        }
    }

    /** Reads the add-on marker off a window, or {@code null} if untagged. */
    public static String getMarker(Window window) {
        if (!(window instanceof RootPaneContainer)) {
            return null;
        }
        JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
        Object value = (rootPane == null) ? null : rootPane.getClientProperty(MARKER_KEY);
        // Non-String values count as untagged.
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * Returns the marker of the nearest tagged window in the owner chain, whatever its value.
     */
    private static String findMarker(Window window) {
        for (Window current = window; current != null; current = current.getOwner()) {
            String marker = getMarker(current);
            if (marker != null) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Resolves the distinct windows containing the given main-window
     * components. A {@code null} or empty input yields an empty list (fallback).
     */
    static List<Window> ancestorWindows(Collection<? extends Component> components) {
        List<Window> windows = new ArrayList<>();
        if (components == null) {
            return windows;
        }
        for (Component component : components) {
            Window window = (component == null) ? null : SwingUtilities.getWindowAncestor(component);
            // Null components and components outside any window are skipped. Duplicates are
            // dropped by equals.
            if (window != null && !windows.contains(window)) {
                windows.add(window);
            }
        }
        return windows;
    }

    /**
     * pipperWindows must not be null. A window counts if it, or any owner, is listed or carries
     * Pipper's marker.
     */
    private static boolean isPipperOwned(Window window, Collection<Window> pipperWindows) {
        for (Window current = window; current != null; current = current.getOwner()) {
            if (pipperWindows.contains(current) || MARKER_VALUE.equals(getMarker(current))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undecorated, tagged and shared owner frames never count as main-like frames.
     */
    private static boolean isPlainFrame(Window window) {
        return window instanceof Frame
                && !((Frame) window).isUndecorated()
                && getMarker(window) == null
                && !isSharedOwnerFrame(window);
    }

    private static boolean isSharedOwnerFrame(Window window) {
        // Matched by class name because SharedOwnerFrame is not a public type and cannot be tested
        // with instanceof.
        return window != null
                && "javax.swing.SwingUtilities$SharedOwnerFrame"
                .equals(window.getClass().getName());
    }

    /**
     * Decides how Pipper should treat a window. Rules are evaluated in
     * priority order — the first match wins:
     *
     * <ol>
     *   <li>{@code null} → {@link Decision#NEUTRAL}.</li>
     *   <li>Pipper's own windows or windows owned by them → {@link Decision#REASSERT}.</li>
     *   <li>Modal dialogs → {@link Decision#YIELD}.</li>
     *   <li>Windows carrying any other marker in their owner chain → {@link Decision#NEUTRAL}.</li>
     *   <li>Dialogs in a Bookmap window's owner chain → {@link Decision#YIELD}.</li>
     *   <li>When main-window components are known: the main window → {@link Decision#REASSERT},
     *       a dialog owned by it → {@link Decision#YIELD}, anything else → {@link Decision#NEUTRAL}.</li>
     *   <li>Otherwise, plain untagged decorated frames → {@link Decision#REASSERT}.</li>
     *   <li>Dialogs whose owner chain contains such a plain frame →
     *       {@link Decision#YIELD}.</li>
     *   <li>Anything else → {@link Decision#NEUTRAL}.</li>
     * </ol>
     */
    public static Decision decide(Window window,
                                  Collection<Window> pipperWindows,
                                  Collection<? extends Component> mainComponents) {
        if (window == null) {
            return Decision.NEUTRAL;
        }

        // Runs before the modal check, so a modal dialog owned by a Pipper window still reasserts.
        if (isPipperOwned(window, pipperWindows)) {
            return Decision.REASSERT;
        }

        // Any other modal dialog yields, including one under another add-on's marker, because this
        // runs before the marker check.
        if (window instanceof Dialog && ((Dialog) window).isModal()) {
            return Decision.YIELD;
        }

        // Pipper's own marker already returned above, so any marker found here belongs to someone
        // else.
        if (findMarker(window) != null) {
            return Decision.NEUTRAL;
        }

        if (window instanceof Dialog && isVeloxOwned(window)) {
            return Decision.YIELD;
        }

        // Once main components resolve to a window, the plain-frame heuristic below is never
        // reached for this call.
        List<Window> mainWindows = ancestorWindows(mainComponents);
        if (!mainWindows.isEmpty()) {
            if (mainWindows.contains(window)) {
                return Decision.REASSERT;
            }
            if (window instanceof Dialog) {
                // Starts at the owner. The main window itself was handled just above.
                for (Window current = window.getOwner(); current != null; current = current.getOwner()) {
                    if (mainWindows.contains(current)) {
                        return Decision.YIELD;
                    }
                }
            }
            return Decision.NEUTRAL;
        }

        // Fallback heuristic, used only when no main window is known.
        if (isPlainFrame(window)) {
            return Decision.REASSERT;
        }

        if (window instanceof Dialog) {
            for (Window current = window.getOwner(); current != null; current = current.getOwner()) {
                if (isPlainFrame(current)) {
                    return Decision.YIELD;
                }
            }
        }

        return Decision.NEUTRAL;
    }

    /**
     * Human-readable AOT trace line for a decision.
     */
    public static String describe(Window window,
                                  Collection<Window> pipperWindows,
                                  Collection<? extends Component> mainComponents) {
        // A null window still gets a line: kind "Window", modal false, marker and owner "none".
        Decision decision = decide(window, pipperWindows, mainComponents);
        String kind = (window instanceof Frame) ? "Frame" : (window instanceof Dialog) ? "Dialog" : "Window";
        boolean modal = window instanceof Dialog && ((Dialog) window).isModal();
        String marker = (window == null) ? null : findMarker(window);
        Window owner = (window == null) ? null : window.getOwner();
        // The shared owner frame is reported as no owner, matching how the policy ignores it.
        if (isSharedOwnerFrame(owner)) {
            owner = null;
        }
        String ownerFlag = (owner == null) ? "none"
                : isPipperOwned(owner, pipperWindows) ? "pipper"
                : ancestorWindows(mainComponents).contains(owner) ? "main" : "other";
        List<Window> mainWindows = ancestorWindows(mainComponents);
        // "fallback" means no main window was resolved, so decide used the plain-frame rules.
        String mainFlag = mainWindows.isEmpty() ? "fallback"
                : mainWindows.contains(window) ? "proven" : "other";
        String velox = (window != null && isVeloxOwned(window)) ? "yes" : "no";
        return "[AOT] decision=" + decision + " kind=" + kind + " modal=" + modal
                + " marker=" + (marker == null ? "none" : marker)
                + " owner=" + ownerFlag
                + " class=" + (window == null ? "null" : window.getClass().getName())
                + " main=" + mainFlag
                + " bookmap=" + velox
                + " ownerClass=" + (owner == null ? "none" : owner.getClass().getName());
    }
}
