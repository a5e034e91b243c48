/*
 * Builds and owns the Swing input rows for a missed trade: optional source rows (date, Eastern
 * time, instrument, price), setup and bucket choices, the entry, stop, target and contract plan
 * fields, a live preview label and the outcome controls. create lays these rows onto the caller's
 * panel, fills them from the trade, and wires listeners that keep the single Target field and the
 * comma-separated Targets field in step and refresh the preview on each plan edit. Each seedable
 * field keeps its starting value under a client property, so reseed refreshes only untouched
 * fields and buildPlan can hand back the stored plan when nothing changed. fillTrade later reads
 * every field back into a target trade and calls buildPlan for the plan.
 */
package com.calnera.bookmap.pipper.missed;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * Owns the source and plan form fields for the missed-trade tab,
 * the layout of the rows, the build of the form state, the build of the
 * level plan when the stored one was edited, the validation preview, and
 * the field lookup by key.
 */
public final class MissedTradeForm
{
    /**
     * Seeding, reseeding and parseInstant all read and write wall-clock date and time in this
     * zone, which matches the "Time (ET)" label.
     */
    private static final java.time.ZoneId easternZone = java.time.ZoneId.of( "America/New_York" );
    /**
     * Client-property key holding each field's baseline: the seeded text for text fields and the
     * instrument editor, and an Integer index for the bucket box. isUnedited and reseed compare
     * against it.
     */
    private static final String SEEDED_KEY = "missedSeededText";

    /** The bucket values, in the order of the bucket box. */
    private static final String[] MODES = { "live", "sim", "replay" };

    /** The result-series order. */
    private static final TradeResult.Outcome[] OUTCOMES =
    { TradeResult.Outcome.WINNER,
      TradeResult.Outcome.LOSER,
      TradeResult.Outcome.UNKNOWN };

    /** The trade the form was built from. */
    private final MissedTrade trade;

    /** Whether the date, time, instrument and price rows exist. */
    private final boolean seeded;

    /** The date field. */
    private final JTextField dateField;

    /** The time field. */
    private final JTextField timeField;

    /** The price field. */
    private final JTextField priceField;

    /** The entry field. */
    private final JTextField entryField;

    /** The stop field. */
    private final JTextField stopField;

    /** The rn field. */
    private final JTextField rnField;

    /** The targets field. */
    private final JTextField targetsField;

    /** The contracts field. */
    private final JTextField contractsField;

    /** The dollars field. */
    private final JTextField dollarsField;

    /** The instrument box. */
    private final JComboBox<String> instrumentBox;

    /** The setup box. */
    private final JComboBox<String> setupBox;

    /** The bucket box. */
    private final JComboBox<String> bucketBox;

    /** The outcome box. */
    private final JComboBox<String> outcomeBox;

    /** The measured button. */
    private final JRadioButton measuredButton;

    /** The enter myself button. */
    private final JRadioButton enterMyselfButton;

    /**
     * Creates a new MissedTradeForm.
     */
    private MissedTradeForm( MissedTrade trade
                           , boolean seeded
                           , JTextField dateField
                           , JTextField timeField
                           , JComboBox<String> instrumentBox
                           , JTextField priceField
                           , JComboBox<String> setupBox
                           , JComboBox<String> bucketBox
                           , JTextField entryField
                           , JTextField stopField
                           , JTextField rnField
                           , JTextField targetsField
                           , JTextField contractsField
                           , JRadioButton measuredButton
                           , JRadioButton enterMyselfButton
                           , JComboBox<String> outcomeBox
                           , JTextField dollarsField )
    {
        // The constructor is private, and create is the only code here that calls it. The date,
        // time, instrument and price fields arrive as null when seeded is false, so code that
        // touches them must check seeded first.
        this.trade = trade;
        this.seeded = seeded;
        this.dateField = dateField;
        this.timeField = timeField;
        this.instrumentBox = instrumentBox;
        this.priceField = priceField;
        this.setupBox = setupBox;
        this.bucketBox = bucketBox;
        this.entryField = entryField;
        this.stopField = stopField;
        this.rnField = rnField;
        this.targetsField = targetsField;
        this.contractsField = contractsField;
        this.measuredButton = measuredButton;
        this.enterMyselfButton = enterMyselfButton;
        this.outcomeBox = outcomeBox;
        this.dollarsField = dollarsField;
    }

