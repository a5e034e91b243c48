package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Statistics over a list of missed trades, their classifications and evaluations, with per-reason tallies.
 */
public final class TradeStats
{

    /** Counts for one reason label over its member trades. */
    public static final class Tally
    {
        /** The label. */
        public final String label;

        /** The count. */
        public final int count;

        /** The winning count. */
        public final int winCount;

        /** The losing count. */
        public final int lossCount;

        /** The unknown count. */
        public final int unknownCount;

        /** Summed R of the label's trades with a known evaluation; NaN when none. */
        public final double averageR;

        /** Creates a new Tally. */
        Tally( String label, int count, int winCount, int lossCount
             , int unknownCount, double averageR )
        {
            this.label = label;
            this.count = count;
            this.winCount = winCount;
            this.lossCount = lossCount;
            this.unknownCount = unknownCount;
            this.averageR = averageR;
        }
    }

    // --- totals -------------------------------------------------------------

    /** The total count. */
    public final int total;

    /** The winners count. */
    public final int winners;

    /** The losers count. */
    public final int losers;

    /** The unknown count. */
    public final int unknown;

    /** The count of trades with a known evaluation. */
    public final int active;

    /** Winners and losers without a known evaluation. */
    public final int skipped;

    /** The subset of {@link #skipped} whose evaluation status is NEEDS_FEES. */
    public final int needsFees;

    /** Summed R of the active trades; NaN when none. */
    public final double activeValue;

    /** Summed R of the active winners. */
    public final double winnerValue;

    /** Summed R of the active losers. */
    public final double loserValue;

    /** Summed positive fees of the active trades; NaN when none. */
    public final double riskTotal;

    /** Winners over winners plus losers; NaN when neither. */
    public final double winRate;

    /** The count of trades with a finite per-contract dollar value. */
    public final int dollarCount;

    /** The average per-contract dollars; NaN when none. */
    public final double averageDollars;

    /** Summed classified R of winners and losers; NaN when none. */
    public final double lastPrice;

    /** Whether any trade carries more than one reason label. */
    public final boolean hasOverlap;

    /** The reason tallies. */
    private final List<Tally> tallyList;

    /** The top list. */
    private final List<Tally> topList;

    /**
     * Creates a new TradeStats.
     */
    private TradeStats( int total, int winners, int losers, int unknown
                      , int active, int skipped, int needsFees
                      , double activeValue, double winnerValue
                      , double loserValue, double riskTotal
                      , int dollarCount, double dollarSum
                      , double lastPrice, boolean hasOverlap
                      , List<Tally> tallies )
    {
        this.total = total;
        this.winners = winners;
        this.losers = losers;
        this.unknown = unknown;
        this.active = active;
        this.skipped = skipped;
        this.needsFees = needsFees;
        this.activeValue = activeValue;
        this.winnerValue = winnerValue;
        this.loserValue = loserValue;
        this.riskTotal = riskTotal;
        // Unknowns do not count: 3 winners and 1 loser give 0.75.
        this.winRate = winners + losers > 0
                     ? ( double ) winners / ( winners + losers ) : Double.NaN;
        this.dollarCount = dollarCount;
        this.averageDollars = dollarCount > 0 ? dollarSum / dollarCount : Double.NaN;
        this.lastPrice = lastPrice;
        this.hasOverlap = hasOverlap;
        this.tallyList = Collections.unmodifiableList( tallies );

        // Only finite sums qualify. They are ordered highest first with ties by label, and at most
        // three are copied out of the sorted list.
        List<Tally> withWorth = new ArrayList<>();
        for ( Tally t : tallies )
            if ( Double.isFinite( t.averageR ) )
                withWorth.add( t );
        withWorth.sort( ( a, b ) ->
        {
            int byWorth = Double.compare( b.averageR, a.averageR );
            return byWorth != 0 ? byWorth
                                : a.label.compareToIgnoreCase( b.label );
        } );
        this.topList = Collections.unmodifiableList
                ( new ArrayList<>( withWorth.subList
                        ( 0, Math.min( 3, withWorth.size() ) ) ) );
    }

    /** Total minus active trades. */
    public int skippedCount()
    {
        return total - active;
    }

    /** Every reason tally, by count descending, then label. */
    public List<Tally> tallies()
    {
        return tallyList;
    }

    /** Top three reason tallies by summed R, descending. */
    public List<Tally> topTallies()
    {
        return topList;
    }

    // --- computation --------------------------------------------------------

