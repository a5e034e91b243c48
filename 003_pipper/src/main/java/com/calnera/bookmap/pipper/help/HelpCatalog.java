/*
 * Holds the help content as fixed data and resolves a name to its pages. sectionTitles gives the
 * top-level names, and topicItems gives the sub-topic names under a chosen section. A caller
 * passes either kind of name to findSections, which returns HelpSection objects; each holds a tree
 * of HelpEntry title and text pairs, with nested choices as children. Pages for Plan, Live,
 * Visual, HUD, Voice and Tilt are built in this class, and every other name goes to builders in
 * PlaybookHelp, AnalyticsHelp, HelpPages or HelpCatalog2. Every section title and every topic
 * listed here has a case in findSections. Nothing is cached: each call builds new unmodifiable
 * lists.
 */
package com.calnera.bookmap.pipper.help;

import java.util.List;

/**
 * Help catalog: the section titles, the topic lists of each section and the help entries
 * shown for a selected section or topic.
 */
public final class HelpCatalog {
  /**
   * A named group of help entries. Both fields are final and the entry list is unmodifiable, so a
   * section cannot change after it is built; a page is changed by editing the builder method that
   * creates it.
   */
  public static final class HelpSection {
    /**
     * Heading shown for the group. findSections never looks at it; it matches only the section or
     * topic string passed in, so renaming a heading here does not affect lookup.
     */
    private final String title;
    /**
     * Top-level entries, kept in the order the builder passes them to the constructor.
     */
    private final List<HelpEntry> entries;

    /**
     * Private, so sections are created only through newSection. Varargs lets the builders list
     * entries inline.
     */
    private HelpSection(String title, HelpEntry... entries) {
      this.title = title;
      // List.of gives an unmodifiable list and throws NullPointerException if the array or any
      // element is null. A null entry therefore fails while the page is being built, not later
      // while it is displayed.
      this.entries = List.of(entries);
    }

    public String getTitle() {
      return title;
    }

    /**
     * Returns the unmodifiable list itself; add, remove or set calls on it throw
     * UnsupportedOperationException.
     */
    public List<HelpEntry> getEntries() {
      return entries;
    }
  }

  /**
   * One help item: a title, its explanatory text and optional child items, which form a tree. In
   * the builders of this class the children are one level deep. They list the named choices of the
   * parent setting, such as the four Lock in options or the four tilt sensitivity presets.
   */
  public static final class HelpEntry {
    private final String title;
    /**
     * Plain prose. Where a longer entry needs paragraphs, the string holds a \n\n break, as in
     * Emergency stop and the Clear hotkey entry, so the display has to keep line breaks.
     */
    private final String text;
    /**
     * For a leaf entry this is an empty list, not null. A call without trailing varargs passes an
     * empty array to List.of.
     */
    private final List<HelpEntry> children;

    /**
     * Private like the section constructor; newEntry is the only way in.
     */
    private HelpEntry(String title, String text, HelpEntry... children) {
      this.title = title;
      this.text = text;
      // Same null rule as for sections: a null child makes List.of throw NullPointerException
      // here.
      this.children = List.of(children);
    }

    public String getTitle() {
      return title;
    }

    public String getText() {
      return text;
    }

    /**
     * Unmodifiable. An empty list marks a leaf entry with no choices.
     */
    public List<HelpEntry> getChildren() {
      return children;
    }
  }

  /**
   * Private constructor: the class only holds static builders and lookups and is never
   * instantiated.
   */
  private HelpCatalog() {}

  /**
   * Package-private, so only code in this package can build entries. It passes its arguments
   * straight to the private constructor.
   */
  static HelpEntry newEntry(String title, String text, HelpEntry... children) {
    return new HelpEntry(title, text, children);
  }

  /**
   * Package-private counterpart of newEntry for sections, with the same null rule on the entries.
   */
  static HelpSection newSection(String title, HelpEntry... entries) {
    return new HelpSection(title, entries);
  }

  /**
   * Top-level names in the order of the returned list. Each string is also a case label in
   * findSections. Renaming one here without renaming its case makes findSections throw
   * IllegalArgumentException for that name.
   */
  public static List<String> sectionTitles() {
    // Unmodifiable; a caller that wants to reorder or extend it must copy it first.
    return List.of(
        "Plan",
        "Live",
        "Visual",
        "HUD",
        "Voice",
        "Tilt",
        "Trade Log",
        "Instruments",
        "Trade Markup",
        "Diagnostics",
        "About");
  }

