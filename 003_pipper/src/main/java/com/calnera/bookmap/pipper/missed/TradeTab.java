/*
 * Interface a tab implements to supply its Swing panel, title, subtitle and detail lines.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.List;

import javax.swing.JPanel;

public interface TradeTab {
    JPanel panel();
    String title();
    String subtitle();
    List<String> details();
}
