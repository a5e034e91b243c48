/*
 * Immutable model of a one-direction position built from entry lots. Every change returns a new
 * EntryPlan, so a caller that reassigns only on success keeps the old plan when an operation
 * throws. addEntry appends a lot. exitContracts closes contracts first-in first-out and banks
 * their points. The queries derive remaining size, weighted average and projected totals from the
 * current lots.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntryPlan {
    public static final class PlanEntry {
        public final long sequence;
        public final Long entryTime;
        public final double entryPrice;
        public final int contracts; public final int remaining;
        private PlanEntry(long sequence,Long entryTime,double price,int contracts,int remaining){this.sequence=sequence;this.entryTime=entryTime;entryPrice=price;this.contracts=contracts;this.remaining=remaining;}
        public String getState(){return remaining==0?"Closed":remaining==contracts?"Open":"Partially closed";}
    }
    /**
     * nextSequence starts at 1 and only grows, so a sequence number is never reused.
     */
    private final boolean longSide; private final List<PlanEntry> entries; private final double realizedPoints; private final long nextSequence;
    public EntryPlan(boolean longSide){this(longSide,Collections.emptyList(),0,1);}
    private EntryPlan(boolean longSide,List<PlanEntry> entries,double realizedPoints,long nextSequence){this.longSide=longSide;this.entries=Collections.unmodifiableList(new ArrayList<>(entries));this.realizedPoints=realizedPoints;this.nextSequence=nextSequence;}
    /**
     * averagePrice weights each lot by its remaining contracts, not its original size: 2 left at
     * 100 and 1 left at 103 give (200 + 103) / 3 = 101. It is NaN when nothing remains.
     */
    public List<PlanEntry> getEntries(){return entries;} public boolean isLong(){return longSide;} public double getRealizedPoints(){return realizedPoints;} public int getRemaining(){int total=0;for(PlanEntry e:entries)total=Math.addExact(total,e.remaining);return total;} public double averagePrice(){int remaining=getRemaining();if(remaining==0)return Double.NaN;double value=0;for(PlanEntry e:entries)value+=e.entryPrice*e.remaining;return value/remaining;}
    /**
     * The addExact result is discarded; the call only throws ArithmeticException if the new total
     * would overflow int. The 256 cap counts closed lots too.
     */
    public EntryPlan addEntry(double price,int contracts,Long time){validateOrder(price,contracts);if(time!=null&&time<=0)throw new IllegalArgumentException("Time must be positive or omitted.");if(entries.size()>=256)throw new IllegalArgumentException("This demo supports 256 entry lots; start a new plan.");Math.addExact(getRemaining(),contracts);List<PlanEntry>next=new ArrayList<>(entries);next.add(new PlanEntry(nextSequence,time,price,contracts,contracts));return new EntryPlan(longSide,next,realizedPoints,nextSequence+1);}
    /**
     * Contracts come from lots in list order. For a long plan with lots of 2 at 100 and 3 at 101,
     * exiting 3 at 103 gives 2×3 + 1×2 = 8 points and leaves 0 and 2.
     */
    public EntryPlan exitContracts(double price,int quantity){validateOrder(price,quantity);if(quantity>getRemaining())throw new IllegalArgumentException("Exit quantity exceeds remaining demo contracts.");List<PlanEntry>next=new ArrayList<>();int left=quantity;double points=realizedPoints;for(PlanEntry e:entries){int taken=Math.min(left,e.remaining);left-=taken;points+=(longSide?1:-1)*(price-e.entryPrice)*taken;next.add(new PlanEntry(e.sequence,e.entryTime,e.entryPrice,e.contracts,e.remaining-taken));}if(!Double.isFinite(points))throw new IllegalArgumentException("Plan result is outside the supported range.");return new EntryPlan(longSide,next,points,nextSequence);}
    /**
     * totalPoints prices what remains at exitPrice: long, 3 left at 100, realized 1, exit 102,
     * bank 0 gives 1 + 6 = 7. outcomeAt hands bank plus realized points to breakEvenPrice: long, 2
     * left at 100, total 4 gives 98.
     */
    public double totalPoints(double exitPrice,double bankedPoints){if(!Double.isFinite(exitPrice)||!Double.isFinite(bankedPoints))return Double.NaN;int remaining=getRemaining();return bankedPoints+realizedPoints+(remaining==0?0:(longSide?1:-1)*(exitPrice-averagePrice())*remaining);} public double outcomeAt(double bankedPoints){return PlanSummary.breakEvenPrice(longSide,getRemaining(),averagePrice(),bankedPoints+realizedPoints);} private static void validateOrder(double price,int contracts){if(!Double.isFinite(price)||contracts<=0)throw new IllegalArgumentException("Enter a finite price and positive whole contracts.");}
}