  /**
   * Returns the sub-topics under a section. Plan, Live, Visual, Voice, Tilt, Diagnostics, About
   * and any unknown name get an empty list. A null argument also gets an empty list, because each
   * test calls equals on the literal rather than on the argument.
   */
  public static List<String> topicItems(String section) {
    // Trade Log has sixteen topics, more than any other section. Each of them has its own case in
    // findSections.
    if ("Trade Log".equals(section))
      return List.of(
          "Trade Log window",
          "Calendar",
          "Review editor",
          "Trade Notes",
          "Export CSV",
          "Add trade by hand",
          "Lock Plan After Close",
          "Rule correction",
          "Screenshots",
          "Screenshot details",
          "Setup types",
          "Stats controls",
          "Stats session filter",
          "Chart analysis",
          "Playbook",
          "Examples");
    // Instruments has a single topic, so the list holds one string.
    if ("Instruments".equals(section)) return List.of("Opening context availability");
    if ("Trade Markup".equals(section)) return List.of("Markup colors", "Trade markup details");
    // Playbook and Examples also appear under Trade Log. findSections maps each name to one page
    // whatever section it came from, so both sections show the same content for those two topics.
    if ("HUD".equals(section)) return List.of("HUD controls", "Calculator", "Playbook", "Examples");
    // Empty rather than null, so callers can loop over the result without a null check.
    return List.of();
  }

  /**
   * Resolves a section or topic name to its pages. Section and topic names share one switch, so
   * each name must be unique across both lists. Java rejects duplicate case labels at compile
   * time, and a topic named like a section would show that section's pages.
   */
  public static List<HelpSection> findSections(String section) {
    // A switch on a String throws NullPointerException for a null argument before any case is
    // tested, unlike topicItems, which returns an empty list for null. Matching is exact and
    // case-sensitive, so "trade log" falls to the default branch.
    return switch (section) {
      // Plan, Live, Visual, HUD, Voice and Tilt are built by the static methods below in this
      // class. Every other case delegates to a builder in another help class.
      case "Plan" -> planSections();
      case "Live" -> liveSections();
      case "Visual" -> visualSections();
      case "HUD" -> hudSections();
      // Reached from both the HUD and the Trade Log topic lists.
      case "Playbook" -> PlaybookHelp.setupHelpTopics();
      case "Examples" -> PlaybookHelp.examplesHelpTopics();
      // Trade Log's Chart analysis topic is served by the analytics help builder rather than
      // HelpPages.
      case "Chart analysis" -> AnalyticsHelp.analyticsHelpTopics();
      // This case and the next two serve HUD and Trade Markup topics; the topic string, not the
      // page title, is the key.
      case "HUD controls" -> HelpPages.hudControlsHelp();
      case "Calculator" -> HelpPages.calculatorHelp();
      case "Trade markup details" -> HelpPages.savedTradeDetailsHelp();
      case "Voice" -> voiceSections();
      case "Tilt" -> tiltSections();
      // HelpCatalog2.tradeLogHelp is the section-level page. The "Trade Log window" topic below
      // goes to HelpPages.tradeLogHelp, a method of the same name in a different class.
      case "Trade Log" -> HelpCatalog2.tradeLogHelp();
      case "Instruments" -> HelpCatalog2.instrumentHelp();
      case "Trade Markup" -> HelpCatalog2.markupHelp();
      case "Diagnostics" -> HelpCatalog2.diagnosticsHelp();
      case "About" -> HelpCatalog2.aboutHelp();
      case "Trade Log window" -> HelpPages.tradeLogHelp();
      case "Calendar" -> HelpPages.reviewCalendarHelp();
      case "Calendar colors" -> HelpPages.calendarColorsHelp();
      case "Review editor" -> HelpPages.selectedTradeReviewHelp();
      case "Trade Notes" -> HelpPages.tradeNotesHelp();
      case "Export CSV" -> HelpPages.exportCsvHelp();
      case "Add trade by hand" -> HelpPages.addTradeByHandHelp();
      case "Lock Plan After Close" -> HelpPages.lockPlanAfterCloseHelp();
      case "Rule correction" -> HelpPages.correctRuleBreakFlagHelp();
      case "Screenshots" -> HelpPages.editableImagesHelp();
      case "Screenshot details" -> HelpPages.editScreenshotDetailsHelp();
      case "Setup types" -> HelpPages.setupListValidationHelp();
      case "Opening context availability" -> HelpPages.openingContextHelp();
      case "Markup colors" -> HelpPages.perElementSwatchesHelp();
      case "Stats controls" -> HelpPages.statsHeaderHelp();
      case "Stats session filter" -> HelpPages.statsSessionFilterHelp();
      // Any name without a case fails at once, with the name in the message. This includes a title
      // added to sectionTitles or topicItems without a matching case.
      default -> throw new IllegalArgumentException("Unknown Help section: " + section);
    };
  }

