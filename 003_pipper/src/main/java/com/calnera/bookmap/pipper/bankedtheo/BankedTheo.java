/*
 * Sums the points banked on one ET exit day from per-contract exit records and decides whether
 * that sum is complete. The create overloads supply a default as-of time and a never-cancelled
 * check. The full create filters and deduplicates rows, adds exits dated to the exit day and not
 * after the as-of time, and clears completeness on anything it cannot place. Banked holds the sum
 * only when complete, while the dated subtotal and a note are kept separately.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class BankedTheo {
    private static final ZoneId ET = ZoneId.of("America/New_York");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS XXX 'ET'").withZone(ET);

    public static final class ExitRecord {
        public final long fillId; public final long timeMillis; public final double points; public final boolean valid;
        public ExitRecord(long fillId,long timeMillis,double points,boolean valid){this.fillId=fillId;this.timeMillis=timeMillis;this.points=points;this.valid=valid;}
    }

    /**
     * Closed lets a row replace an open row with the same key, and exact says its exits were
     * reconciled against position totals.
     */
    public static final class ContractBank {
        public final String key,source,account; public final boolean closed,exact; public final List<ExitRecord> exits;
        public ContractBank(String key,String source,String account,boolean closed,boolean exact,List<ExitRecord> exits){this.key=key;this.source=source;this.account=account;this.closed=closed;this.exact=exact;this.exits=Collections.unmodifiableList(new ArrayList<>(exits));}
    }

    public final String mode,instrument,account; public final LocalDate exitDate; public final double banked,subtotal; public final int exitCount; public final long asOfUnixMillis; public final boolean complete;
    private BankedTheo(String mode,String instrument,LocalDate exit,double banked,int exitCount,boolean complete,String note,long asOf,double subtotal){this.mode=mode;this.instrument=instrument;this.exitDate=exit;this.banked=banked;this.subtotal=subtotal;this.exitCount=exitCount;this.complete=complete;this.account=note;this.asOfUnixMillis=asOf;}
    /**
     * Replay defaults to an as-of of 0, which gives an incomplete result with no subtotal. Other
     * modes use Long.MAX_VALUE, so no exit is excluded by time.
     */
    public static BankedTheo create(String mode,String instrument,LocalDate exit,List<ContractBank> source,boolean monitorComplete){return create(mode,instrument,exit,source,monitorComplete,"replay".equals(mode)?0:Long.MAX_VALUE);}
    public static BankedTheo create(String mode,String instrument,LocalDate exit,List<ContractBank> source,boolean monitorComplete,long asOfUnixMillis){return create(mode,instrument,exit,source,monitorComplete,asOfUnixMillis,() -> false);}
    public static BankedTheo create(String mode,String instrument,LocalDate exit,List<ContractBank> source,boolean monitorComplete,long asOfUnixMillis,BooleanSupplier cancelled){
        if(mode==null||instrument==null||exit==null)throw new IllegalArgumentException("Select mode, instrument and ET exit day.");
        // Completeness needs a complete monitor and a positive as-of. In replay it also needs an
        // as-of at or after the exit day's ET midnight.
        Map<String,ContractBank> rows=new HashMap<>(); Set<String> conflicts=new HashSet<>(); boolean comprehensive=monitorComplete&&asOfUnixMillis>0&&(!"replay".equals(mode)||asOfUnixMillis>=exit.atStartOfDay(ET).toInstant().toEpochMilli());
        // Rows of another valid mode, or whose account field names another instrument, are skipped
        // silently. Unknown sources, blank or unknown accounts and missing keys are skipped and
        // clear completeness. For a repeated key, differing fills mark a conflict, and a closed
        // row replaces an open one; otherwise the first row stays.
        for(ContractBank r:source){if(cancelled.getAsBoolean())throw new CancellationException("Calculator source capture cancelled");boolean badSource=!("live".equals(r.source)||"sim".equals(r.source)||"replay".equals(r.source));boolean badAccount=r.account==null||r.account.trim().isEmpty()||"unknown".equalsIgnoreCase(r.account);if(!mode.equals(r.source)&&!badSource)continue;if(!badAccount&&!instrument.equals(r.account))continue;if(badSource||badAccount){comprehensive=false;continue;}if(r.key==null||r.key.isEmpty()){comprehensive=false;continue;}ContractBank old=rows.get(r.key);if(old!=null&&!sameFills(old,r)){conflicts.add(r.key);comprehensive=false;}if(old!=null&&(!r.closed||old.closed))continue;rows.put(r.key,r);}
        double total=0;int count=0;
        // Conflicted keys add nothing. An inexact row still counts but clears completeness, and a
        // row with a non-positive or repeated fill id is dropped whole.
        for(ContractBank r:rows.values()){if(cancelled.getAsBoolean())throw new CancellationException("Calculator source capture cancelled");if(conflicts.contains(r.key))continue;if(!r.exact)comprehensive=false;Set<Long>ids=new HashSet<>();boolean unique=true;for(ExitRecord e:r.exits)if(e.fillId<=0||!ids.add(e.fillId))unique=false;if(!unique){comprehensive=false;continue;}
        // Exits of +2.5 and -1.0 dated to the exit day give total 1.5 and count 2. An invalid or
        // non-finite exit on that day is left out and clears completeness.
        for(ExitRecord e:r.exits){if(cancelled.getAsBoolean())throw new CancellationException("Calculator source capture cancelled");if(e.timeMillis<=0){comprehensive=false;continue;}if(e.timeMillis<=asOfUnixMillis&&exit.equals(Instant.ofEpochMilli(e.timeMillis).atZone(ET).toLocalDate())){if(!e.valid||!Double.isFinite(e.points)){comprehensive=false;continue;}total+=e.points;count++;}}}
        if(!Double.isFinite(total))comprehensive=false;
        String note=comprehensive?"Banked Theo from saved and retained session captures, before fees; points across contracts.":"Full banked Theo unavailable: some exits cannot be placed or reconciled. Known dated subtotal is separate and is not used as your plan bank. Choose a deliberate manual/demo bank if needed.";
        if("replay".equals(mode)&&asOfUnixMillis<=0)note="Replay time is unavailable; automatic Banked Theo and its as-of subtotal are unavailable. Choose a deliberate manual/demo bank.";
        if("replay".equals(mode)&&asOfUnixMillis>0)note+=" Replay as of "+TIME.format(Instant.ofEpochMilli(asOfUnixMillis))+'.';
        // The subtotal is kept whenever it is finite, except in replay without an as-of time. The
        // note is stored in account.
        return new BankedTheo(mode,instrument,exit,comprehensive?total:Double.NaN,count,comprehensive,note,("replay".equals(mode)&&asOfUnixMillis>0)?asOfUnixMillis:0,Double.isFinite(total)&&(!"replay".equals(mode)||asOfUnixMillis>0)?total:Double.NaN);
    }
    public static BankedTheo unavailable(String mode,String instrument,LocalDate exit,String reason){return new BankedTheo(mode,instrument,exit,Double.NaN,0,false,reason,0,Double.NaN);}
    public String getAsOfText(){return asOfUnixMillis>0?TIME.format(Instant.ofEpochMilli(asOfUnixMillis)):"";}
    /**
     * Rows match only with equal exact flags and identical exits in the same order. Double.compare
     * treats NaN points as equal.
     */
    private static boolean sameFills(ContractBank a,ContractBank b){if(a.exact!=b.exact||a.exits.size()!=b.exits.size())return false;for(int i=0;i<a.exits.size();i++){ExitRecord x=a.exits.get(i),y=b.exits.get(i);if(x.fillId!=y.fillId||x.timeMillis!=y.timeMillis||x.valid!=y.valid||Double.compare(x.points,y.points)!=0)return false;}return true;}
}