    /**
     * Adds the form rows to the panel and returns the form.
     * @param panel form panel
     * @param trade missed trade subject
     * @param classification result classification
     * @param inputSettled whether the backtest input has settled
     * @param setupNames setup strategies
     * @param seedingPlaceholder first setup entry, standing for no setup
     * @param instruments instruments
     * @param seeded whether the source rows are shown
     * @param formatter formatter
     * @param configure configure
     * @param translate translate
     * @param seedMilliseconds timestamp in milliseconds for the seed
     * @return form instance
     */
    public static MissedTradeForm create( JPanel panel
                              , MissedTrade trade
                              , TradeStateClassifier.Classification classification
                              , boolean inputSettled
                              , List<String> setupNames
                              , String seedingPlaceholder
                              , List<String> instruments
                              , boolean seeded
                              , DoubleFunction<String> formatter
                              , Consumer<JTextComponent> configure
                              , Function<String,String> translate
                              , long seedMilliseconds )
    {
        // Every row panel uses the host panel's background so that the added rows blend into it.
        Color background = panel.getBackground();

        // Source rows exist only for seeded entries.
        JTextField dateField = null;
        JTextField timeField = null;
        JTextField priceField = null;
        JComboBox<String> instrumentBox = null;
        // The source rows are built and added only when seeded is true, so the order of rows on
        // the panel differs between seeded and unseeded forms.
        if ( seeded )
        {
            // The seed instant is turned into an Eastern date and an HH:mm time, so a given
            // instant shows the same wall time whatever the machine's zone.
            java.time.ZonedDateTime zoned =
                    java.time.Instant.ofEpochMilli( seedMilliseconds )
                                     .atZone( easternZone );
            dateField = newField( zoned.toLocalDate().toString(), 10, configure );
            timeField = newField( zoned.toLocalTime()
                                       .format( java.time.format.DateTimeFormatter
                                                  .ofPattern( "HH:mm" ) )
                                , 5
                                , configure );
            // These baselines are recorded after the text is set. Any edit the user makes
            // afterwards makes isUnedited false and protects the field from reseed.
            dateField.putClientProperty( SEEDED_KEY, dateField.getText() );
            timeField.putClientProperty( SEEDED_KEY, timeField.getText() );
            // The box is editable so the user can type an instrument that is not in the list.
            // fillTrade reads the editor text rather than the selected item.
            instrumentBox =
                    new com.calnera.bookmap.pipper.ui.PlaceholderComboBox<>();
            instrumentBox.setEditable( true );
            if ( instruments != null )
                for ( String instrument : instruments )
                    instrumentBox.addItem( instrument );
            if ( trade.instrument != null )
                instrumentBox.setSelectedItem( trade.instrument );
            // The baseline is taken from the editor after the selection, so it matches exactly
            // what reseed will later read back from the editor.
            Object instrumentText = instrumentBox.getEditor().getItem();
            instrumentBox.putClientProperty
                    ( SEEDED_KEY
                    , instrumentText == null ? ""
                                             : instrumentText.toString() );
            // The price field starts blank and gets no baseline; only fillTrade reads it.
            priceField = newField( "", 10, configure );
            panel.add( row( background
                          , labeledRow( background, "Date", dateField )
                          , labeledRow( background, "Time (ET)", timeField )
                          , labeledRow( background, "Instrument", instrumentBox )
                          , labeledRow( background, "Price", priceField ) ) );
        }

        // The first setup entry stands for no setup.
        JComboBox<String> setupBox = new com.calnera.bookmap.pipper.ui.PlaceholderComboBox<>();
        // Index 0 is the placeholder. fillTrade maps any selected index of 0 or less to a null
        // setup.
        setupBox.addItem( seedingPlaceholder );
        if ( setupNames != null )
        {
            for ( String name : setupNames )
            {
                // Names are trimmed and blank names are skipped. Duplicate names are not filtered
                // out.
                if ( name != null && !name.trim().isEmpty() )
                    setupBox.addItem( name.trim() );
            }
        }
        if ( trade.setup != null )
        {
            @SuppressWarnings( "unchecked" )
            DefaultComboBoxModel<String> model =
                    ( DefaultComboBoxModel<String> ) setupBox.getModel();
            // A stored setup that is no longer in the list is appended, so the selection can still
            // show it instead of falling back to the placeholder.
            if ( model.getIndexOf( trade.setup ) < 0 )
                setupBox.addItem( trade.setup );
            setupBox.setSelectedItem( trade.setup );
        }
        JComboBox<String> bucketBox = new com.calnera.bookmap.pipper.ui.PlaceholderComboBox<>();
        // The box entries follow the order of MODES, so fillTrade can map the selected index
        // straight back to the stored bucket value.
        for ( String value : MODES )
            bucketBox.addItem( MissedText.modeText( value ) );
        String bucket = FeedSource.sourceOf( trade );
        bucketBox.setSelectedItem( MissedText.modeText(
                FeedSource.isKnownSource( bucket ) ? bucket : "sim" ) );
        // The bucket baseline is the selected index rather than text. reseed compares indexes to
        // decide whether the user changed the bucket.
        bucketBox.putClientProperty( SEEDED_KEY, Integer.valueOf
                ( bucketBox.getSelectedIndex() ) );
        panel.add( row( background
                      , labeledRow( background, "Setup:", setupBox )
                      , labeledRow( background, "Bucket:", bucketBox ) ) );

        // Formatted numbers are shown with a dot as the decimal separator.
        LevelSpec plan = trade.plan;
        // Plan prices are shown with a dot decimal whatever the locale, going through the caller's
        // formatter first. For example, "1234,5" from a comma locale becomes "1234.5".
        DoubleFunction<String> planformat =
                value -> toDotDecimal( formatter.apply( value ) );
        JTextField entryField = newField
                ( plan == null ? "" : formatOrBlank( plan.startPrice, planformat )
                , 9, configure );
        JTextField stopField = newField
                ( plan == null ? "" : formatOrBlank( plan.stopPrice, planformat )
                , 9, configure );
        // RN is left blank when the stored plan has stopIndex 0, even if rnPrice holds a finite
        // value.
        JTextField rnField = newField( plan == null || plan.stopIndex == 0
                                           ? ""
                                           : formatOrBlank( plan.rnPrice, planformat )
                                     , 9, configure );
        // All the plan's levels are joined into one field as "a, b, c", one price for each
        // contract.
        JTextField targetsField = newField
                ( plan == null ? "" : formatTargets( plan, planformat ), 18, configure );
        targetsField.setToolTipText
                ( translate.apply( "One price per contract, separated by commas." ) );
        // Contracts shows the plan's maxIndex. It stays blank without a plan, and buildPlan and
        // previewText then default it to the number of targets.
        JTextField contractsField = newField
                ( plan == null ? "" : String.valueOf( plan.maxIndex ), 4, configure );
        // The baselines are taken after all five plan fields are filled. That lets buildPlan
        // detect "nothing edited" and return the stored plan instance.
        for ( JTextField field : new JTextField[]
        { entryField, stopField, rnField, targetsField, contractsField } )
            field.putClientProperty( SEEDED_KEY, field.getText() );

        // The single target field covers simple trades; RN and per-contract targets sit in a toggled row.
        JTextField targetField = newField( singleTarget( targetsField.getText() )
                                         , 9, configure );
        // The target field is not kept as a member. It is stored on entryField under a client
        // property so that fieldFor("target") can return it.
        targetField.setName( "missedTarget" );
        entryField.putClientProperty( "missedTargetField", targetField );
        JToggleButton moreButton = new JToggleButton
                ( "RN and each contract's exit" );
        moreButton.setName( "missedTargetMore" );
        JPanel planMorePanel = row( background
                                   , labeledRow( background, "RN", rnField )
                                   , labeledRow( background, "Targets", targetsField ) );
        planMorePanel.setName( "missedTargetExits" );
        // The extra row starts open when the plan exits a contract at RN (stopIndex above 0), or
        // when Targets holds prices that the single field cannot show. For example, "5000, 5010"
        // gives an empty single target with non-blank targets, so the row opens.
        boolean keepOpen = plan != null
                && ( plan.stopIndex > 0
                     || singleTarget( targetsField.getText() ).isEmpty()
                        && !targetsField.getText().trim().isEmpty() );
        moreButton.setSelected( keepOpen );
        planMorePanel.setVisible( keepOpen );
        // Toggling shows or hides the RN and Targets row, then revalidates and repaints so that
        // the wrap layout reflows.
        moreButton.addActionListener( event ->
        {
            planMorePanel.setVisible( moreButton.isSelected() );
            planMorePanel.revalidate();
            panel.revalidate();
            panel.repaint();
        } );
        panel.add( row( background
                      , labeledRow( background, "Entry", entryField )
                      , labeledRow( background, "Stop", stopField )
                      , labeledRow( background, "Target", targetField )
                      , labeledRow( background, "Contracts", contractsField )
                      , moreButton ) );
        panel.add( planMorePanel );
        // A one-element array works as a mutable flag shared by both lambdas. It stops a
        // programmatic setText in one field from firing the other field's listener back again.
        boolean[] syncingPlanFields = new boolean[ 1 ];
        com.calnera.bookmap.pipper.journal2.PanelFactory.addChangeListener
                ( targetField, () ->
        {
            // Set while the other listener is writing, so only edits made by the user propagate.
            if ( syncingPlanFields[ 0 ] )
                return;
            syncingPlanFields[ 0 ] = true;
            try
            {
                String wanted = targetField.getText().trim();
                // Typing in Target replaces the whole Targets list with that one price. For
                // example, typing 5010 over "5000, 5005" leaves "5010". The write is skipped when
                // Targets already reduces to the same text.
                if ( !wanted.equals( singleTarget( targetsField.getText() ) ) )
                    targetsField.setText( wanted );
            }
            finally
            {
                syncingPlanFields[ 0 ] = false;
            }
        } );
        com.calnera.bookmap.pipper.journal2.PanelFactory.addChangeListener
                ( targetsField, () ->
        {
            if ( syncingPlanFields[ 0 ] )
                return;
            syncingPlanFields[ 0 ] = true;
            try
            {
                // Editing Targets to mixed prices clears Target, because singleTarget returns "".
                // Equal prices put their first text into Target.
                String common = singleTarget( targetsField.getText() );
                if ( !common.equals( targetField.getText().trim() ) )
                    targetField.setText( common );
            }
            finally
            {
                syncingPlanFields[ 0 ] = false;
            }
        } );

        // The preview follows every plan field edit.
        JLabel error = new JLabel( " " );
        com.calnera.bookmap.pipper.ui.HtmlLabels.autoFit( error, 300 );
        error.setName( "missedPreview" );
        // The measured cost comes from the stored plan's minGap. It is NaN without a plan or when
        // minGap is not finite.
        double measuredCost = plan == null || !Double.isFinite( plan.minGap )
                ? Double.NaN : plan.minGap;
        // The preview reads the current text of all five plan fields on every run, so it needs no
        // state of its own.
        Runnable validate = () -> error.setText
                ( previewText( entryField.getText(), stopField.getText()
                             , rnField.getText(), targetsField.getText()
                             , contractsField.getText(), measuredCost ) );
        for ( JTextField field : new JTextField[]
        { entryField, stopField, rnField, targetsField, contractsField } )
            com.calnera.bookmap.pipper.journal2.PanelFactory.addChangeListener( field, validate );
        // Run once now so the label matches the fields that were just filled, before any edit
        // happens.
        validate.run();
        error.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
        panel.add( error );
        JRadioButton measuredButton = new JRadioButton( "Measured" );
        JRadioButton enterMyselfButton = new JRadioButton( "Enter it myself" );
        measuredButton.setOpaque( false );
        enterMyselfButton.setOpaque( false );
        // The group keeps the two choices exclusive; fillTrade stores a manual result only when
        // "Enter it myself" is selected.
        ButtonGroup outcomeGroup = new ButtonGroup();
        outcomeGroup.add( measuredButton );
        outcomeGroup.add( enterMyselfButton );
        // The label shows the classifier's result next to the Measured choice. Its tooltip
        // explains how that result was measured.
        JLabel measuredText = new JLabel
                ( MissedText.outcomeText( classification, inputSettled ) );
        measuredText.setToolTipText
                ( translate.apply( MissedText.measurementText( classification ) ) );
        // The entry order Winner, Loser, Unknown must match OUTCOMES, because fillTrade turns the
        // selected index straight into an outcome.
        JComboBox<String> outcomeBox = new com.calnera.bookmap.pipper.ui.PlaceholderComboBox<>
                ( new String[] { "Winner", "Loser", "Unknown" } );
        JTextField dollarsField = newField( "", 8, configure );
        // Starting with no selection means fillTrade stores no manual result until the user picks
        // an outcome.
        outcomeBox.setSelectedIndex( -1 );
        if ( trade.manual != null )
        {
            enterMyselfButton.setSelected( true );
            // The stored outcome is mapped back to an index. Any outcome other than WINNER or
            // LOSER selects Unknown.
            outcomeBox.setSelectedIndex( trade.manual.outcome == TradeResult.Outcome.WINNER ? 0
                                       : trade.manual.outcome == TradeResult.Outcome.LOSER ? 1 : 2 );
            // A non-finite stored value leaves the dollars field blank, and parseNumber turns a
            // blank field into NaN when it is saved.
            if ( Double.isFinite( trade.manual.value ) )
                dollarsField.setText( formatPrice( trade.manual.value ) );
        }
        else if ( seeded )
        {
            // A seeded entry without a manual result cannot choose Measured, so the user starts on
            // "Enter it myself".
            enterMyselfButton.setSelected( true );
            measuredButton.setEnabled( false );
        }
        else
        {
            // An unseeded trade without a manual result defaults to the measured outcome.
            measuredButton.setSelected( true );
        }
        panel.add( row( background
                      , new JLabel( "Outcome:" )
                      , measuredButton
                      , measuredText
                      , enterMyselfButton
                      , outcomeBox ) );
        panel.add( row( background
                      , labeledRow( background, "Missed dollars (optional)", dollarsField ) ) );

        // The panel now holds every row, and the returned form gives access to the fields for
        // reading them back.
        return new MissedTradeForm( trade, seeded, dateField, timeField
                                  , instrumentBox, priceField, setupBox
                                  , bucketBox, entryField, stopField, rnField
                                  , targetsField, contractsField
                                  , measuredButton, enterMyselfButton
                                  , outcomeBox, dollarsField );
    }