  /**
   * Five sections for the Plan tab: size and levels, risk, exits, lock in and the chart hint.
   * Ranges in the texts, such as 1–100,000 ticks or $1–$10,000,000 in $25 steps, are prose only.
   * Nothing here enforces them, so a limit changed in the settings code must be changed in this
   * text by hand.
   */
  static List<HelpSection> planSections() {
    // The Risk $/point entry has eleven children: an Auto choice plus ten instruments with their
    // dollar value per point. hudSections builds the same ten instrument entries again as separate
    // objects under Override $/pt favorites. Editing a value here leaves that copy unchanged.
    return List.of(
        newSection(
            "Plan Setup · Size and levels",
            newEntry(
                "Stop (ticks)",
                "Set the distance from entry to the plan’s stop, in ticks. A tick is the instrument’s smallest price change. Range 1–100,000. This also sets the default for the next tracked trade; an open trade keeps its plan."),
            newEntry(
                "Target (ticks)",
                "Set the distance from entry to the plan’s target, in ticks (1–100,000). This is a reference line, not an order. It also sets the default for the next tracked trade."),
            newEntry(
                "Contracts",
                "Set how many contracts the plan represents, from 1–100,000. Risk-neutral sizing calculates this number when enabled, so manual entry is disabled. An actual tracked position uses its fills rather than this planned count."),
            newEntry(
                "Contracts to RN",
                "Number of contracts the plan uses for exits that make the remaining position risk neutral (RN). Here, risk neutral means the profit already taken covers the loss at the remaining stop; it does not guarantee a profit after fees or slippage. Range 1–100,000. Also sets the default for the next tracked trade."),
            newEntry(
                "Risk $/point",
                "Money value of one price point per contract, remembered per symbol. This is the same preset as the HUD’s Override $/pt choice. It affects planning; to use it for live P&L too, enable Override $/pt in the HUD readout. It does not change prices or order size.",
                newEntry("Auto (from chart)", "Use the contract details supplied by the chart."),
                newEntry("ES  E-mini S&P  $50", "$50 per point per contract."),
                newEntry("MES  Micro S&P  $5", "$5 per point per contract."),
                newEntry("NQ  E-mini Nasdaq  $20", "$20 per point per contract."),
                newEntry("MNQ  Micro Nasdaq  $2", "$2 per point per contract."),
                newEntry("YM  E-mini Dow  $5", "$5 per point per contract."),
                newEntry("MYM  Micro Dow  $0.50", "$0.50 per point per contract."),
                newEntry("GC  Gold  $100", "$100 per point per contract."),
                newEntry("MGC  Micro Gold  $10", "$10 per point per contract."),
                newEntry("CL  Crude  $1000", "$1,000 per point per contract."),
                newEntry("MCL  Micro Crude  $100", "$100 per point per contract."))),
        newSection(
            "Risk",
            newEntry(
                "Risk-neutral sizing",
                "Work out how many contracts fit the plan’s dollar risk budget at its current stop distance. While on, Contracts is calculated for you; moving the stop can change that count. This sizes the displayed plan, not an order."),
            newEntry(
                "Risk budget ($)",
                "Set the dollar risk budget used by Risk-neutral sizing to calculate the plan’s contracts. Range $1–$10,000,000, in $25 steps. This does not place or size an order."),
            newEntry(
                "Emergency stop",
                "Use the drawn stop as an Emergency stop and show a separate Planned exit line for where you intend to exit manually. Crossing the Planned exit line alone does not give the trade an F grade.\n\nWhen an exit fill arrives, Pipper records whether its price was better or worse than the Planned exit at that moment; a separate comparison shows its profit or loss from entry. Moving the line later does not change that saved comparison. Older fills can lack these details, and an exit recorded as Other does not prove you clicked manually. Risk-neutral uses stop risk from working stop orders when available, otherwise the drawn stop; it does not use the Planned exit line."),
            newEntry(
                "Planned exit (ticks)",
                "Available only with Emergency stop on. Set the distance from entry to your intended manual exit, in ticks (1–100,000). This is a reference line, not an order or a replacement for your protective stop. Achieved R still uses the risk recorded at the start of the trade, even if you later move this line.")),
        newSection(
            "Exits",
            newEntry(
                "Scale-out ladder",
                "Show projected exits at several prices rather than a single target. These contract counts and prices are for planning; Pipper does not submit target orders."),
            newEntry(
                "Last contract is a runner",
                "Leave the last contract as a runner rather than treating it as a missing target. The same choice appears on Live. It does not add, cancel or move an order."),
            newEntry(
                "Align projected RN target(s) to guide",
                "Move the plan’s projected risk-neutral (RN) targets to the gold risk-neutral guide. This changes the projection on the chart, not working orders.")),
        newSection(
            "Lock in",
            newEntry(
                "Lock the plan automatically",
                "Default Off. The clock starts at the first fill and uses Replay time in Replay, so pausing Replay pauses it. At expiry, Pipper records working orders as they stand. Lock in and Re-lock still work; changes apply from the next trade.",
                newEntry("Off", "Lock only when you choose Lock in."),
                newEntry("after 30 seconds", "Record the plan after 30 seconds."),
                newEntry("after 60 seconds", "Record the plan after 60 seconds."),
                newEntry("after 2 minutes", "Record the plan after two minutes."))),
        newSection(
            "Chart hint",
            newEntry(
                "Risk-neutral hint",
                "Show a faint marker where projected exits first cover the stop loss on the contracts left open. Pipper counts the nearest exits first. This marker can differ from the gold risk-neutral guide."),
            newEntry(
                "Always show risk-neutral hint",
                "Available only while Risk-neutral hint is on. On keeps the faint marker visible even when it overlaps the gold guide. Off hides it when the two are at the same price. This changes visibility only.")));
  }

