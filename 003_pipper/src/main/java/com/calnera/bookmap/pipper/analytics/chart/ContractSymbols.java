package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.context.SymbolResolver;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Functions for contract values and symbol keys used by the size-step scan
 * and the Stats views.
 */
public final class ContractSymbols {
    /** Micro roots mapped to the root of their base product, so micro and
     *  mini history pool under one key. */
    private static final Map<String, String> ROOT_ALIASES = Map.of(
            "MES", "ES",
            "MNQ", "NQ",
            "MYM", "YM",
            "M2K", "RTY");

    /** A futures contract alias is a root followed by a month code
     *  (F, G, H, J, K, M, N, Q, U, V, X, Z) and a 1- to 4-digit expiry token
     *  ({@code NQU6}). A bare multi-digit alias such as {@code MD11} or
     *  {@code CL40} does not match and keeps its full label. */
    private static final Pattern CONTRACT_PATTERN =
            Pattern.compile("^([A-Z0-9]+?)([FGHJKMNQUVXZ])([0-9]{1,4})$");

    private ContractSymbols() {
    }

    /**
     * Contract value of one trade: the contract count times the plan ratio.
     * NaN when the count is not resolved or below one, or the ratio is not
     * finite.
     */
    public static double contractValue(TradeSummary trade) {
        if (trade == null
                || trade.countStatus() != TradeStatus.RESOLVED
                || trade.tradeCount() < 1 || !Double.isFinite(trade.planRatio())) {
            return Double.NaN;
        }
        // Example: 3 resolved contracts with a plan ratio of 0.5 give 1.5.
        return trade.tradeCount() * trade.planRatio();
    }

    /** Family key for a symbol: the resolver's product when the symbol is
     *  known, otherwise the root symbol with micro roots folded to their
     *  base root. */
    public static String normalizeSymbol(String symbol) {
        // A symbol the resolver knows always takes the resolver's product. The root and alias
        // fallback runs only when it returns null.
        SymbolResolver.ResolvedSymbol resolved = SymbolResolver.resolve(symbol);
        if (resolved != null) {
            return resolved.getProduct();
        }
        String root = rootSymbol(symbol);
        // Example: MESZ5 gives the root MES, which folds to ES so it pools with ES history. Roots
        // without an alias pass through unchanged.
        return ROOT_ALIASES.getOrDefault(root, root);
    }

    /** Root symbol key: uppercased, cut at the first {@code '.'} or
     *  {@code '@'}, and a futures contract alias cut down to its root, so
     *  {@code NQU6} and {@code NQU6.CME} both give {@code NQ}. A non-contract
     *  ticker such as {@code SPY} is unchanged. */
    public static String rootSymbol(String symbol) {
        // Null or blank input gives an empty key.
        String s = symbol == null ? "" : symbol.trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        // '|'-separated keys: the part after FEED, the third part of a
        // three-part FAMILY key, otherwise the second part.
        if (s.indexOf('|') >= 0) {
            // The limit -1 keeps trailing empty parts, so part positions stay fixed. Because a '|'
            // is present, there are always at least two parts.
            String[] parts = s.split("\\|", -1);
            String alias = parts.length > 1 ? parts[1] : parts[0];
            for (int i = 0; i + 1 < parts.length; i++) {
                if ("FEED".equals(parts[i])) {
                    alias = parts[i + 1];
                    break;
                }
            }
            // A three-part FAMILY key wins over a FEED part. Example: FEED|NQU6.CME gives NQU6.CME
            // and then NQ, and FAMILY|X|ES gives ES.
            if ("FAMILY".equals(parts[0]) && parts.length == 3) {
                alias = parts[2];
            }
            s = alias;
        }
        int end = s.length();
        int dot = s.indexOf('.');
        if (dot >= 0) end = Math.min(end, dot);
        int at = s.indexOf('@');
        if (at >= 0) end = Math.min(end, at);
        s = s.substring(0, end).trim();
        Matcher contract = CONTRACT_PATTERN.matcher(s);
        return contract.matches() ? contract.group(1) : s;
    }


    /** The quantity followed by the instrument type, or "contracts" when no
     *  type is given. */
    public static String formatQuantity(int quantity, String instrumentType) {
        // A null or empty type gives "contracts". The noun is never changed to match the quantity.
        String noun = instrumentType == null || instrumentType.isEmpty()
                ? "contracts" : instrumentType;
        return quantity + " " + noun;
    }

}
