package com.calnera.bookmap.pipper.plan;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JButton;

import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * A trade card button with two texts. The text and tooltip follow the
 * flags the card reads.
 */
public final class TradeCardButton extends JButton {

    private static final long serialVersionUID = 1L;
    /** The tooltip used while the trade is marked as not saved. */
    public static final String HIDE_TIP =
            "Hide this trade card. This trade was not saved.";

    private final String normalText;
    private final String altText;
    private final String normalTip;
    private final String savedTip;
    private final String exitTip;

    public TradeCardButton(String normalText, String altText,
                           String normalTip, String savedTip, String exitTip) {
        super(normalText);
        this.normalText = normalText;
        this.altText = altText;
        this.normalTip = normalTip;
        this.savedTip = savedTip;
        this.exitTip = exitTip;
        setToolTipText(normalTip);
    }

    public boolean isAltText() {
        // The state is read from the current text. If both texts are equal, the button always
        // reads as alt.
        return altText.equals(getText());
    }

    public void setAltText(boolean alt) {
        if (alt == isAltText()) return;
        setText(alt ? altText : normalText);
        // While alt, the tooltip is always savedTip, and setSaved leaves it alone.
        setToolTipText(alt ? savedTip : currentTip());
    }

    private boolean saved = true;

    public void setSaved(boolean saved) {
        this.saved = saved;
        if (!isAltText()) setToolTipText(currentTip());
    }

    private String currentTip() {
        return saved ? normalTip : HIDE_TIP;
    }

    /**
     * Size the button for the wider of its two texts, so swapping them
     * does not change its width.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // An explicitly set size wins. With no font yet, the widths cannot be measured.
        if (isPreferredSizeSet() || getFont() == null) return d;
        FontMetrics fm = getFontMetrics(getFont());
        int current = fm.stringWidth(getText() == null ? "" : getText());
        int widest = Math.max(fm.stringWidth(normalText), fm.stringWidth(altText));
        // Example: a width of 80 with current text 40 wide and the widest text 55 wide gives 95.
        return new Dimension(d.width - current + widest, d.height);
    }

    // Client property holding the exit button's own tooltip, captured the
    // first time the flags are applied to it.
    private static final String PREV_TIP_KEY =
            TradeCardButton.class.getName() + ".prevTip";

    /**
     * Apply the flags to the card's buttons; any of them may be null.
     */
    public static void apply(TradeFlags f, TradeCardButton favorite,
                             JButton exitNow, JButton exitLater) {
        if (f == null) return;
        if (favorite != null) {
            // Re-applying identical flags changes nothing.
            favorite.setAltText(f.entered);
            favorite.setVisible(f.open);
        }
        if (exitNow != null) {
            // The tip is captured only once. A missing tip is stored as "", so the property is
            // non-null and the tip is never captured again.
            if (exitNow.getClientProperty(PREV_TIP_KEY) == null) {
                String current = HoverTips.getTipText(exitNow);
                exitNow.putClientProperty(PREV_TIP_KEY, current == null ? "" : current);
            }
            // While Hide is allowed, the exit button shows the favorite's exit tip; otherwise its
            // own captured tip comes back.
            String restore = f.canHide && favorite != null
                    ? favorite.exitTip
                    : (String) exitNow.getClientProperty(PREV_TIP_KEY);
            // The tip is set only when it differs, so repeated applies do nothing.
            if (!restore.equals(HoverTips.getTipText(exitNow)))
                HoverTips.setTipText(exitNow, restore);
            exitNow.setVisible(f.multiTrade);
            exitNow.setEnabled(f.canExit);
        }
        if (exitLater != null) {
            exitLater.setVisible(f.multiTrade);
            exitLater.setEnabled(f.canExitLater);
        }
    }
}