  /**
   * Five sections for the Live tab: tracking, risk limits, account balance, the Clear hotkey
   * safety setting and chart badges. The Max risk / trade text gives its formula. A 4-point stop
   * at $50 per point on 2 contracts is 4 × 50 × 2 = $400, which warns against any nonzero limit
   * below $400. In Percent mode, 2% of a $50,000 balance gives a $1,000 limit, and Approaching at
   * 80 then warns at $800.
   */
  static List<HelpSection> liveSections() {
    // The two fill-matching texts share one example that must stay consistent. Average price: (100
    // + 110) / 2 = 105, so selling one at 120 banks 15 and leaves one at 105. FIFO closes the 100
    // lot, banking 20 and leaving 110. Selling the last one at 120 adds 15 or 10, giving the 30
    // points the FIFO text states either way.
    return List.of(
        newSection(
            "Live trade tracking (read only)",
            newEntry(
                "Fill matching",
                "Choose the entry-fill matching recorded for new trades and shown in Review > More detail. Open trades keep their choice. Broker settings, trade logging, the drawn plan, R, risk-neutral and excursion references are unchanged. New trade still assigns exits to the trade-around before the core; matching works inside each assigned trade. Missing older matching facts stay unrecorded.",
                newEntry(
                    "Average price",
                    "The default. An exit uses the volume-weighted average entry of the quantity still open in that trade. Buy one at 100 and one at 110, then sell one at 120: entry 105, 15 total points banked, and one remaining at 105."),
                newEntry(
                    "FIFO (oldest entry first)",
                    "First in, first out: use the oldest entry quantity still open in the trade, in the order Pipper received fills. In the same example: entry 100, 20 points banked, one remaining at 110. Selling the remainder at 120 gives the same 30 total points before fees under either method. This does not guarantee your broker uses the same allocation.")),
            newEntry(
                "Tracked position",
                "Pipper works out the open position from fills it receives while running. This tracked position exists only for the current session and is not saved. Removing Pipper, restarting Bookmap or losing the feed can leave it missing or incomplete. Check your trading platform’s position panel for your actual position. Pro is required for this tracking; an open tracked position can be from a real account, Sim or Replay."),
            newEntry(
                "Auto-detect live trades (draw on chart)",
                "Draw an analysis plan from the position Pipper is tracking, even if you did not draw a plan first. Entry follows the average fill price; the default stop, targets and ladder use the number of contracts held. The drawing follows changes in size and disappears when the position closes. Turning this off removes the automatic drawings and brings back any drawn plans kept behind them. Orders are unchanged."),
            newEntry(
                "Warn when the position isn't protected",
                "Show warnings for a missing stop, stops covering only part of the position, too few exit orders to reach risk neutral, or missing targets. Pipper checks the working orders it sees; it does not supply protection itself."),
            newEntry(
                "Pulse critical alerts",
                "Animate only missing-stop, partial-stop and unprotected warnings. Default off. Other warnings remain still."),
            newEntry(
                "Last contract is a runner",
                "The same setting as Plan. A chosen runner is not counted as needing a target order.")),
        newSection(
            "Risk limits",
            newEntry(
                "Warnings only",
                "A risk or loss limit of zero is off. Pipper warns about enabled limits and gives a trade that breaks one an F grade; it cannot prevent the order or loss. Simply crossing a Planned exit reference is different and does not by itself mean a limit was broken."),
            newEntry(
                "Max risk / trade ($)",
                "Warn when |entry − stop| × dollars per point × contracts exceeds this amount, for the open position or projected plan. Range $0–$10,000,000; step $25. Zero is off."),
            newEntry(
                "Max daily loss (session) ($)",
                "Warn when the realized loss tracked during this Pipper session reaches this dollar amount. Range $0–$10,000,000, in $25 steps; zero is off. The tracked total resets when Pipper reloads or Bookmap restarts. It is not your account’s saved full-day loss total."),
            newEntry(
                "Daily-loss limit is",
                "Choose the basis. A percent limit is inactive without a known live or manual balance.",
                newEntry("Dollars ($)", "Use the fixed dollar limit above."),
                newEntry(
                    "Percent of balance (%)",
                    "Use the percentage below multiplied by the live broker balance, or the manual fallback.")),
            newEntry(
                "Max daily loss (% of bal)",
                "Used only in Percent mode. Range 0–100%; step 0.25. For example, 2 means 2% of the known balance. Zero is off."),
            newEntry(
                "Approaching at (%)",
                "Warn when the session loss reaches this percentage of the active daily-loss limit, then again at the limit. Range 10–100%, in steps of five percentage points. For example, 80 warns at $800 of a $1,000 limit. No warning is calculated when the limit is off."),
            newEntry(
                "Order-action warning",
                "This HUD edition does not expose Order actions. The older warning text is not an available enable switch; tracking and risk limits do not place, block, change or cancel orders.")),
        newSection(
            "Account balance",
            newEntry(
                "Show account balance on the HUD",
                "Show Acct $ using the broker’s live balance when supplied, otherwise the manual amount. With neither, show unavailable rather than inventing a balance."),
            newEntry(
                "Manual balance ($)",
                "Fallback only: a live broker balance always wins. Range $0–$1,000,000,000; step $500. Zero means no manual balance. Also supplies percent daily-loss limits when needed.")),
        newSection(
            "Safety",
            newEntry(
                "Lock Clear hotkey during a live trade",
                "On (default): ignore the Clear hotkey while Pipper tracks an open position on the selected chart. Off: press Clear twice within 1.5 seconds to remove that instrument’s tracked position and chart levels from Pipper.\n\nThis does not close your actual position or cancel orders. A parked drawn plan returns if there is one. With no tracked position, Clear still removes the drawn plan.")),
        newSection(
            "Chart badges for live trades",
            newEntry(
                "Live stop badge",
                "Choose what the stop label says about contracts covered by stop orders on a tracked position. The stop label on a drawn plan still shows its contract count. If your font cannot show the symbols, Pipper uses readable letters instead.",
                newEntry("Off", "Price only."),
                newEntry("Missing (✕N)", "Count contracts still needing a stop; show a check when covered."),
                newEntry("Covered (C/N)", "Show protected contracts out of the total."),
                newEntry("Stops in (✓C)", "Count protected contracts.")),
            newEntry(
                "Why not risk neutral",
                "Explain what is missing before a tracked position can be treated as risk neutral: enough stop coverage, and enough exit orders to cover the remaining stop risk. A drawn plan keeps its simple not-risk-neutral label.",
                newEntry("Off", "Only the badge."),
                newEntry("Inline on badge", "Add a short reason."),
                newEntry("Missing only", "List unmet requirements."),
                newEntry("Checklist", "Show both requirements and whether each is met.")),
            newEntry(
                "Dim badge offset (%)",
                "While a position is tracked, Pipper fades any drawn plan kept behind it. Move that plan’s labels left of the tracked position’s labels by this percentage of chart width. Higher values make a larger gap; the tracked position’s labels stay put."),
            newEntry(
                "Dim plan opacity (%)",
                "Set how visible the faded drawn plan’s lines and labels remain while a position is tracked. Range 0–100%. Zero hides them; higher values make them brighter.")));
  }