    /**
     * Re-applies a new timestamp, instrument and bucket to the seeded fields the user has not changed.
     *
     * @param seedMilliseconds the bar close or click instant in epoch milliseconds
     * @param instrument the loaded instrument name
     * @param bucket the actual source bucket
     */
    void reseed( long seedMilliseconds, String instrument, String bucket )
    {
        // Unseeded forms have no source fields to refresh.
        if ( !seeded )
            return;
        java.time.ZonedDateTime zoned =
                java.time.Instant.ofEpochMilli( seedMilliseconds )
                                 .atZone( easternZone );
        // Each field is rewritten only if it still holds its last seed, and its baseline then
        // moves to the new text. A later reseed therefore keeps working until the user edits the
        // field.
        if ( isUnedited( dateField ) )
        {
            dateField.setText( zoned.toLocalDate().toString() );
            dateField.putClientProperty( SEEDED_KEY, dateField.getText() );
        }
        if ( isUnedited( timeField ) )
        {
            timeField.setText( zoned.toLocalTime()
                                    .format( java.time.format
                                               .DateTimeFormatter.ofPattern( "HH:mm" ) ) );
            timeField.putClientProperty( SEEDED_KEY, timeField.getText() );
        }
        // Read from the editor, because the box is editable and typed text is not always a
        // selected item.
        Object currentInstrument = instrumentBox.getEditor().getItem();
        // The instrument is replaced only while the editor text equals the text recorded at the
        // last seed.
        if ( instrument != null && currentInstrument != null
             && currentInstrument.toString().equals
                    ( instrumentBox.getClientProperty( SEEDED_KEY ) ) )
        {
            // The new instrument need not be in the list; the baseline is taken again from the
            // editor afterwards.
            instrumentBox.setSelectedItem( instrument );
            Object instrumentText = instrumentBox.getEditor().getItem();
            instrumentBox.putClientProperty
                    ( SEEDED_KEY
                    , instrumentText == null ? ""
                                             : instrumentText.toString() );
        }
        // The bucket changes only when the new source is known and the selected index still equals
        // the recorded baseline index.
        if ( bucket != null && FeedSource.isKnownSource( bucket )
             && bucketBox.getSelectedIndex()
                == ( ( Integer ) bucketBox.getClientProperty
                         ( SEEDED_KEY ) ).intValue() )
        {
            bucketBox.setSelectedItem( MissedText.modeText( bucket ) );
            bucketBox.putClientProperty( SEEDED_KEY, Integer.valueOf
                    ( bucketBox.getSelectedIndex() ) );
        }
    }

