/*
 * Stores screenshot references as one JSON object per line in a single file, and every read
 * ignores blank lines. addRecord appends a line directly, while updates, removals and conditional
 * replacements rebuild the whole text and swap it in through writeFileAtomically. Every public
 * file operation synchronizes on one static lock. Records are matched by id, by image path or by
 * exact line text, and toJson and parseRecord define the line format they all share.
 */
package com.calnera.bookmap.pipper.capture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

public final class ScreenshotReferenceStore {
    /**
     * Static, so every instance in the JVM serializes on it whatever file it points at; getLock
     * returns this same monitor, and since Java monitors are reentrant a caller holding it can
     * still call the synchronized methods.
     */
    private static final Object lock = new Object();
    private final Path file;
    private final ReferenceAdmission admitter;
    public Object getLock() { return lock; }

    /** Replaces the file content only if its current non-blank lines equal the expected ones. */
    public boolean replaceIfMatches(java.util.List<String> expectedLines,
                                    java.util.List<String> replacementLines) {
        // File work must run off the Swing event dispatch thread; a call from it throws before the
        // lock is taken.
        if (javax.swing.SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Image worker required");
        synchronized (lock) {
            try {
                java.util.List<String> current = !java.nio.file.Files.notExists(file)
                    ? java.nio.file.Files.readAllLines(file, StandardCharsets.UTF_8)
                    : java.util.Collections.<String>emptyList();
                java.util.List<String> actual = new java.util.ArrayList<>();
                // Only non-blank lines count, in file order, and a missing file reads as no lines,
                // so an empty expected list matches a missing or blank file; a match is followed
                // by a full atomic rewrite, and any IOException yields false.
                for (String line : current) if (!line.trim().isEmpty()) actual.add(line);
                if (!actual.equals(expectedLines)) return false;
                return writeFileAtomically(joinLines(replacementLines));
            } catch (java.io.IOException ignored) { return false; }
        }
    }

    /**
     * Returns an empty list for a missing file but null for a symbolic link, a non-regular file or
     * a read failure; callers treat null as leaving the file untouched and return false or null.
     */
    private java.util.List<String> readEntryLines() {
        try {
            if (java.nio.file.Files.notExists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                return java.util.Collections.emptyList();
            if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || java.nio.file.Files.isSymbolicLink(file)) return null;
            java.util.ArrayList<String> lines = new java.util.ArrayList<>();
            for (String line : java.nio.file.Files.readAllLines(file, StandardCharsets.UTF_8))
                if (!line.trim().isEmpty()) lines.add(line);
            return lines;
        } catch (java.io.IOException ignored) { return null; }
    }

    /**
     * Immutable record; each with* method returns a copy with one field replaced.
     */
    public static final class ScreenshotRecord { public final String id; public final String instrument; public final String why; public final String linkedTradeId; public final String exampleId; public final CaptureRecord images;
        public ScreenshotRecord(String id0,String instrument0,String why0,String linkedTradeId0,CaptureRecord images0){this(id0,instrument0,why0,linkedTradeId0,null,images0);}
        public ScreenshotRecord(String id0,String instrument0,String why0,String linkedTradeId0,String exampleId0,CaptureRecord images0){id=id0;instrument=instrument0;why=why0;linkedTradeId=linkedTradeId0;exampleId=exampleId0;images=images0;}
        public boolean hasLinkedTrade(){return linkedTradeId!=null;}
        public boolean isUnlinked(){return linkedTradeId==null&&exampleId==null;}
        public ScreenshotRecord withImages(CaptureRecord i){return new ScreenshotRecord(id,instrument,why,linkedTradeId,exampleId,i);}
        public ScreenshotRecord withLinkedTrade(String t){return new ScreenshotRecord(id,instrument,why,t,exampleId,images);}
        public ScreenshotRecord withExampleId(String exampleId0){return new ScreenshotRecord(id,instrument,why,linkedTradeId,exampleId0,images);}
    }
    /** Reserves an image while its reference is appended to the store. */
    @FunctionalInterface
    public interface ReferenceAdmission { AutoCloseable acquire(Path image) throws java.io.IOException; }
    /**
     * The default admitter always throws, so a store built this way can read and rewrite lines but
     * addRecord always returns false.
     */
    public ScreenshotReferenceStore(Path file0){this(file0,path -> { throw new java.io.IOException("Image reference admission is not configured"); });}
    public ScreenshotReferenceStore(Path file0, ReferenceAdmission admitter0){file=Objects.requireNonNull(file0);admitter=Objects.requireNonNull(admitter0);}
    /** Returns the backing file. */
    public Path getFile(){return file;}
    /**
     * The id is "u", the capture time in ms, a dash, then the hex hash of the image's file name,
     * so capturedAtMs 1700 gives "u1700-" plus that hex. Two captures with the same time and file
     * name get the same id, which addRecord refuses. A null record or path uses an empty name.
     */
    public static ScreenshotRecord createRecord(CaptureRecord record,String instrument,String why){String name=record==null||record.path==null?"":java.nio.file.Paths.get(record.path).getFileName().toString();String rawId="u"+(record==null?0:record.capturedAtMs)+"-"+Integer.toHexString(name.hashCode());return new ScreenshotRecord(rawId,instrument,why,null,record);}

    public boolean addRecord(ScreenshotRecord record){
        synchronized(lock){
            if(javax.swing.SwingUtilities.isEventDispatchThread())throw new IllegalStateException("Image worker required");
            // Refuses a record without a successful image and path, an unreadable file, or an id
            // already present, each by returning false without writing.
            if(record==null||record.images==null||!record.images.isOk()||record.images.path==null)return false;AutoCloseable reservation=null;try{java.util.List<String> lines=readEntryLines();if(lines==null)return false;for(String line:lines){ScreenshotRecord existing=parseRecord(line);if(existing!=null&&Objects.equals(existing.id,record.id))return false;}
                // The image is reserved through the admitter before the append and released in the
                // finally block afterward, and a null reservation counts as failure. The line is
                // appended with CREATE and APPEND rather than by rewriting the file, and any
                // exception returns false.
                reservation=admitter.acquire(java.nio.file.Path.of(record.images.path));if(reservation==null)throw new java.io.IOException("Image reference admission is unavailable");java.nio.file.Files.createDirectories(file.getParent());java.nio.file.Files.write(file,(toJson(record)+System.lineSeparator()).getBytes(StandardCharsets.UTF_8),java.nio.file.StandardOpenOption.CREATE,java.nio.file.StandardOpenOption.APPEND);return true;
            }catch(Throwable ignored){return false;}finally{if(reservation!=null)try{reservation.close();}catch(Exception ignored){}}
        }
    }
    /**
     * Unlike the other operations, a missing or unreadable file reads as empty here, and lines
     * that do not parse are skipped.
     */
    public java.util.List<ScreenshotRecord> readRecords(){synchronized(lock){java.util.List<ScreenshotRecord>r=new java.util.ArrayList<>();for(String line:readLinesOrEmpty()){ScreenshotRecord rec=parseRecord(line);if(rec!=null)r.add(rec);}return r;}}
    /**
     * Only the first record with the id changes, and only in its linkedTradeId and exampleId. A
     * null in the replacement keeps the stored value, so neither field can be cleared here.
     * Unparsed lines stay verbatim, and if nothing matches, nothing is written.
     */
    public boolean updateRecord(ScreenshotRecord replacement){synchronized(lock){if(replacement==null||replacement.id==null)return false;java.util.List<String>lines=readEntryLines();if(lines==null)return false;boolean replaced=false;StringBuilder b=new StringBuilder();for(String l:lines){ScreenshotRecord r=parseRecord(l);if(!replaced&&r!=null&&replacement.id.equals(r.id)){replaced=true;b.append(toJson(new ScreenshotRecord(r.id,r.instrument,r.why,replacement.linkedTradeId==null?r.linkedTradeId:replacement.linkedTradeId,replacement.exampleId==null?r.exampleId:replacement.exampleId,r.images)));}else b.append(l);b.append(System.lineSeparator());}return replaced&&writeFileAtomically(b.toString());}}
    /**
     * Rewrites the first record with the given id through images.withDescription(path); lines
     * without an id never parse, so a null id matches nothing.
     */
    public boolean replaceImagePath(String id,String path){synchronized(lock){java.util.List<String>lines=readEntryLines();if(lines==null)return false;java.util.ArrayList<String>out=new java.util.ArrayList<>();boolean replaced=false;for(String l:lines){ScreenshotRecord r=parseRecord(l);if(!replaced&&r!=null&&Objects.equals(id,r.id)&&r.images!=null){replaced=true;out.add(toJson(r.withImages(r.images.withDescription(path))));}else out.add(l);}return replaced&&writeFileAtomically(joinLines(out));}}
    /** Returns the exact lines whose image path matches the given one. */
    public java.util.List<String> findLinesForImage(java.nio.file.Path image){synchronized(lock){java.util.ArrayList<String>lines=new java.util.ArrayList<>();java.util.List<String>all=readEntryLines();if(all==null)return null;for(String l:all){ScreenshotRecord r=parseRecord(l);if(r!=null&&r.images!=null&&matchesPath(r.images.path,image))lines.add(l);}return lines;}}
    /** Removes every listed exact line in one crash-safe write. */
    public boolean removeRecords(java.util.List<String> exactLines){synchronized(lock){java.util.List<String> current=readEntryLines();if(current==null)return false;java.util.List<String> next=new java.util.ArrayList<>(current);for(String line:exactLines)if(!next.remove(line))return false;return writeFileAtomically(joinLines(next));}}
    /** Appends the given lines that are not already present. */
    public boolean appendRecordLines(java.util.List<String> logLines){synchronized(lock){java.util.List<String> current=readEntryLines();if(current==null)return false;java.util.List<String> next=new java.util.ArrayList<>(current);for(String line:logLines)if(!next.contains(line))next.add(line);return writeFileAtomically(joinLines(next));}}
    /**
     * Every line gets a trailing separator, so an empty list produces an empty file.
     */
    private static String joinLines(java.util.List<String>lines){StringBuilder b=new StringBuilder();for(String l:lines)b.append(l).append(System.lineSeparator());return b.toString();}
    /**
     * A null expected path never matches; the comparison itself is left to
     * CaptureRecord.isSamePath.
     */
    private static boolean matchesPath(String image,java.nio.file.Path expectedPath){ return expectedPath!=null&&CaptureRecord.isSamePath(image,expectedPath.toString()); }
    /**
     * The temp file sits in the target's directory so the move stays on one file system. If an
     * atomic move is refused, it retries as a plain replace. On any failure the temp file is
     * deleted and false is returned.
     */
    private boolean writeFileAtomically(String content){java.nio.file.Path t=null;try{java.nio.file.Files.createDirectories(file.getParent());t=java.nio.file.Files.createTempFile(file.getParent(),"unlinked-screenshots",".tmp");java.nio.file.Files.write(t,content.getBytes(StandardCharsets.UTF_8));try{java.nio.file.Files.move(t,file,java.nio.file.StandardCopyOption.REPLACE_EXISTING,java.nio.file.StandardCopyOption.ATOMIC_MOVE);}catch(Exception ignored){java.nio.file.Files.move(t,file,java.nio.file.StandardCopyOption.REPLACE_EXISTING);}return true;}catch(Throwable ignored){if(t!=null)try{java.nio.file.Files.deleteIfExists(t);}catch(Exception cleanupIgnored){}return false;}}
    private java.util.List<String> readLinesOrEmpty(){try{if(file==null||!java.nio.file.Files.isRegularFile(file))return java.util.Collections.emptyList();java.util.ArrayList<String>r=new java.util.ArrayList<>();for(String l:java.nio.file.Files.readAllLines(file,StandardCharsets.UTF_8))if(!l.trim().isEmpty())r.add(l);return r;}catch(Throwable ignored){return java.util.Collections.emptyList();}}
    /**
     * exampleId is written only when non-null, while images always comes last as a one-element
     * array, which lets parseRecord split at the last ",\"images\":".
     */
    public static String toJson(ScreenshotRecord record){return "{\"id\":"+CaptureRecord.quoteJson(record.id)+",\"instrument\":"+CaptureRecord.quoteJson(record.instrument)+",\"why\":"+CaptureRecord.quoteJson(record.why)+",\"linkedTradeId\":"+CaptureRecord.quoteJson(record.linkedTradeId)+(record.exampleId==null?"":",\"exampleId\":"+CaptureRecord.quoteJson(record.exampleId))+",\"images\":"+CaptureRecord.toJson(java.util.Collections.singletonList(record.images))+"}";}
    /**
     * For {"id":"a","why":"b","images":[...]}, the metadata becomes {"id":"a","why":"b"} and [...]
     * is parsed separately. The line is rejected unless it has braces, an id and exactly one
     * image, and any exception also yields null.
     */
    public static ScreenshotRecord parseRecord(String line){try{String raw=line==null?"":line.trim();int imagesPart=raw.lastIndexOf(",\"images\":");if(!raw.startsWith("{")||!raw.endsWith("}")||imagesPart<0)return null;String metadata=raw.substring(0,imagesPart)+"}";java.util.List<CaptureRecord> images=CaptureRecord.fromJson(raw.substring(imagesPart+",\"images\":".length(),raw.length()-1));String id=CaptureRecord.jsonString(metadata,"id");if(id==null||images==null||images.size()!=1)return null;return new ScreenshotRecord(id,CaptureRecord.jsonString(metadata,"instrument"),CaptureRecord.jsonString(metadata,"why"),CaptureRecord.jsonString(metadata,"linkedTradeId"),CaptureRecord.jsonString(metadata,"exampleId"),images.get(0));}catch(Throwable ignored){return null;}}
}