  /**
   * Two sections for the Visual tab: zone shading and chart label positions. The four per-line
   * children of Position per line depend on the parent text's rule that zero inherits the main
   * badge column, so that sentence has to stay if the children stay terse.
   */
  static List<HelpSection> visualSections() {
    // Each text here says it changes display only, in line with the other display settings.
    return List.of(
        newSection(
            "Risk and reward zones",
            newEntry(
                "Shade risk / reward zones",
                "Show the drawn risk and reward areas. This is display only; levels, quantities, alerts and orders do not change."),
            newEntry(
                "Zone opacity (%)",
                "Shading strength from 0–100%. Zero is transparent. The chart previews changes as you drag; the value saves when dragging settles.")),
        newSection(
            "Chart label position",
            newEntry(
                "Badge column %",
                "Horizontal position of the badge column as a percentage of chart width. Lower moves left; higher moves right. You can also drag the small rectangular grip beside a line left or right. Drag it up or down to adjust that line’s price. Moving the column changes labels, not prices."),
            newEntry(
                "Position per line",
                "Optional positions for individual price labels. Zero inherits the main badge column.",
                newEntry("Entry %", "Entry-label position."),
                newEntry("Stop %", "Stop-label position."),
                newEntry("Target %", "Target-label position."),
                newEntry("RN %", "Risk-neutral-label position."))));
  }