    // --- form state ---------------------------------------------------------

    /**
     * Writes the fields back into the target trade. The manual result is stored only when "Enter it myself" is
     * selected with an outcome chosen; otherwise it is cleared.
     */
    public void fillTrade( MissedTrade target, long seedMilliseconds
                          , double measurementRate )
    {
        // Source fields are written back only for seeded forms; otherwise the target keeps its own
        // ts, instrument and price.
        if ( seeded )
        {
            // An unparseable date or time falls back to the seed instant rather than failing.
            target.ts = parseInstant( dateField.getText()
                                    , timeField.getText(), seedMilliseconds );
            // Blank instrument text is saved as null, and other text is trimmed.
            Object instrument =
                    instrumentBox.getEditor().getItem();
            target.instrument = instrument == null
                                    || instrument.toString().trim().isEmpty()
                              ? null : instrument.toString().trim();
            target.price = parseNumber( priceField.getText() );
        }
        // An index outside MODES, such as -1 with nothing selected, is saved as "sim".
        int modeIndex = bucketBox.getSelectedIndex();
        target.bucket = modeIndex >= 0 && modeIndex < MODES.length
                      ? MODES[ modeIndex ] : "sim";
        // Index 0, the placeholder, and -1 both give a null setup.
        target.setup = setupBox.getSelectedIndex() <= 0 ? null
                                                        : ( String )
                                                          setupBox.getSelectedItem();

        target.editedMs = TimestampClamp.clampRange( seedMilliseconds, trade.editedMs );
        // measurementRate is handed to buildPlan as its second argument, which becomes minGap only
        // when there is no stored plan.
        target.plan = buildPlan( seedMilliseconds, measurementRate );
        int outcomeIndex = outcomeBox.getSelectedIndex();
        // A manual result needs "Enter it myself" and a chosen outcome. Choosing Measured, or
        // leaving the outcome empty, clears any stored manual result.
        if ( enterMyselfButton.isSelected() && outcomeIndex >= 0
             && outcomeIndex < OUTCOMES.length )
        {
            // The dollars field may be blank, which gives NaN. The time passed to the clamp comes
            // from the trade's previous manual result, or 0 when there was none.
            target.manual = new TradeResult
                    ( OUTCOMES[ outcomeIndex ]
                    , parseNumber( dollarsField.getText() )
                    , TimestampClamp.clampRange
                            ( seedMilliseconds
                            , trade.manual == null ? 0L : trade.manual.time ) );
        }
        else
        {
            target.manual = null;
        }
    }

