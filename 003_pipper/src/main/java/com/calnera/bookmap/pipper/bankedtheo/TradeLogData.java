/*
 * Holds a read-only trade-log excerpt for one session: at most the last 64 fills and the last 64
 * protection events of class ENTRY, EXIT or SIZE_CHANGE. Null lists become empty.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit2.FloorEstimator.ProtectionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TradeLogData {
    public static final int MAX_ROWS = 64;
    public final String sessionId, mode, instrument; public final long startTimeMillis; public final List<FillRecord.Fill> fills; public final List<ProtectionEvent> protectionEvents;
    /**
     * Given 100 fills, indices 36 through 99 are kept.
     */
    public TradeLogData(String sessionId,String mode,String instrument,long startTimeMillis,List<FillRecord.Fill> fills,List<ProtectionEvent> events){this.sessionId=sessionId;this.mode=mode;this.instrument=instrument;this.startTimeMillis=startTimeMillis;this.fills=tail(fills);this.protectionEvents=filterEvents(events);}    
    /**
     * Filtering runs before trimming, so the 64 kept are the latest events of the three classes,
     * not the latest events overall.
     */
    private static List<ProtectionEvent> filterEvents(List<ProtectionEvent> source){ArrayList<ProtectionEvent> rows=new ArrayList<>();if(source!=null)for(ProtectionEvent e:source)if("ENTRY".equals(e.automaticClass)||"EXIT".equals(e.automaticClass)||"SIZE_CHANGE".equals(e.automaticClass))rows.add(e);return tail(rows);}
    // Unmodifiable copy of the last MAX_ROWS entries.
    private static <T> List<T> tail(List<T> source){return source==null?Collections.emptyList():Collections.unmodifiableList(new ArrayList<>(source.subList(Math.max(0,source.size()-MAX_ROWS),source.size())));}
}