  /**
   * Seven sections for the HUD tab: readout units, R:R colors, windows, the restore button,
   * readout rows, color schemes and the Override $/pt favorites.
   */
  static List<HelpSection> hudSections() {
    return List.of(
        newSection(
            "HUD readout",
            newEntry(
                "Show $ amounts (off = points / ticks)",
                "Choose dollar display for the HUD. Turning it off shows distances in points/ticks; it does not change fills, risk calculations or the separate trade-card unit choice."),
            newEntry(
                "Trade card amounts",
                "Units for the closed-trade card; default Both. Separate from Show $ above.",
                newEntry("Dollars", "Dollar amounts."),
                newEntry("Points", "Price points."),
                newEntry(
                    "Ticks", "Ticks where a usable tick size is known; otherwise points."),
                newEntry("Both", "Dollars and points.")),
            newEntry(
                "Text size (pt)",
                "Pipper text size from 9\u201330 points. A\u2212 and A+ on the HUD use the same setting and stop at these limits.")),
        newSection(
            "R:R colors",
            newEntry(
                "R:R warn below",
                "Set when a low reward-to-risk (R:R) number receives warning colors. Range 0.1–10, in 0.1 steps. This changes the display, not the trade’s grade or risk."),
            newEntry(
                "R:R good at / above",
                "Set when a reward-to-risk (R:R) number receives favorable colors. Range 0.1–20, in 0.1 steps. The color is a display aid, not a promised result."),
            newEntry(
                "R:R shows",
                "Choose which reward-to-risk (R:R) number appears larger on Target R:R and Planned R:R. For example, 2:1 means projected reward is twice the stop risk. The other number appears smaller when the two differ.",
                newEntry(
                    "All exits combined",
                    "Default. Every exit’s reward, weighted by contracts, divided by stop risk."),
                newEntry(
                    "Farthest target",
                    "Farthest target reward divided by stop risk."))),
        newSection(
            "Windows",
            newEntry(
                "Floating info window",
                "Show the main floating HUD. Closing a window changes visibility, not the underlying trade record."),
            newEntry(
                "Floating readout box (entry, stop, target, risk, reward, R:R)",
                "Show the separate live readout and its per-symbol Override $/pt controls."),
            newEntry(
                "Floating trade-results box (per-leg exits)",
                "Show a separate movable box with the results of each partial exit from the trade being reviewed. Default off. Right-click it to choose Day totals or Close. Older trades without saved partial-exit details say that the details are unavailable."),
            newEntry(
                "Separate HUD window per instrument",
                "Show each instrument with an active plan or tracked position in its own HUD window. Off (default) keeps the instruments together in the main HUD. Each separate window remembers its position."),
            newEntry(
                "Auto-hide the main window while per-instrument HUDs are open",
                "Available only with separate per-instrument HUDs; default on. Hide the main window while those windows carry the content. It returns for closed-trade review, critical warnings, or when the last separate HUD closes."),
            newEntry("Open Settings on startup", "Open Settings on the next add-on load. Default off.")),
        newSection(
            "Restore button",
            newEntry(
                "Show Pipper restore button while HUD is closed",
                "Keep a small way back to the HUD when it is closed."),
            newEntry("Show HUD on trade entry", "Restore the HUD when a new trade opens."),
            newEntry("Pulse risk warnings", "Make the small HUD restore button’s risk warning pulse."),
            newEntry(
                "Color-vision-safe warnings",
                "Use alternative warning colors on the small HUD restore button. Words and symbols still identify the warning."),
            newEntry(
                "Show R:R on restore launcher",
                "Show the reward-to-risk (R:R) number on the small HUD restore button."),
            newEntry(
                "Pipper restore button size",
                "Set the size of the small button that brings the HUD back. This does not change trade size or chart prices."),
            newEntry(
                "Show the round launcher while the HUD is open",
                "Keep the launcher available alongside the open HUD.")),
        newSection(
            "Show in readout",
            newEntry(
                "Trade ledger (started / hit / open / banked / risk)",
                "Show the tracked trade’s starting size, target fills, contracts still open, profit already taken and remaining stop risk."),
            newEntry(
                "Risk / reward $ lines", "Show the dollar risk and reward rows."),
            newEntry(
                "Entry / Stop / Target prices",
                "Show the price rows for the displayed plan or tracked position."),
            newEntry(
                "Show closed-trade review (past performance)",
                "Show the closed review and history arrows. Hiding them does not stop internal tracking; turning this back on reveals session history again."),
            newEntry(
                "Show Setup and quick review dropdowns in HUD",
                "Show Setup and quick-review choices on the HUD card. Changes apply to the trade displayed on that card.")),
        newSection(
            "Colors",
            newEntry(
                "Color scheme",
                "Palette for profit/loss, direction and R:R. Warning text remains meaningful independently of color.",
                newEntry("Classic (red/green)", "Use red and green for loss/gain and down/up values."),
                newEntry(
                    "Blue / Orange", "Use blue and orange for loss/gain and down/up values."),
                newEntry(
                    "Monochrome (grayscale)",
                    "Use shades of gray for loss/gain and down/up values."),
                newEntry(
                    "Blue / Amber", "Use blue and amber for loss/gain and down/up values."),
                newEntry("Calm", "Use the muted color palette."))),
        newSection(
            "Override $/pt favorites",
            newEntry(
                "Favorite instruments",
                "Choose instruments shown first in the readout’s Override $/pt dropdown. ES and MES are the defaults. Auto is always present; unselected instruments remain under All instruments…. This changes menu order, not contract economics.",
                newEntry("ES  E-mini S&P  $50", "$50 per point per contract."),
                newEntry("MES  Micro S&P  $5", "$5 per point per contract."),
                newEntry("NQ  E-mini Nasdaq  $20", "$20 per point per contract."),
                newEntry("MNQ  Micro Nasdaq  $2", "$2 per point per contract."),
                newEntry("YM  E-mini Dow  $5", "$5 per point per contract."),
                newEntry("MYM  Micro Dow  $0.50", "$0.50 per point per contract."),
                newEntry("GC  Gold  $100", "$100 per point per contract."),
                newEntry("MGC  Micro Gold  $10", "$10 per point per contract."),
                newEntry("CL  Crude  $1000", "$1,000 per point per contract."),
                newEntry("MCL  Micro Crude  $100", "$100 per point per contract."))));
  }

