/*
 * Shows a modal JOptionPane built around a caller's prompt panel and returns the index of the
 * clicked option, with Enter choosing the default.
 */
package com.calnera.bookmap.pipper.missed;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** Dialog helpers shared by the Missed panel's Swing flows. */
public final class OptionDialog
{
    private OptionDialog()
    {
    }

    public static int choose(JPanel prompt, String title, String[] options, int defaultIndex, Component parent)
    {
        // Clamps the default into range: 5 with three options gives 2, and -1 gives 0. An empty
        // options array still fails on options[0].
        int safeDefault = Math.max(0, Math.min(defaultIndex, options.length - 1));
        JOptionPane pane = new JOptionPane(prompt, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[safeDefault]);
        JDialog dialog = pane.createDialog(parent, title);
        Runnable chooseTyped = () -> pane.setValue(options[safeDefault]);
        JTextField selectionInput = findTextField(prompt);
        // A JTextField handles Enter itself, so the ancestor key binding below never sees Enter
        // there; this action listener covers that case.
        if (selectionInput != null) selectionInput.addActionListener(e -> chooseTyped.run());
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        prompt.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "pipperMissOk");
        prompt.getActionMap().put("pipperMissOk", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooseTyped.run();
            }
        });
        // Blocks until the modal dialog closes. Setting the pane's value, by button or by Enter,
        // closes it.
        dialog.setVisible(true);
        Object value = pane.getValue();
        dialog.dispose();
        // Closing the window leaves no matching value and yields CLOSED_OPTION (-1).
        if (value != null) for (int i = 0; i < options.length; i++) if (options[i].equals(value)) return i;
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Searches depth-first and returns the first text field in component order, or null.
     */
    static JTextField findTextField(Container container)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof JTextField) return (JTextField) component;
            if (component instanceof Container)
            {
                JTextField found = findTextField((Container) component);
                if (found != null) return found;
            }
        }
        return null;
    }
}
