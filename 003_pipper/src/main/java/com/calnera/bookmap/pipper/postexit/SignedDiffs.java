/*
 * Signs a price move by trade direction, flipping it when forward is false; positiveDelta and
 * negativeDelta clamp that to the favourable or adverse magnitude, zero otherwise.
 */
package com.calnera.bookmap.pipper.postexit;

/** Price differences signed by trade direction. */
public final class SignedDiffs {

  private SignedDiffs() {
  }

  public static double signedDelta(boolean forward, double from, double to) {
    return (to - from) * (forward ? 1.0 : -1.0);
  }

  public static double positiveDelta(boolean forward, double from, double to) {
    return Math.max(0, signedDelta(forward, from, to));
  }

  public static double negativeDelta(boolean forward, double from, double to) {
    return Math.max(0, -signedDelta(forward, from, to));
  }
}
