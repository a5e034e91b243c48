package com.calnera.bookmap.pipper.fees.overrides;

import com.calnera.bookmap.pipper.fees.Marker;
import com.calnera.bookmap.pipper.fees.ModeDefaults;

import java.util.List;

/**
 * A saved fee choice for one trade.
 *
 * @param mode    an entered amount or the fee captured at close
 * @param fee     the entered amount
 * @param reason  why the fee was set
 * @param audit   the audit markers
 * @param changed whether the entry differs from what was loaded
 */
public record TradeValue(ModeDefaults.FeeOrigin mode, double fee, String reason,
                         List<Marker> audit, boolean changed) {
}