    /**
     * Builds the {@link LevelSpec} from the form. Untouched fields return the stored plan unchanged, no price values
     * at all means no plan, and a plan equal to the stored one returns the stored instance.
     */
    LevelSpec buildPlan( long seedMilliseconds, double clickPrice )
    {
        // When all five plan fields still equal their baselines, the stored plan object itself is
        // returned, so saving without edits cannot change it.
        if ( trade.plan != null && isUnedited( entryField )
             && isUnedited( stopField ) && isUnedited( rnField )
             && isUnedited( targetsField ) && isUnedited( contractsField ) )
        {
            return trade.plan;
        }
        // Blank or malformed fields parse to NaN, and the targets list to an empty array.
        double entry = parseNumber( entryField.getText() );
        double stop = parseNumber( stopField.getText() );
        double rn = parseNumber( rnField.getText() );
        double[] targets = parseNumbers( targetsField.getText() );
        // Contracts is clamped to 1..999 and defaults to the target count, or 1 when there are no
        // targets. For example, a blank field with targets "5000, 5010" gives 2, "0" gives 1 and
        // "1500" gives 999.
        int contracts = ( int ) Math.max( 1, Math.min
                ( 999, Math.round( orElse( parseNumber
                                            ( contractsField.getText() )
                                 , targets.length == 0 ? 1 : targets.length ) ) ) );
        // When every price field is empty the trade has no plan, even if Contracts holds a number.
        if ( Double.isNaN( entry ) && Double.isNaN( stop )
             && Double.isNaN( rn ) && targets.length == 0 )
            return null;

        // Without a stored plan, one contract exits at RN when RN is set and there are at least two contracts.
        LevelSpec existing = trade.plan;
        // A stored plan supplies its own stopIndex. Without one, the value is 1 only when RN is
        // set and there are at least two contracts.
        int maxIndex = existing != null
                ? existing.stopIndex
                : !Double.isNaN( rn ) && contracts >= 2 ? 1 : 0;
        // The fourth argument is 0 whenever RN is blank and at least 1 otherwise. For example, RN
        // with one contract and no stored plan still gives 1. A stored plan's minGap wins over
        // clickPrice.
        LevelSpec built = new LevelSpec( entry, stop, rn, Double.isNaN( rn ) ? 0
                                                        : Math.max( 1, maxIndex )
                                       , targets, contracts
                                       , existing != null ? existing.minGap : clickPrice
                                       , "entered"
                                       , TimestampClamp.clampRange
                                               ( seedMilliseconds
                                               , existing == null ? 0L : existing.time ) );
        // When the rebuilt plan is sameAs the stored one, the stored instance is kept, so
        // identical edits keep the original object.
        return existing != null && existing.sameAs( built ) ? existing : built;
    }

