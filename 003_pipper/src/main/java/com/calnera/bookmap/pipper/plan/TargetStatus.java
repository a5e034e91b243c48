/*
 * Turns an expected target count plus the prices of working target orders into a StatusInfo with a
 * state, display strings and prices. evaluate keeps only finite prices beyond entry in the trade
 * direction and counts them. It tracks the furthest one and compares count and price against the
 * expected values. Live evidence enables the stricter MISSING, INCOMPLETE, OVER, MISMATCH and
 * UNAVAILABLE outcomes. Without live evidence, the result is only OPEN or WORKING.
 */
package com.calnera.bookmap.pipper.plan;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Maps expected and working target orders to a display status. */
public final class TargetStatus {
  public enum TargetState {
    OPEN, MISSING, INCOMPLETE, OVER, MISMATCH, WORKING, UNAVAILABLE
  }

  /**
   * Immutable result. Text fields are trimmed and never null, and summary is derived from title
   * and detail.
   */
  public static final class StatusInfo {
    public final TargetState state;
    public final String title;
    public final String detail;
    public final String summary;
    public final String note;
    /** Expected target price. */
    public final double price;
    /** Furthest working target price; NaN when none. */
    public final double targetPrice;
    public final int workingCount;

    private StatusInfo(TargetState state, String title, String detail, String note,
                       double price, double targetPrice, int workingCount) {
      this.state = state;
      this.title = clean(title);
      this.detail = clean(detail);
      // A detail is joined with " · ", so "RUNNER TARGET INCOMPLETE" and "WORKING 1/2" give
      // "RUNNER TARGET INCOMPLETE · WORKING 1/2".
      this.summary = this.detail.isEmpty() ? this.title : this.title + " · " + this.detail;
      this.note = clean(note);
      this.price = price;
      this.targetPrice = targetPrice;
      this.workingCount = Math.max(0, workingCount);
    }

    /** True when the working targets don't match what is expected. */
    public boolean needsAttention() {
      // OPEN, WORKING and UNAVAILABLE do not count as needing attention.
      return state == TargetState.MISSING || state == TargetState.INCOMPLETE
          || state == TargetState.OVER || state == TargetState.MISMATCH;
    }
  }

  private TargetStatus() {}

  public static StatusInfo evaluate(boolean long_, boolean hasTarget2, int expectedTargetCount,
                                    double entry, double price, double tickSize,
                                    boolean liveTargetEvidence, List<Double> exactTargetPrices,
                                    String lockReason) {
    int expected = Math.max(0, expectedTargetCount);
    // With no targets expected, the status is OPEN with empty text, whatever orders are working.
    if (expected <= 0) {
      return new StatusInfo(TargetState.OPEN, "", "", "", price, Double.NaN, 0);
    }
    List<Double> targetPrices = exactTargetPrices == null
        ? Collections.<Double>emptyList() : exactTargetPrices;
    int actual = 0;
    double priority = Double.NaN;
    // Only finite prices beyond entry are counted, meaning above entry for long and below for
    // short. priority keeps the furthest of them: the highest when long, the lowest when short.
    for (Double targetPrice : targetPrices) {
      double targetPrice2 = targetPrice == null ? Double.NaN : targetPrice;
      if (!Double.isFinite(targetPrice2) || !isBeyond(long_, entry, targetPrice2)) continue;
      actual++;
      if (!Double.isFinite(priority)
          || (long_ ? targetPrice2 > priority : targetPrice2 < priority)) priority = targetPrice2;
    }
    boolean single = expected == 1;
    String subject = single ? "TARGET" : "RUNNER TARGET";
    if (liveTargetEvidence) {
      // A live check only makes sense if the expected target price itself lies beyond entry.
      if (!isBeyond(long_, entry, price)) {
        return new StatusInfo(TargetState.UNAVAILABLE, subject + " UNAVAILABLE", "",
            lockReason, price, priority, actual);
      }
      if (actual == 0) {
        return new StatusInfo(TargetState.MISSING, subject + " MISSING", "", lockReason,
            price, Double.NaN, 0);
      }
      if (actual < expected) {
        return new StatusInfo(TargetState.INCOMPLETE, subject + " INCOMPLETE",
            "WORKING " + actual + "/" + expected, lockReason, price, priority, actual);
      }
      if (actual > expected) {
        return new StatusInfo(TargetState.OVER, subject + " OVER",
            "WORKING " + actual + "/" + expected, lockReason, price, priority, actual);
      }

      // Working and expected prices match within half a tick, with a floor of 1e-9 so a zero tick
      // still compares. With tick 0.25 the tolerance is 0.125. Expected 4510.00 against working
      // 4510.25 differs by 0.25, giving MISMATCH "EXPECTED 4510.00 · WORKING 4510.25".
      double tolerance = Math.max(1e-9, Math.abs(tickSize) * 0.5);
      String expectedText = formatPrice(price, tickSize);
      String workingText = formatPrice(priority, tickSize);
      if (Math.abs(priority - price) <= tolerance) {
        String role = single ? "TARGET" : "RUNNER";
        return new StatusInfo(TargetState.WORKING, role + " " + expectedText + " WORKING", "",
            lockReason, price, priority, actual);
      }
      return new StatusInfo(TargetState.MISMATCH, subject + " MISMATCH",
          "EXPECTED " + expectedText + " · WORKING " + workingText, lockReason,
          price, priority, actual);
    }

    if (actual == 0) {
      return new StatusInfo(TargetState.OPEN, single ? "TARGET OPEN" : "RUNNER OPEN",
          "", lockReason, price, Double.NaN, 0);
    }
    // Without live evidence, a count above expected also reads as "TARGETS WORKING".
    String detail = actual < expected ? "T1 WORKING · RUNNER OPEN" : "TARGETS WORKING";
    return new StatusInfo(TargetState.WORKING, detail, "", lockReason, price, priority, actual);
  }

  private static boolean isBeyond(boolean long_, double reference, double value) {
    return Double.isFinite(reference) && Double.isFinite(value)
        && (long_ ? value > reference : value < reference);
  }

  /**
   * Decimal places follow the tick's scale, clamped to 0..8, and a missing or non-positive tick
   * uses 2. A tick of 0.25 gives 2, 0.5 gives 1, and 1.0 or 25.0 gives 0, because
   * stripTrailingZeros can produce a negative scale that the clamp lifts to 0.
   */
  private static String formatPrice(double price, double tickSize) {
    int digits = 2;
    if (Double.isFinite(tickSize) && tickSize > 0) {
      digits = Math.max(0, Math.min(8, BigDecimal.valueOf(tickSize)
          .stripTrailingZeros().scale()));
    }
    return String.format(Locale.ROOT, "%." + digits + "f", price);
  }

  private static String clean(String text) { return text == null ? "" : text.trim(); }
}