  /**
   * Three sections for the Voice tab: the master switch with voice choice and test, the per-alert
   * switches, and rate, volume, repeat interval, instrument naming and Check 6 options.
   */
  static List<HelpSection> voiceSections() {
    // Titles marked (critical) carry that word only as text; this list assigns no priority itself.
    // The entries split into alerts that speak once and those that repeat. With an Announce
    // interval of 30, a warning that is still active repeats every 30 seconds, while once-only
    // alerts such as Target hit ignore the interval. Rate runs −10 to 10 and Volume 0 to 100.
    return List.of(
        newSection(
            "Voice alerts",
            newEntry(
                "Enable voice alerts",
                "Turn automatic spoken alerts on or off. Default off. Turning it off also disables the dependent voice settings and Test voice; Check 6 stays available. Automatic alerts need real-time data and a speaker mode other than Muted; Replay does not trigger them. Alerts about a tracked position also need Pro position tracking."),
            newEntry(
                "Voice",
                "Choose an installed Windows voice. If a saved voice is no longer installed, Pipper uses the system default.",
                newEntry("(System default)", "Use Windows’ default voice."),
                newEntry(
                    "Installed voice names",
                    "Voices installed in Windows on this computer. Different computers can offer different voices.")),
            newEntry(
                "Test voice",
                "Speak a sample with the selected voice, rate and volume. The sample can play without an open position or real-time market data.")),
        newSection(
            "Which alerts speak",
            newEntry(
                "Stop orders missing (critical)",
                "Warn when the position has no protective stop orders."),
            newEntry(
                "Partial stop cover (critical)",
                "Warn when stops cover fewer contracts than the position."),
            newEntry(
                "Over-exit (flip risk)",
                "Repeat a critical warning when limit orders to close the position total more contracts than are open. If all fill, they could close the position and open one in the opposite direction."),
            newEntry(
                "Target hit",
                "Speak once when a profit-taking limit order fills after resting away from the market for at least 1.5 seconds. An order that closes immediately is reported differently."),
            newEntry(
                "Order filled",
                "Speak once when a market order or a limit order that can fill immediately reduces the position but leaves some contracts open. A resting profit target uses Target hit instead; closing the position uses the flat or risk-off alert."),
            newEntry(
                "Stop orders cover more than your position (after a target)",
                "Warn after a target fill leaves excess stop coverage. Pipper reports it; this switch does not cancel the extra stops."),
            newEntry(
                "Risk off (flat, no orders)",
                "Announce that the position is closed and no orders remain working."),
            newEntry(
                "Risk neutral reached",
                "Speak once when profit already taken covers the stop loss on the contracts still open under Pipper’s risk-neutral calculation."),
            newEntry(
                "Over-stop (flip risk)",
                "Repeat a critical warning when stop orders to close the position total more contracts than are open. If all fill, they could close the position and open one in the opposite direction."),
            newEntry(
                "No exit order",
                "Repeat an informational alert when contracts that need target orders have none. A contract you chose to leave as a runner is excluded."),
            newEntry(
                "No risk-neutral order",
                "Repeat an informational alert when the exit orders for a position of more than one contract would not take enough profit to cover the remaining stop risk."),
            newEntry(
                "Stop hit (critical)",
                "Speak once when a stop order fills against the position. If the position closes but an order remains, also warn that it could open a new position."),
            newEntry(
                "Flat with orphan orders (critical)",
                "Warn when the position is closed but orders remain that could open a new one. This alert can speak in Critical-only mode and while a closed-trade review card is displayed."),
            newEntry(
                "Adding order (critical)",
                "Warn when a working order could add contracts in the same direction and leave the larger position without enough stop coverage."),
            newEntry(
                "Trade risk over max (critical)",
                "Warn above an enabled Max risk / trade value. Does not block or size orders."),
            newEntry(
                "Daily loss limit (critical)",
                "Warn approaching and exceeding the enabled session loss limit. The session total resets on reload."),
            newEntry(
                "Entry alert",
                "Speak once when a new position opens from flat, meaning no position was open beforehand. Default Off.",
                newEntry("Off", "Silent."),
                newEntry("Position on", "Say Position on."),
                newEntry("Long / Short", "Include the new direction."))),
        newSection(
            "More voice options",
            newEntry("Rate", "Speech speed from −10 (slow) to 10 (fast)."),
            newEntry("Volume", "Speech volume from 0–100."),
            newEntry(
                "Announce interval (sec)",
                "Wait this many seconds before repeating a warning that is still active. Range 5–3,600 seconds, in steps of five. Fill alerts that speak once do not use this repeat interval."),
            newEntry(
                "Say instrument",
                "Choose when a spoken position or coaching alert begins with the instrument name.",
                newEntry(
                    "Auto (when multiple instruments live)",
                    "Name the instrument while Pipper tracks open positions in at least two instruments."),
                newEntry("Always", "Name the instrument even with only one position.")),
            newEntry(
                "Check 6 reads",
                "Choose what the Check 6 button or the Bookmap action Pipper: Check 6 reads aloud. This requested reading works even when automatic alerts are off, muted or waiting for real-time data.",
                newEntry(
                    "Full snapshot",
                    "The position, stop coverage, targets and risk-neutral status."),
                newEntry("Warnings only", "Only active cautions."))));
  }

