/*
 * Runs a list of price targets against an EntryPlan as successive exits in list order, and reports
 * combined points only when the targets close every contract.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import java.util.List;

/** Planning-only target ladder applied to an entry plan; it never places orders. */
public final class TargetLadder {
    public static final class PriceTarget {
        public final double price;
        public final int contracts;
        public PriceTarget(double price,int contracts){
            if(!Double.isFinite(price)||contracts<=0)throw new IllegalArgumentException("Enter a finite target price and positive contracts.");
            this.price=price;this.contracts=contracts;
        }
    }
    private TargetLadder(){}
    public static EntryPlan applyTargets(EntryPlan plan,List<PriceTarget>targets){
        if(targets.size()>32)throw new IllegalArgumentException("Use at most 32 planned targets.");
        EntryPlan value=plan;
        // A target larger than what remains makes exitContracts throw, so an over-allocated ladder
        // fails rather than truncating.
        for(PriceTarget target:targets)value=value.exitContracts(target.price,target.contracts);
        return value;
    }
    public static double ladderOutcome(EntryPlan plan,List<PriceTarget>targets,double bankedPoints){
        EntryPlan value=applyTargets(plan,targets);
        // With nothing left, exit price 0 has no effect, so the result is bank plus realized
        // points; an under-allocated ladder gives NaN.
        return value.getRemaining()==0?value.totalPoints(0,bankedPoints):Double.NaN;
    }
}