    /** Returns the first target text when every parsed target is the same price, else an empty string. */
    static String singleTarget( String raw )
    {
        // The comparison uses parsed values, so "5000" and "5000.0" count as the same price.
        double[] values = parseNumbers( raw );
        if ( values.length == 0 )
            return "";
        for ( double value : values )
        {
            // One differing price makes the result "", so "5000, 5010" gives an empty single
            // target.
            if ( value != values[ 0 ] )
                return "";
        }
        // The original text of the first non-blank part is returned rather than a reformatted
        // number, so the Target field keeps what the user typed. The split uses the same
        // separators as parseNumbers.
        for ( String part : raw.split
                ( com.calnera.bookmap.pipper.ui.LocaleNumbers.usesCommaDecimal()
                  ? com.calnera.bookmap.pipper.ui.LocaleNumbers.separatorPattern( true )
                  : "[,;\\s]+" ) )
        {
            // Leading separators produce empty parts, which are skipped; for example ", 5000"
            // yields "5000".
            if ( !part.trim().isEmpty() )
                return part.trim();
        }
        return "";
    }

    /** Preview text for the entered plan; blank until both entry and stop are numbers. */
    static String previewText( String entry, String stop, String rn
                             , String targets, String contracts
                             , double measuredCost )
    {
        // Every field is parsed the same way buildPlan parses it, so the preview matches what
        // would be saved.
        double entryPrice = parseNumber( entry );
        double stopPrice = parseNumber( stop );
        double rnPrice = parseNumber( rn );
        double[] targetPrices = parseNumbers( targets );
        // A single space, rather than an empty string, keeps the label's height while entry or
        // stop is missing.
        if ( Double.isNaN( entryPrice ) || Double.isNaN( stopPrice ) )
            return " ";
        // The contract count uses buildPlan's clamp and default, 1..999, falling back to the
        // target count.
        int count = ( int ) Math.max( 1, Math.min
                ( 999, Math.round( orElse( parseNumber( contracts )
                    , targetPrices.length == 0 ? 1 : targetPrices.length ) ) ) );
        // The draft is never stored; it exists only so crossesLevel can be checked. Its fourth
        // argument is 1 when RN is set and there are at least two contracts.
        LevelSpec draft = new LevelSpec( entryPrice, stopPrice, rnPrice
                , !Double.isNaN( rnPrice ) && count >= 2 ? 1 : 0
                , targetPrices, count, measuredCost, "entered", 0L );
        // && binds before ||. The summary is shown when there are neither targets nor RN, or when
        // crossesLevel holds. The risk passed on is the distance from entry to stop, for example
        // |100 - 98| = 2.
        if ( targetPrices.length <= 0
             && Double.isNaN( rnPrice )
             || draft.crossesLevel() )
        {
            return TradeReportText.riskSummary
                    ( count, Math.abs( entryPrice - stopPrice ), measuredCost );
        }
        // Reached when targets or RN exist and the draft does not pass crossesLevel.
        return "The stop and targets do not fit one side";
    }