    /**
     * Summarizes the trades with their classifications and evaluations, matched by index.
     *
     * @param trades the trades list
     * @param classifications result classification list
     * @param evaluations evaluation list
     * @param reasons resolver converting a stored tag key to its display text
     * @return trade stats instance
     */
    public static TradeStats summarize
            ( List<MissedTrade> trades, List<TradeStateClassifier.Classification> classifications
            , List<TradeEvaluator.Evaluation> evaluations
            , Function<String, String> reasons )
    {
        int total = trades == null ? 0 : trades.size();
        int wins = 0;
        int losses = 0;
        int unknowns = 0;
        int active = 0;
        int skipped = 0;
        int needsFees = 0;
        int dollarCount = 0;
        // These sums start as NaN so that "none" stays distinct from a real 0.0.
        double activeValue = Double.NaN;
        double winValue = Double.NaN;
        double lossValue = Double.NaN;
        double riskTotal = Double.NaN;
        double dollarSum = 0.0;
        double lastPrice = Double.NaN;
        boolean overlap = false;
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, double[]> worth = new LinkedHashMap<>();

        // classifications and evaluations are read by the same index, so they must be at least as
        // long as trades. Null trades gives zero iterations.
        for ( int i = 0; i < total; i++ )
        {
            MissedTrade trade = trades.get( i );
            TradeStateClassifier.Classification resolution =
                    classifications.get( i );
            TradeEvaluator.Evaluation condition =
                    evaluations.get( i );
            // Bucket 0 is winner, 1 is loser, 2 is every other result. It also indexes the tally
            // array as 1 + bucket.
            int bucket = resolution.result
                                   == TradeStateClassifier.Result.WINNER ? 0
                   : resolution.result
                     == TradeStateClassifier.Result.LOSER ? 1 : 2;

            if ( bucket == 0 )
                wins++;
            else if ( bucket == 1 )
                losses++;
            else
                unknowns++;

            if ( condition.isKnown() )
            {
                active++;
                activeValue = accumulate( activeValue, condition.rValue );

                if ( bucket == 0 )
                    winValue = accumulate( winValue, condition.rValue );
                else if ( bucket == 1 )
                    lossValue = accumulate( lossValue, condition.rValue );
                // Only finite, positive fees add to riskTotal.
                if ( Double.isFinite( condition.fees )
                     && condition.fees > 0.0 )
                    riskTotal = accumulate( riskTotal, condition.fees );
            }
            else
            {
                // Unknown-bucket trades without a known evaluation are left out of skipped, but
                // skippedCount() counts them. For example, 10 trades with 6 active and 1 such
                // unknown give skipped 3 and skippedCount() 4.
                if ( bucket != 2 )
                {
                    skipped++;
                    if ( condition.status
                         == TradeEvaluator.Status.NEEDS_FEES )
                        needsFees++;
                }
            }

            /* Winners and losers with a finite R add to the R sum and, with a plan, to the per-contract dollars. */
            if ( bucket != 2 && Double.isFinite( resolution.rMultiple ) )
            {
                lastPrice = accumulate( lastPrice
                                        , resolution.rMultiple );
                // Only trades with a plan can give per-contract dollars, and a non-finite result
                // is not counted.
                double contract = trade.plan == null
                        ? Double.NaN
                        : com.calnera.bookmap.pipper.metrics.RatioMath.perContract
                                ( resolution.rMultiple
                                , Math.abs( trade.plan.startPrice
                                            - trade.plan.stopPrice )
                                , trade.plan.maxIndex );
                if ( Double.isFinite( contract ) )
                {
                    dollarCount++;
                    dollarSum += contract;
                }
            }

            /* Each distinct reason label counts once per trade. */
            List<String> labels = new ArrayList<>();
            if ( trade.reasons != null )
            {
                for ( String tag : trade.reasons )
                {
                    // Null tags and null or empty labels are dropped. Tags that resolve to the
                    // same label count once.
                    String label = tag == null
                                 ? null : reasons.apply( tag );
                    if ( label != null && !label.isEmpty()
                         && !labels.contains( label ) )
                        labels.add( label );
                }
            }
            // Overlap means two or more distinct labels on one trade.
            if ( labels.size() > 1 )
                overlap = true;
            for ( String label : labels )
            {
                // Slots are [count, wins, losses, unknowns].
                int[] entry = counts.computeIfAbsent
                        ( label, unused -> new int[ 4 ] );
                entry[ 0 ]++;
                entry[ 1 + bucket ]++;
                // The sum starts as NaN, so a label without a known evaluation keeps a NaN
                // averageR and is left out of topTallies.
                double[] sum = worth.computeIfAbsent
                        ( label, unused -> new double[]
                        { Double.NaN } );
                if ( condition.isKnown() )
                    sum[ 0 ] = accumulate
                            ( sum[ 0 ], condition.rValue );
            }
        }

        List<Tally> tallies = new ArrayList<>();
        for ( Map.Entry<String, int[]> entry : counts.entrySet() )
        {
            int[] c = entry.getValue();
            tallies.add( new Tally( entry.getKey(), c[ 0 ], c[ 1 ], c[ 2 ]
                                  , c[ 3 ]
                                  , worth.get( entry.getKey() )[ 0 ] ) );
        }
        // The LinkedHashMap order is replaced by count descending, then label ignoring case.
        tallies.sort( ( a, b ) ->
        {
            int byCount = Integer.compare( b.count, a.count );
            return byCount != 0
                   ? byCount
                   : a.label.compareToIgnoreCase( b.label );
        } );
        return new TradeStats( total, wins, losses, unknowns, active
                             , skipped, needsFees, activeValue, winValue
                             , lossValue, riskTotal, dollarCount
                             , dollarSum, lastPrice
                             , overlap, tallies );
    }

    /** Non-finite values are skipped; a NaN sum takes the first value, so a computed 0.0R still counts. */
    private static double accumulate( double sum, double next )
    {
        // Non-finite values never change the sum. NaN plus 0.0 gives 0.0, and 0.0 plus 1.5 gives
        // 1.5.
        if ( !Double.isFinite( next ) )
            return sum;
        if ( Double.isNaN( sum ) )
            return next;
        return sum + next;
    }
}
