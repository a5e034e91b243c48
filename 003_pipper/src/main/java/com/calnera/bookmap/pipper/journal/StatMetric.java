package com.calnera.bookmap.pipper.journal;

/**
 * The calculations a weekly target may name, with the parsing of target and budget fields.
 *
 * {@link #ERRORS} is the one metric whose "better" is lower. {@link #AVERAGE} is the one
 * whose target may be negative.
 */
public enum StatMetric {
  /**
   * The last two flags are lowerIsBetter and allowsDecimal. ERRORS is the only lower-is-better
   * metric, and only AVERAGE and ERRORS accept fractional targets.
   */
  NONE("", "No number", "", false, false),
  AVERAGE("avg-pnl", "Average P&L per trade", "dollars/trade", false, true),
  ERRORS("errors-per-day", "Errors per active day", "errors/active day", true, true),
  GREEN("green-days", "Green days", "days", false, false),
  TRADES("trades", "Trades", "trades", false, false),
  CLEAN("no-error-trades", "Error-free trades", "trades", false, false),
  PLANNED("plan-days", "Days with a plan confirmed", "days", false, false),
  REVIEWED("reviewed-days", "Days reviewed", "days", false, false);

  /** Storage key. */
  public final String key;
  /** Display label. */
  public final String label;
  /** Unit text. */
  public final String unit;
  /** True when a falling value is the goal (errors). */
  public final boolean lowerIsBetter;
  /** True when a fractional target is allowed. */
  public final boolean allowsDecimal;

  StatMetric(String key, String label, String unit, boolean lowerIsBetter, boolean allowsDecimal) {
    this.key = key;
    this.label = label;
    this.unit = unit;
    this.lowerIsBetter = lowerIsBetter;
    this.allowsDecimal = allowsDecimal;
  }

  /** The metric with the given key, or {@link #NONE} when no key matches. */
  public static StatMetric fromKey(String key) {
    for (StatMetric metric : values()) {
      // A null or unmatched key finds nothing and returns NONE.
      if (metric.key.equals(key)) return metric;
    }
    return NONE;
  }

  @Override public String toString() { return label; }

  /**
   * Reads this metric off a period's stats and day counts, or NaN when either is null or
   * the metric has no value ({@link #NONE}).
   */
  public double valueFrom(PeriodStats stats, PeriodStats.DayCounts days) {
    if (stats == null || days == null) return Double.NaN;
    switch (this) {
      case AVERAGE: return stats.averagePnl;
      case TRADES: return stats.tradeCount;
      case ERRORS: return stats.tagsPerGroup;
      case GREEN: return stats.profitableGroups;
      case CLEAN: return stats.untaggedCount;
      case PLANNED: return days.tradeDays;
      case REVIEWED: return days.flaggedDays;
      default: return Double.NaN;
    }
  }

  /**
   * Parses the target field. Blank (or {@link #NONE}) is {@link Double#NaN}; a value that
   * is not a valid target for this metric throws {@link IllegalArgumentException}.
   */
  public double parseTarget(String field) {
    // NONE ignores its field entirely, so any text there parses to NaN.
    if (this == NONE || field == null || field.trim().isEmpty()) return Double.NaN;
    double value;
    try {
      // parseDouble accepts forms such as "1e3", and also "NaN" and "Infinity"; the finite check
      // below rejects the last two.
      value = Double.parseDouble(field.trim());
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Enter a number for the target.");
    }
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("Enter a finite target.");
    }
    // Only AVERAGE may be negative. ERRORS allows decimals but not a value below zero.
    if (this != AVERAGE && value < 0.0) {
      throw new IllegalArgumentException("This target cannot be negative.");
    }
    // Whole-number metrics accept "3" and "3.0" but reject "2.5".
    if (!allowsDecimal && value != Math.rint(value)) {
      throw new IllegalArgumentException("Enter a whole-number target.");
    }
    return value;
  }

  /**
   * Completion as a whole percent, clamped to 0..100, or -1 for a lower-is-better metric,
   * {@link #NONE}, a non-finite value or target, or a target that is not positive.
   */
  public int progressPercent(double value, double target) {
    // ERRORS always gets -1, so no percentage is derived for it.
    if (lowerIsBetter || this == NONE) return -1;
    if (!Double.isFinite(value) || !Double.isFinite(target) || target <= 0.0) return -1;
    // The ratio is clamped before rounding. A value of 3 against a target of 4 gives 75, 6 against
    // 4 gives 100, and a negative value gives 0. A zero or negative target, including any negative
    // AVERAGE target, already returned -1 above.
    double fraction = Math.max(0.0, Math.min(1.0, value / target));
    // Halves round up, so 2 against a target of 3 (66.67 percent) gives 67.
    return (int) Math.round(fraction * 100.0);
  }

  /** Parses the weekly budget in dollars: blank is NaN, otherwise it must be positive and finite. */
  public static double parseBudget(String field) {
    if (field == null || field.trim().isEmpty()) return Double.NaN;
    double value;
    try {
      value = Double.parseDouble(field.trim());
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Enter dollars for the weekly budget.");
    }
    // Zero is rejected along with negatives, so a set budget is always above zero.
    if (!Double.isFinite(value) || value <= 0.0) {
      throw new IllegalArgumentException("The weekly budget must be positive finite dollars.");
    }
    return value;
  }
}
