/*
 * Converts matcher, turnover and fill data into a plan summary with a fee estimate, closed and
 * live ContractBank rows for BankedTheo, a plan dollar basis, and a trade-log row check. Rows are
 * marked exact only when per-exit points and quantities agree with matcher or last-fill totals
 * within a small tolerance, which lets BankedTheo.create tell reconciled banks from partial ones.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import com.calnera.bookmap.pipper.bankedtheo.BankedTheo.ContractBank;
import com.calnera.bookmap.pipper.bankedtheo.BankedTheo.ExitRecord;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.FeeResolver;
import com.calnera.bookmap.pipper.fees.FillTurnover;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.matching.MatchResult;
import com.calnera.bookmap.pipper.matching.PositionMatcher;
import com.calnera.bookmap.pipper.json.TradeJson;

import java.util.ArrayList;
import java.util.List;

public final class BankedTheoBuilders {
    private BankedTheoBuilders(){}
    public static PlanSummary buildResult(String planKey,String instrument,boolean entryLong,int openContracts,PositionMatcher matcher,FillTurnover turnover,FeeProfileRegistry.Resolution fees,double pointValue,String pointSource,TradeLogData tradeLog){
        // Matched means the matcher's open quantity is positive and equals the plan's open
        // contracts. Otherwise average price, realized PnL and its dollar value are NaN.
        int open=matcher==null?0:matcher.getOpenQuantity(); boolean matched=open>0&&open==openContracts; double fee=Double.NaN; String basis="Fee estimate unavailable: incomplete fill details or no fee profile.";
        // A NONE fee basis resolves from the turnover as it is. Otherwise the fee is projected as
        // if the open quantity were closed: a long with buy 3, sell 1 and 2 open resolves on buy
        // 3, sell 3. The fee stays NaN if turnover is unbalanced or its net differs from the open
        // quantity.
        if(fees!=null&&fees.getProfile()!=null&&fees.getProfile().getBasis()==FeeBasis.NONE){fee=FeeResolver.resolve(fees.getProfile(),fees.getSource(),turnover).getFeeAmount();basis="Current fee profile explicitly declares no execution fee.";}
        else if(fees!=null&&matched&&turnover!=null&&turnover.isBalanced()&&Math.abs(Math.abs(turnover.getBuyTurnover()-turnover.getSellTurnover())-open)<=1e-9){FillTurnover projected=FillTurnover.balanced(turnover.getBuyTurnover()+(entryLong?0:open),turnover.getSellTurnover()+(entryLong?open:0));TradeFee projectedFee=FeeResolver.resolve(fees.getProfile(),fees.getSource(),projected);if(projectedFee.isResolved()){fee=projectedFee.getFeeAmount();basis="Estimate using current fee profile "+projectedFee.getProfileId()+" version "+projectedFee.getProfileVersion()+"; includes projected remaining exit, excludes slippage.";}}
        return new PlanSummary(planKey,instrument,matcher==null?null:matcher.getMethodName(),entryLong,false,openContracts,matched?matcher.getAveragePrice():Double.NaN,matched?matcher.getRealizedPnl():Double.NaN,pointValue,matched&&pointValue>0?matcher.getRealizedPnl()*pointValue:Double.NaN,pointSource,fee,basis,tradeLog);
    }
    /**
     * A fill is valid only with positive quantity and a matched context. Invalid fills are kept
     * with NaN points, and they, an empty list or 4096 or more fills make the row inexact.
     */
    public static ContractBank buildClosedContract(String sid,String account,String symbol,List<FillRecord.Fill> fills,double tradedQty,boolean ended){List<ExitRecord> rows=new ArrayList<>(); boolean ok=fills!=null&&!fills.isEmpty()&&fills.size()<4096; double pnl=0;long qty=0;if(fills!=null)for(FillRecord.Fill f:fills){boolean v=f.quantity>0&&f.context!=null&&f.context.matched;qty+=Math.max(0,f.quantity);double p=v?f.context.realizedPnl:Double.NaN;rows.add(new ExitRecord(f.index,f.time,p,v));if(v)pnl+=p;else ok=false;}
        // Exact also needs the summed quantity to equal tradedQty, the last fill to be matched and
        // flat, and the summed points to be within a relative 1e-8 of its total realized PnL. An
        // empty sid gives a null key.
        MatchResult last=fills!=null&&!fills.isEmpty()?fills.get(fills.size()-1).context:null;boolean exact=ok&(Double.isFinite(tradedQty)&&tradedQty>0&&Math.abs(qty-tradedQty)<=1e-9)&(last!=null&&last.matched&&last.openQuantity==0&&Double.isFinite(last.totalRealizedPnl)&&Double.isFinite(pnl)&&Math.abs(pnl-last.totalRealizedPnl)<=1e-8*Math.max(1,Math.abs(pnl)));return new ContractBank(sid!=null&&!sid.isEmpty()?"closed:"+sid:null,account,symbol,ended,exact,rows);}
    public static final class SessionEntry{public final String group;public final int quantity;public final ExitRecord exit;public SessionEntry(String group,int oid,int quantity,long t,MatchResult r){this.group=group;this.quantity=quantity;this.exit=new ExitRecord(oid,t,r==null?Double.NaN:r.realizedPnl,quantity>0&&r!=null&&r.matched);}}
    /**
     * Builds one row for core and, only when trade is set, one for trade-around, each from the
     * entries tagged with that group.
     */
    public static List<ContractBank> buildLiveContracts(String account,String symbol,boolean trade,boolean truncated,boolean coreLong,boolean tradeLong,PositionMatcher core,PositionMatcher around,FillTurnover coreT,FillTurnover tradeT,List<SessionEntry> entries){List<ContractBank> out=new ArrayList<>();for(String group:new String[]{"core","trade-around"}){boolean isCore="core".equals(group);if(!isCore&&!trade)continue;List<ExitRecord> rows=new ArrayList<>();long qty=0;double pnl=0;boolean ok=true;for(SessionEntry e:entries)if(group.equals(e.group)){rows.add(e.exit);qty+=Math.max(0,e.quantity);if(e.exit.valid&&Double.isFinite(e.exit.points))pnl+=e.exit.points;else ok=false;}
        // Closing turnover is sell for a long and buy for a short. Exact requires no truncation,
        // valid exits, exit quantity equal to that turnover, net turnover equal to the matcher's
        // open quantity, and points matching its realized PnL.
        FillTurnover t=isCore?coreT:tradeT;PositionMatcher m=isCore?core:around;boolean longPos=isCore?coreLong:tradeLong;double traded=t==null?Double.NaN:(longPos?t.getSellTurnover():t.getBuyTurnover());boolean exact=!truncated&&ok&&t!=null&&t.isBalanced()&&m!=null&&Double.isFinite(traded)&&traded>=0&&Math.abs(qty-traded)<=1e-9&&Math.abs((longPos?t.getBuyTurnover()-t.getSellTurnover():t.getSellTurnover()-t.getBuyTurnover())-m.getOpenQuantity())<=1e-9&&Double.isFinite(pnl)&&Double.isFinite(m.getRealizedPnl())&&Math.abs(pnl-m.getRealizedPnl())<=1e-8*Math.max(1,Math.abs(pnl));out.add(new ContractBank("live:"+group,account,symbol,false,exact,rows));}return out;}

    public static void validateLogRow(String row){
        if(row==null||row.trim().isEmpty()) return;
        // After parseTradeObject, only rows whose record field is meta, meta-update or missedTrade
        // pass; any other record throws.
        TradeJson.parseTradeObject(row); String k=(String)TradeJson.parseFields(row).get("record"); if(!"meta".equals(k)&&!"meta-update".equals(k)&&!"missedTrade".equals(k)) throw new IllegalArgumentException("Automatic bank unavailable: an unrecognized trade-log row was not decoded.");
    }

    public static PlanPanel.BankEstimate buildPlanBasis(double points,String source,FeeProfileRegistry.Resolution feeResolution,int quantity){
        // Resolves the fee for a balanced turnover of quantity buys and quantity sells. A missing
        // resolution or an unresolved fee yields NaN.
        TradeFee fee=feeResolution==null?null:FeeResolver.resolve(feeResolution.getProfile(),feeResolution.getSource(),FillTurnover.balanced(quantity,quantity));
        return new PlanPanel.BankEstimate(points,fee!=null&&fee.isResolved()?fee.getFeeAmount():Double.NaN,"Plan dollar basis: "+source+"; current fee profile estimate only.");
    }
}
