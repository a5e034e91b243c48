/*
 * Immutable snapshot of a plan's mode, instrument, day, direction, size and pricing inputs, with
 * helpers that derive break-even and exit prices from them.
 */
package com.calnera.bookmap.pipper.bankedtheo;

public final class PlanSummary {
    public final String mode,instrument,day,note,label; public final boolean isLong,closed; public final TradeLogData context; public final int contracts; public final double averagePrice,feePerContract,pointValue,remainingPoints,bankedPoints;
    public PlanSummary(String mode,String instrument,String day,boolean isLong,boolean closed,int contracts,double averagePrice,double feePerContract,double pointValue,double remainingPoints,String note,double bankedPoints,String label,TradeLogData context){this.context=context;this.mode=mode;this.instrument=instrument;this.day=day;this.isLong=isLong;this.closed=closed;this.contracts=contracts;this.averagePrice=averagePrice;this.feePerContract=feePerContract;this.pointValue=pointValue;this.remainingPoints=remainingPoints;this.note=note;this.bankedPoints=bankedPoints;this.label=label;}
    /**
     * breakEvenPrice subtracts direction × feeDollars / contracts from the average: long, 2
     * contracts, average 100, fee 5 gives 97.5, and short gives 102.5. Zero contracts or
     * non-finite input gives NaN. exitPrice also needs a positive point value and a non-negative
     * bank: long, average 100, bank 50, point value 50, fee 2, 2 contracts gives 100 + (1 − 2)/2 =
     * 99.5.
     */
    public double breakEven(){return closed?Double.NaN:breakEvenPrice(isLong,contracts,averagePrice,feePerContract);} public static double breakEvenPrice(boolean isLong,int contracts,double average,double feeDollars){return contracts>0&&Double.isFinite(average)&&Double.isFinite(feeDollars)?average-(isLong?1:-1)*feeDollars/contracts:Double.NaN;} public double exitPrice(){double be=breakEven(); return Double.isFinite(be)&&pointValue>0&&Double.isFinite(pointValue)&&Double.isFinite(bankedPoints)&&bankedPoints>=0?averagePrice+(isLong?1:-1)*(bankedPoints/pointValue-feePerContract)/contracts:Double.NaN;}
}
