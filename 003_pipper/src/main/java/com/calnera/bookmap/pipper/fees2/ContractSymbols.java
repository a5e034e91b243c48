/*
 * Turns raw instrument strings into root symbols, readable names and base aliases. stripSuffix
 * cuts the text at the first '.' or '@'. rootSymbol builds on that: it uppercases the stem and
 * removes a trailing contract month code. displayName and spacedDisplayName look that root up in a
 * fixed name table. normalizeAlias works on its own and maps a few micro roots to their full-size
 * roots. Both tables are filled once in the static block and wrapped unmodifiable, so later
 * lookups only read them.
 */
package com.calnera.bookmap.pipper.fees2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Symbol-name helpers: root symbols, display names and micro-to-base aliases. */
public final class ContractSymbols {
  /**
   * The root group is reluctant, but matches() must cover the whole stem, so the group grows until
   * one month letter plus one or two digits ends the string. Example: "M2KH25" fails at "M" and
   * "M2" ("M2" followed by K needs a digit, not 'H'), then matches with root "M2K".
   */
  private static final Pattern PATTERN_CONTRACT_MONTH =
    Pattern.compile("([A-Z0-9]+?)[FGHJKMNQUVXZ][0-9]{1,2}");
  private static final Map<String, String> DISPLAY_NAMES;
  private static final Map<String, String> MICRO_TO_BASE;

  static {
    Map<String, String> names = new HashMap<>();
    names.put("ES", "ES");
    names.put("MES", "Micro ES");
    names.put("NQ", "NQ");
    names.put("MNQ", "Micro NQ");
    names.put("YM", "YM");
    names.put("MYM", "Micro YM");
    names.put("RTY", "RTY");
    names.put("M2K", "Micro Russell");
    names.put("GC", "Gold");
    names.put("MGC", "Micro Gold");
    names.put("SI", "Silver");
    names.put("SIL", "Micro Silver");
    names.put("HG", "Copper");
    names.put("MHG", "Micro Copper");
    names.put("PL", "Platinum");
    names.put("CL", "Crude");
    names.put("MCL", "Micro Crude");
    names.put("NG", "Nat Gas");
    names.put("HO", "Heating Oil");
    names.put("RB", "Gasoline");
    names.put("6E", "Euro");
    names.put("M6E", "Micro Euro");
    names.put("6B", "British Pound");
    names.put("M6B", "Micro British Pound");
    names.put("6J", "Yen");
    names.put("MJY", "Micro Yen");
    names.put("6A", "Aussie");
    names.put("M6A", "Micro Aussie");
    names.put("6C", "Canadian");
    names.put("MCD", "Micro Canadian");
    names.put("ZB", "Bonds");
    names.put("ZN", "Ten Year");
    names.put("ZF", "Five Year");
    names.put("ZT", "Two Year");
    names.put("UB", "Ultra Bond");
    names.put("ZC", "Corn");
    names.put("ZS", "Beans");
    names.put("ZW", "Wheat");
    names.put("ZL", "Bean Oil");
    names.put("ZM", "Bean Meal");
    names.put("BTC", "Bitcoin");
    names.put("MBT", "Micro Bitcoin");
    names.put("ETH", "Ether");
    names.put("MET", "Micro Ether");
    DISPLAY_NAMES = Collections.unmodifiableMap(names);

    // Only the four equity micros are mapped; other micro roots such as "MGC" pass through
    // normalizeAlias unchanged.
    Map<String, String> micro = new HashMap<>();
    micro.put("MES", "ES");
    micro.put("MNQ", "NQ");
    micro.put("MYM", "YM");
    micro.put("M2K", "RTY");
    MICRO_TO_BASE = Collections.unmodifiableMap(micro);
  }

  private ContractSymbols() {}

  /**
   * Cuts at whichever of '.' and '@' comes first. For example, "ESZ4.CME@X" gives "ESZ4". Null
   * gives "", and a string with neither character comes back whole.
   */
  public static String stripSuffix(String sym) {
    if (sym == null) return "";
    int end = sym.length();
    int dot = sym.indexOf('.');
    int shard = sym.indexOf('@');
    if (dot >= 0) end = Math.min(end, dot);
    if (shard >= 0) end = Math.min(end, shard);
    return sym.substring(0, end);
  }

  public static String displayName(String sym) {
    String root = rootSymbol(sym);
    if (root.isEmpty()) return "";
    String nice = DISPLAY_NAMES.get(root);
    return (nice != null) ? nice : root;
  }

  /**
   * Each word of two or more characters that are all A–Z has its letters separated by spaces, and
   * mixed-case words stay intact. For example, "Micro NQ" gives "Micro N Q", "ES" gives "E S", and
   * "Gold" is unchanged.
   */
  public static String spacedDisplayName(String sym) {
    String name = displayName(sym);
    if (name.isEmpty()) return name;
    String[] words = name.split(" ");
    StringBuilder out = new StringBuilder(name.length() * 2);
    for (String w : words) {
      if (out.length() > 0) out.append(' ');
      boolean allCapsShort = w.length() >= 2;
      for (int i = 0; allCapsShort && i < w.length(); i++) {
        char c = w.charAt(i);
        if (c < 'A' || c > 'Z') allCapsShort = false;
      }
      if (allCapsShort) {
        for (int i = 0; i < w.length(); i++) {
          if (i > 0) out.append(' ');
          out.append(w.charAt(i));
        }
      } else {
        out.append(w);
      }
    }
    return out.toString();
  }

  /**
   * Bare roots such as "M2K", "6E" or "ES" never match the month pattern, because no month letter
   * is followed by digits. That is why the name table is checked next. An unknown stem like "ABC1"
   * falls back to "ABC", and a stem starting with a digit comes back whole.
   */
  public static String rootSymbol(String sym) {
    String stem = stripSuffix(sym);
    if (stem.isEmpty()) return "";
    String upper = stem.toUpperCase(Locale.ROOT);
    Matcher m = PATTERN_CONTRACT_MONTH.matcher(upper);
    if (m.matches()) return m.group(1);
    // A known bare root, digits included, comes back whole.
    if (DISPLAY_NAMES.containsKey(upper)) return upper;
    // Without a month code, fall back to the leading letters.
    int letters = 0;
    while (letters < upper.length() && Character.isLetter(upper.charAt(letters))) letters++;
    return letters > 0 ? upper.substring(0, letters) : upper;
  }

  /**
   * Trims and uppercases before the lookup, so "  mes " becomes "ES". An unmapped alias comes back
   * trimmed and uppercased, and null stays null.
   */
  public static String normalizeAlias(String alias) {
    if (alias == null) return null;
    String str = alias.trim().toUpperCase(Locale.ROOT);
    return MICRO_TO_BASE.getOrDefault(str, str);
  }
}
