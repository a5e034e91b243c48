// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
