package com.calnera.bookmap.pipper.ui;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

/**
 * Creates Swing objects that set up shared singletons ({@link JSpinner}, {@link ImageIcon}) from a
 * copy of this class defined in a parent-less class loader, and reports a failure as LEAK-2.
 */
public final class SingletonIsolationCheck implements PrivilegedAction<Object>, Callable<Object> {

    private static volatile boolean isolationDone;

    /** Instantiated reflectively from the isolated copy of this class. */
    public SingletonIsolationCheck() {}

    @Override
    public Object call() {
        // run() executes inside doPrivileged.
        return AccessController.doPrivileged(this);
    }

    /** Touches the Swing classes whose singletons should be created in isolation. */
    @Override
    public Object run() {
        new JSpinner();
        new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        return null;
    }

    public static void checkIsolation(Consumer<String> noteOnce) {
        if (SwingUtilities.isEventDispatchThread()) {
            runIsolationCheck(noteOnce);
        } else {
            SwingUtilities.invokeLater(() -> runIsolationCheck(noteOnce));
        }
    }

    /**
     * Runs once: defines this class again from its own bytes in an isolating class loader and calls
     * the new instance. Any failure is passed to {@code noteOnce}.
     */
    static void runIsolationCheck(Consumer<String> noteOnce) {
        // Set before the work, so a failed check is neither retried nor reported twice.
        // checkIsolation calls this only on the EDT.
        if (isolationDone) return;
        isolationDone = true;
        try {
            final String className = SingletonIsolationCheck.class.getName();
            final String resource = className.replace('.', '/') + ".class";
            final byte[] bytes;
            try (InputStream in = SingletonIsolationCheck.class.getClassLoader()
                    .getResourceAsStream(resource)) {
                // getResourceAsStream returns null for a missing resource.
                if (in == null) throw new FileNotFoundException(resource);
                bytes = in.readAllBytes();
            }
            // The result is cast to Callable, whose class comes from the bootstrap loader and is
            // shared. A cast to this class would fail because the copy is a different type.
            @SuppressWarnings("unchecked")
            final Callable<Object> task = (Callable<Object>) new IsolatingClassLoader()
                    .defineIsolated(className, bytes)
                    .getDeclaredConstructor().newInstance();
            task.call();
        } catch (Throwable t) {
            // A failing consumer must not escape the check.
            try {
                if (noteOnce != null) {
                    noteOnce.accept("[LEAK-2] Swing singletons not made in isolation: " + t);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Class loader without a parent, used to define the isolated copy. */
    private static final class IsolatingClassLoader extends ClassLoader {

        IsolatingClassLoader() {
            // A null parent delegates straight to the bootstrap loader, so the copy sees platform
            // classes but not this application's.
            super(null);
        }

        /**
         * Defines a class from the given bytes in this loader.
         */
        Class<?> defineIsolated(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length,
                    new ProtectionDomain(null, null));
        }
    }
}