    // --- parsing and layout helpers -----------------------------------------

    /**
     * True while a seeded field still holds its seeded text -- i.e. the user has not touched it,
     * so a later source change may safely refresh the value.
     */
    private static boolean isUnedited( JTextField field )
    {
        // A field with no baseline has a null property, so it always counts as edited.
        return field.getText().equals( field.getClientProperty( SEEDED_KEY ) );
    }

    /**
     * Parses a date and Eastern time together. Invalid input returns the fallback timestamp.
     */
    static long parseInstant( String dateText, String timeText
                            , long fallback )
    {
        try
        {
            // Expects an ISO date and a time such as HH:mm, read as Eastern wall time.
            return java.time.LocalDate.parse( dateText.trim() )
                                      .atTime( java.time.LocalTime
                                                 .parse( timeText.trim() ) )
                                      .atZone( easternZone )
                                      .toInstant()
                                      .toEpochMilli();
        }
        catch ( Exception unparseable )
        {
            // Any exception, including a null text, gives the fallback.
            return fallback;
        }
    }

    /**
     * Parses a number, ignoring a dollar sign and, in dot-decimal locales, grouping commas. Blank, invalid or
     * non-finite input gives NaN.
     */
    static double parseNumber( String raw )
    {
        // Null or blank gives NaN, which callers treat as "not entered".
        if ( raw == null || raw.trim().isEmpty() )
            return Double.NaN;
        try
        {
            // The dollar sign is removed anywhere in the text, not only at the start.
            String value = raw.trim().replace( "$", "" );
            // In dot-decimal locales every comma is removed, so "$1,234.50" gives 1234.5.
            // Comma-decimal locales go through LocaleNumbers.normalize instead.
            value = com.calnera.bookmap.pipper.ui.LocaleNumbers.usesCommaDecimal()
                  ? com.calnera.bookmap.pipper.ui.LocaleNumbers.normalize( value )
                  : value.replace( ",", "" );
            double result = Double.parseDouble( value );
            // Infinity and NaN are mapped to NaN, so a finite result always means a usable number.
            return Double.isFinite( result ) ? result : Double.NaN;
        }
        catch ( NumberFormatException unparseable )
        {
            return Double.NaN;
        }
    }