  /**
   * Three sections for the Tilt tab: the switch and sensitivity preset, the individual signals
   * with their thresholds, and the response when tilt fires.
   */
  static List<HelpSection> tiltSections() {
    // The preset children list the five thresholds in the same order: losses, re-entry window,
    // contract increase, trades per hour and percent of the daily-loss limit. The revenge window
    // scales by two and by half. With 30 seconds, a market entry up to 60 seconds after a losing
    // exit counts, but a resting limit entry only up to 15. This class holds only the wording, so
    // changing a number here changes the text, not the preset.
    return List.of(
        newSection(
            "Tilt detection",
            newEntry(
                "Enable tilt detection",
                "Use recent tracked trades to show possible discipline warning signs, with optional speech and a cooldown reminder. Off hides these Tilt messages. Tilt detection cannot stop you placing or changing orders."),
            newEntry(
                "Sensitivity preset",
                "Set the five main thresholds together. Changing one of those thresholds switches the preset to Custom. Gave-back run (pts) and Flip clears the revenge flag remain independent.",
                newEntry(
                    "Conservative",
                    "Later signals: 4 losses, 15-second re-entry window, 2-contract increase, over 12 trades/hour, 90% of daily-loss limit."),
                newEntry(
                    "Moderate",
                    "Default: 3 losses, 30 seconds, 1 contract, over 8 trades/hour, 80% of limit."),
                newEntry(
                    "Aggressive",
                    "Earlier signals: 2 losses, 60 seconds, 1 contract, over 5 trades/hour, 60% of limit."),
                newEntry("Custom", "Keep your individual thresholds."))),
        newSection(
            "Signals",
            newEntry("Losing streak", "Watch consecutive losing trades."),
            newEntry("Losses in a row", "Consecutive-loss threshold, 1–20."),
            newEntry(
                "Revenge re-entry",
                "Watch a quick entry after a losing exit. Market entries count up to twice the configured window; resting limits within half."),
            newEntry(
                "Within (seconds)",
                "Set the time after a losing exit used to check for quick re-entry. Range 1–600 seconds, in five-second steps. Market entries count within twice this time; resting limit entries count within half."),
            newEntry(
                "Flip clears the revenge flag",
                "A flip closes a position and opens one in the opposite direction in the same fill. On clears the current revenge re-entry warning for the new position. Off keeps it until its time window ends. A losing flip can still count when checking a later re-entry."),
            newEntry("Size escalation", "Watch increased size after a loss."),
            newEntry(
                "Contracts up by", "Minimum contract increase over the prior losing trade, 1–100."),
            newEntry(
                "Overtrading", "Watch the count of trades closing in the rolling last hour."),
            newEntry(
                "Trades / hour over",
                "Show an overtrading signal when more than this number of trades close within the last hour. Range 1–100."),
            newEntry(
                "Discipline breaks",
                "Watch a tracked trade without a drawn stop. Giving back a favorable run is a separate calm observation."),
            newEntry(
                "Gave-back run (pts)",
                "Show a calm note when the trade moved at least this many price points in your favor but you kept less than one quarter of that move. Range 1–1,000 points; default 10. It works with or without a drawn stop and does not change the sensitivity preset."),
            newEntry(
                "Daily-loss proximity",
                "Use the daily-loss limit from Live; inactive without an enabled limit."),
            newEntry(
                "At (% of limit)",
                "Show the proximity signal when the session loss reaches this percentage of the daily-loss limit. Range 1–100%, in five-percentage-point steps.")),
        newSection(
            "When tilt fires",
            newEntry(
                "Action",
                "Choose the visible response. Neither option blocks trading.",
                newEntry("Warn only", "HUD indication and optional speech."),
                newEntry(
                    "Soft cooldown",
                    "Also show a timed cooling-down banner and countdown.")),
            newEntry(
                "Cooldown (minutes)",
                "Duration from 1–240 minutes. A visual/voice reminder, not a trading lock."),
            newEntry(
                "Speak tilt alerts",
                "When voice alerts are enabled, also speak when several discipline warning signs occur together or a cooldown starts.")));
  }
}