    /**
     * Reads a list of numbers. Commas, semicolons, and ordinary whitespace separate entries; malformed numbers
     * are skipped, and at most 16 values are kept.
     */
    static double[] parseNumbers( String raw )
    {
        // Null or blank input gives an empty array, never null.
        if ( raw == null || raw.trim().isEmpty() )
            return new double[ 0 ];
        List<Double> result = new ArrayList<>();
        // Splitting happens before parseNumber sees the text, so in dot-decimal locales a grouping
        // comma separates entries: "1,234" gives 1 and 234.
        for ( String part : raw.split
                ( com.calnera.bookmap.pipper.ui.LocaleNumbers.usesCommaDecimal()
                  ? com.calnera.bookmap.pipper.ui.LocaleNumbers.separatorPattern( true )
                  : "[,;\\s]+" ) )
        {
            double value = parseNumber( part );
            // Parts beyond the first 16 finite values are dropped; unparseable parts do not use up
            // a slot.
            if ( Double.isFinite( value ) && result.size() < 16 )
                result.add( Double.valueOf( value ) );
        }
        double[] targets = new double[ result.size() ];
        for ( int i = 0; i < targets.length; i++ )
            targets[ i ] = result.get( i ).doubleValue();
        return targets;
    }

    /**
     * Only NaN is replaced; parseNumber already turns infinities into NaN.
     */
    private static double orElse( double value, double fallback )
    {
        return Double.isNaN( value ) ? fallback : value;
    }

    /** Replaces the current locale's decimal separator with a dot. */
    static String toDotDecimal( String formatted )
    {
        // A null formatter result becomes an empty field.
        if ( formatted == null )
            return "";
        // The default FORMAT locale is used, the same one the caller's formatter would normally
        // follow.
        char separator = java.text.DecimalFormatSymbols.getInstance
                ( Locale.getDefault( Locale.Category.FORMAT ) )
                .getDecimalSeparator();
        // Only the decimal separator is swapped; grouping characters are left as they are.
        return separator == '.' ? formatted
                                : formatted.replace( separator, '.' );
    }

    /** Leaves an unknown numeric field empty instead of showing a placeholder. */
    private static String formatOrBlank
            ( double value, DoubleFunction<String> format )
    {
        // Non-finite values give "" rather than text such as "NaN".
        return Double.isFinite( value ) ? format.apply( value ) : "";
    }

    /** Keeps per-contract prices together in the single textual field. */
    private static String formatTargets
            ( LevelSpec plan, DoubleFunction<String> format )
    {
        List<String> values = new ArrayList<>();
        // One formatted entry is produced for each level from levelAt, joined by a comma and a
        // space, so parseNumbers can split the text back.
        for ( int i = 0; i < plan.levelCount(); i++ )
            values.add( format.apply( plan.levelAt( i ) ) );
        return String.join( ", ", values );
    }

    /**
     * Locale.US always gives a dot and two decimals, for example 12.5 gives "12.50".
     */
    private static String formatPrice( double value )
    {
        return String.format( Locale.US, "%.2f", ( double ) value );
    }

    /**
     * configure is optional; when given it sees every field before the field is added to a row.
     */
    private static JTextField newField( String initial, int width
                                      , Consumer<JTextComponent> configure )
    {
        JTextField field = new JTextField( initial, width );
        if ( configure != null )
            configure.accept( field );
        return field;
    }

    /**
     * Non-opaque, so the host panel's background shows through.
     */
    private static JPanel labeledRow( Color canvas, String label
                                    , Component field )
    {
        JPanel panel = com.calnera.bookmap.pipper.journal2
                                 .PanelFactory.createRowPanel( canvas, new JLabel( label ), field );
        panel.setOpaque( false );
        return panel;
    }

    /**
     * The components are added in argument order to a wrap panel with gaps of 8 and 4, aligned
     * left so the rows line up in the panel.
     */
    private static JPanel row( Color canvas, Component... components )
    {
        JPanel panel = com.calnera.bookmap.pipper.journal2
                                 .PanelFactory.createWrapPanel( canvas, 8, 4 );
        panel.setOpaque( false );
        panel.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
        for ( Component component : components )
            panel.add( component );
        // A zero-width strut is appended after the caller's components.
        panel.add( Box.createHorizontalStrut( 0 ) );
        return panel;
    }

    /**
     * The field for one form location, by key; null for an unknown key.
     */
    JComponent fieldFor( String key )
    {
        // Date, time and price return null on unseeded forms, as does any key not listed here.
        switch ( key )
        {
            case "entry": return entryField;
            case "stop": return stopField;
            case "rn": return rnField;
            case "targets": return targetsField;
            // The single Target field is found through the client property set in create, since
            // the form keeps no member for it.
            case "target": return ( JComponent )
                    entryField.getClientProperty( "missedTargetField" );
            case "contracts": return contractsField;
            case "dollars": return dollarsField;
            case "date": return dateField;
            case "time": return timeField;
            case "price": return priceField;
            default: return null;
        }
    }
}
