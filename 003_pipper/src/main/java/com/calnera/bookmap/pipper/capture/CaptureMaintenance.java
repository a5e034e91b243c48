/*
 * Maintains capture records that have already been written: it merges note edits into live session
 * results, moves a trade folder under the day folder it now belongs to, and removes old day
 * folders beyond a retention cap. Session state is read and changed only under manager.lock. Slow
 * file checks run outside the lock, and the state is checked again before it is committed.
 * Relocations and deletions are first recorded as pending (state.moves, manager.pendingFiles) and
 * then handed to the host. The host reports the outcome back, and finishRelocation or
 * finishRetention applies it only when the pending value is the same instance. routeCaptureTask
 * holds back conflicting tasks while such work is pending.
 */
package com.calnera.bookmap.pipper.capture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Maintains already-written capture references: note merges, day-folder
 * realignment, and retention cleanup.
 */
final class CaptureMaintenance{
  private CaptureMaintenance(){
  }

  /**
   * Must run off the Swing event thread. Returns false on null arguments, on a note key that no
   * longer matches the session kind, or on any merge conflict, which ImageAssociations signals
   * with IllegalStateException. Returns true when the session is gone or the merged list was
   * stored.
   */
  static boolean commitAssociations(CaptureManager manager,String sessionKey,
    String noteKey,List<CaptureRecord> base,List<CaptureRecord> result,Map<Path,Path> moves,boolean theirs){
    if(SwingUtilities.isEventDispatchThread())throw new IllegalStateException("Capture worker required");
    if(sessionKey==null||noteKey==null||moves==null)return false;
    synchronized(manager.lock){
      CaptureManager.SessionState state=manager.sessions.get(manager.resolveAlias(sessionKey));
      if(state==null)return true;
      if(!noteKey.equals(state.kind))return false;
      List<CaptureRecord> merged;
      try{
        // When there are moves, the external result is rebased onto the relocated paths and the
        // session's own list gets the same relocations, so both lists use matching paths.
        List<CaptureRecord> externalMoves=moves.isEmpty()?result:
          ImageAssociations.relocate(base,result,moves);
        List<CaptureRecord> folderChanges=moves.isEmpty()?state.results:
          ImageAssociations.applyRelocations(base,state.results,moves);
        // The live session list is passed as the merge base. The flag theirs swaps which of the
        // external list and the original base is the left side and which is the right.
        merged=ImageAssociations.merge(folderChanges,
          theirs?externalMoves:base,theirs?base:externalMoves);
      }catch(IllegalStateException invalid){
        return false;
      }
      state.results.clear();
      // merge returns null for an empty result, and the session list then stays empty.
      if(merged!=null)state.results.addAll(merged);
      return true;
    }
  }

  /**
   * Takes a snapshot of the session under the lock, checks the file system without the lock, then
   * checks the state again and builds the rename plan under the lock. The moves are committed
   * through the host, whose callback reports the outcome to relinkWithOutcome.
   */
  static void realignDayFolder(CaptureManager manager,String sessionKey)throws IOException{
    String key;
    CaptureManager.SessionState state;
    String currentFolder, dayKey, root, kind, instrumentCode;
    synchronized(manager.lock){
      key=manager.resolveAlias(sessionKey); state=manager.sessions.get(key);
      if(state==null||state.dayKey==null||state.folder==null)return;
      currentFolder=state.folder; dayKey=state.dayKey; root=state.rootPath;
      kind=state.folderKind; instrumentCode=state.instrumentCode;
    }
    Path current=Paths.get(currentFolder),currentParent=current.getParent();
    // Without a stored root and kind the expected parent cannot be computed, so the folder is
    // kept. A failure of the error notifier itself is swallowed.
    if(root==null||kind==null){
      try{manager.host.notifyError("[CAPTURE] day-folder realign kept "+currentFolder
        +" — no stored resolve context");}catch(Throwable ignored){}
      return;
    }
    Path expectedParent=ScreenshotFileNames.resolveDestination(Paths.get(root),
      kind,instrumentCode,dayKey);
    if(expectedParent.equals(currentParent))return;
    // If the folder has vanished, the session forgets it only if it still points there, so a newer
    // folder set in the meantime is not lost.
    if(!Files.isDirectory(current)){
      synchronized(manager.lock){
        if(currentFolder.equals(state.folder))state.folder=null;
      }
      return;
    }
    Path parent=null;
    // Tries the plain name first, then name-2 up to name-20. For example, if "T" and "T-2" already
    // exist under the expected parent, "T-3" is chosen. NOFOLLOW_LINKS makes a dangling symbolic
    // link count as taken.
    for(int i=1;i<=20;i++){
      Path candidate=expectedParent.resolve(current.getFileName().toString()
        +(i==1?"":"-"+i));
      if(Files.notExists(candidate,LinkOption.NOFOLLOW_LINKS)){parent=candidate;break;}
    }
    if(parent==null){
      manager.host.notifyError("[CAPTURE] day-folder realign kept the original: no free destination");
      return;
    }
    Map<Path,Path> moved;
    synchronized(manager.lock){
      // Gives up if another relocation is pending or the folder changed while the lock was
      // released.
      if(state.moves!=null||!currentFolder.equals(state.folder))return;
      // Take the sequence the new folder would assign, then restore the live counters.
      int oldSequence=state.sequence; String oldDateKey=state.dateKeyCopy;
      manager.updateSequence(state,dayKey,expectedParent,null);
      int sequence=state.sequence;
      state.sequence=oldSequence; state.dateKeyCopy=oldDateKey;
      LinkedHashMap<Path,Path> plan=new LinkedHashMap<>();
      for(CaptureRecord record:state.results){
        if(record==null||!record.isOk()||record.path==null)continue;
        Path oldPath=Path.of(record.path).toAbsolutePath().normalize();
        // Every moved image must sit directly inside the current folder. Otherwise the whole
        // realignment stops before any state is changed.
        if(!current.toAbsolutePath().normalize().equals(oldPath.getParent())){
          throw new IOException("A recorded image is outside its trade folder");
        }
        Path newPath=parent.resolve(ScreenshotFileNames.appendIndexBeforeExtension(
          oldPath.getFileName().toString(),sequence));
        // Two different old files mapping to one new name is rejected. A path seen again maps to
        // the same value and passes.
        if(plan.containsValue(newPath)&&!newPath.equals(plan.get(oldPath))){
          throw new IOException("Two image names collide after realignment");
        }
        plan.put(oldPath,newPath);
      }
      if(plan.isEmpty())return;
      moved=Collections.unmodifiableMap(plan);
      // state.moves marks the relocation as pending. finishRelocation later matches this exact map
      // instance.
      state.moves=moved; state.pendingFolder=parent.toAbsolutePath().toString();
      state.pendingDayKey=dayKey; state.pendingSequence=sequence;
    }
    // A synchronous rejection by the host counts as rolled back. Any other throwable leaves the
    // outcome unknown, so it is reported as RECOVERY_REQUIRED.
    try{
      manager.host.commitMoves(key,state.kind,moved,admitted->
        manager.relinkWithOutcome(key,moved,admitted));
    }catch(CaptureManager.CaptureException rejected){
      manager.relinkWithOutcome(key,moved,CaptureManager.CommitOutcome.ROLLED_BACK);
      manager.host.notifyError("[CAPTURE] relocation was not admitted: "+rejected.getMessage());
    }catch(Throwable uncertain){
      manager.relinkWithOutcome(key,moved,
        CaptureManager.CommitOutcome.RECOVERY_REQUIRED);
      manager.host.notifyError("[CAPTURE] relocation admission outcome is unknown; captures retained for recovery: "+uncertain);
    }
  }

  /**
   * Applies an outcome only if state.moves is the same map instance. RECOVERY_REQUIRED keeps the
   * pending fields and sets recoveryRequired. COMMITTED rewrites the matching record paths and
   * takes over the pending folder, day key and sequence. Every outcome except RECOVERY_REQUIRED
   * then clears the pending fields.
   */
  static void finishRelocation(CaptureManager manager,String sessionKey,
    Map<Path,Path> moved,CaptureManager.CommitOutcome outcome){
    synchronized(manager.lock){
      CaptureManager.SessionState state=manager.sessions.get(manager.resolveAlias(sessionKey));
      if(state==null||state.moves!=moved||outcome==null)return;
      if(outcome==CaptureManager.CommitOutcome.RECOVERY_REQUIRED){
        state.recoveryRequired=true;
        return;
      }
      if(outcome==CaptureManager.CommitOutcome.COMMITTED){
        for(int i=0;i<state.results.size();i++){
          CaptureRecord existing=state.results.get(i);
          if(existing==null||existing.path==null)continue;
          for(Map.Entry<Path,Path> move:moved.entrySet()){
            // The first move whose source matches the record's path is applied, and the remaining
            // moves are skipped.
            if(CaptureRecord.isSamePath(existing.path,move.getKey().toString())){
              state.results.set(i,CaptureRecord.withPath(existing,move.getValue().toString()));
              break;
            }
          }
        }
        state.folder=state.pendingFolder; state.dateKey=state.pendingDayKey; state.sequence=state.pendingSequence;
        state.dateKeyCopy=state.pendingDayKey;
      }
      state.moves=null; state.pendingFolder=null; state.pendingDayKey=null; state.pendingSequence=0; state.recoveryRequired=false;
    }
  }

  /**
   * Settles one session left in recovery. The pending moves are matched by map equality rather
   * than identity, and COMMITTED or ROLLED_BACK is passed on while the lock is held.
   */
  static void resolveRelocation(CaptureManager manager,String sessionKey,
    Map<Path,Path> moved,boolean rolledBack){
    synchronized(manager.lock){
      CaptureManager.SessionState state=manager.sessions.get(manager.resolveAlias(sessionKey));
      if(state==null||!state.recoveryRequired||state.moves==null||!state.moves.equals(moved))return;
      manager.relinkWithOutcome(sessionKey,state.moves,rolledBack
        ?CaptureManager.CommitOutcome.ROLLED_BACK
        :CaptureManager.CommitOutcome.COMMITTED);
    }
  }

  /**
   * Settles every session whose pending moves, left in recovery, equal the given map. Null or
   * empty maps are ignored.
   */
  static void resolveRelocations(CaptureManager manager,Map<Path,Path> moved,
    boolean rolledBack){
    if(moved==null||moved.isEmpty())return;
    synchronized(manager.lock){
      for(Map.Entry<String,CaptureManager.SessionState> entry:manager.sessions.entrySet()){
        CaptureManager.SessionState state=entry.getValue();
        if(state.recoveryRequired&&state.moves!=null&&state.moves.equals(moved)){
          manager.relinkWithOutcome(entry.getKey(),state.moves,rolledBack
            ?CaptureManager.CommitOutcome.ROLLED_BACK
            :CaptureManager.CommitOutcome.COMMITTED);
        }
      }
    }
  }

  /**
   * Failing to read the configuration aborts silently, and a cap of 0 or less turns the sweep off.
   * For the "instrument" timeframe, day folders are collected inside each instrument subfolder,
   * skipping names that parse as a month or a date.
   */
  static void sweepRetention(CaptureManager manager){
    int cap;
    String root;
    String timeframe;
    try{
      cap=manager.host.getDaySlotLimit();root=manager.host.getRootPath();
      timeframe=ScreenshotFileNames.timeframeKind(manager.host.dayLabel());
    }catch(Throwable configFailed){return;}
    if(cap<=0||root==null||root.trim().isEmpty())return;
    try{
      Path rootPath=Paths.get(root);
      if(!Files.isDirectory(rootPath))return;
      ArrayList<Path> days=new ArrayList<>();
      if("instrument".equals(timeframe)){
        try(Stream<Path> firstLevel=Files.list(rootPath)){
          for(Path instrument:firstLevel.toArray(Path[]::new)){
            String name=instrument.getFileName().toString();
            if(!Files.isDirectory(instrument)||ScreenshotFileNames.isMonthString(name)
                ||ScreenshotFileNames.isDateString(name))continue;
            CaptureManager.collectDayFolders(instrument,days);
          }
        }
      }else CaptureManager.collectDayFolders(rootPath,days);
      if(days.size()<=cap)return;
      // Ordered by parent folder name, then folder name; all but the last
      // cap entries are handed over for removal.
      days.sort(Comparator.comparing(path->path.getParent().getFileName().toString()
        +"-"+path.getFileName().toString()));
      // For example, 5 day folders with a cap of 2 give the first 3 in sort order.
      List<Path> delete=Collections.unmodifiableList(
        new ArrayList<>(days.subList(0,days.size()-cap)));
      synchronized(manager.lock){
        // Only one deletion list can be pending. Its exact instance is stored so that
        // finishRetention can match it.
        if(manager.pendingFiles!=null)return;
        manager.pendingFiles=delete;
      }
      try{
        manager.host.commitPaths(delete,outcome->manager.finishPathsWithOutcome(delete,outcome));
      }catch(CaptureManager.CaptureException rejected){
        manager.finishPathsWithOutcome(delete,CaptureManager.CommitOutcome.ROLLED_BACK);
      }catch(Throwable uncertain){
        manager.finishPathsWithOutcome(delete,
          CaptureManager.CommitOutcome.RECOVERY_REQUIRED);
        // Rethrown so that the outer catch reports the failure.
        throw uncertain;
      }
    }catch(Throwable failed){
      try{manager.host.notifyError("[CAPTURE] retention sweep failed: "+failed);}
      catch(Throwable ignored){}
    }
  }

  /**
   * Ignores outcomes for any other list instance. RECOVERY_REQUIRED keeps pendingFiles and sets
   * enabled. Any other outcome clears both.
   */
  static void finishRetention(CaptureManager manager,List<Path> delete,
    CaptureManager.CommitOutcome outcome){
    synchronized(manager.lock){
      if(manager.pendingFiles!=delete||outcome==null)return;
      if(outcome==CaptureManager.CommitOutcome.RECOVERY_REQUIRED){
        manager.enabled=true;
        return;
      }
      manager.pendingFiles=null;manager.enabled=false;
    }
  }

  /**
   * Clears the pending list only when enabled is set, which happens after a RECOVERY_REQUIRED
   * retention outcome.
   */
  static void clearRetentionPending(CaptureManager manager){
    synchronized(manager.lock){
      if(manager.enabled){manager.pendingFiles=null;manager.enabled=false;}
    }
  }

  /**
   * Returns true after queuing a copy of the task due 250 ms later; false means the caller runs
   * the task now. While a deletion is pending, tasks without a "#" prefix and the listed "#" kinds
   * are deferred. While the session has pending moves, tasks without a "#" prefix and the import
   * and realign kinds are deferred.
   */
  static boolean routeCaptureTask(CaptureManager manager,CaptureManager.CaptureTask task){
    synchronized(manager.lock){
      CaptureManager.SessionState queuedState=manager.sessions.get(manager.resolveAlias(task.sessionKey));
      if(manager.pendingFiles!=null&&(!task.kind.startsWith("#")||"#import-files".equals(task.kind)
        ||"#import-clipboard".equals(task.kind)||"#unlinked".equals(task.kind)
        ||"#realign".equals(task.kind))){
        // The copy keeps every field except the due time.
        manager.taskQueue.offer(new CaptureManager.CaptureTask(task.sessionKey,task.kind,
          System.currentTimeMillis()+250,task.stamp,task.symbol,task.forced,task.label,
          task.sequence,task.resolver,task.payload,task.callback,task.token,task.tagOne,
          task.tagTwo,task.result));
        return true;
      }
      if(queuedState!=null&&queuedState.moves!=null&&!task.kind.startsWith("#")){
        manager.taskQueue.offer(new CaptureManager.CaptureTask(task.sessionKey,task.kind,
          System.currentTimeMillis()+250,task.stamp,task.symbol,task.forced,task.label,
          task.sequence,task.resolver,task.payload,task.callback,task.token,task.tagOne,
          task.tagTwo,task.result));
        return true;
      }
      if(queuedState!=null&&queuedState.moves!=null&&
        ("#import-files".equals(task.kind)||"#import-clipboard".equals(task.kind)
          ||"#realign".equals(task.kind))){
        manager.taskQueue.offer(new CaptureManager.CaptureTask(task.sessionKey,task.kind,
          System.currentTimeMillis()+250,task.stamp,task.symbol,task.forced,task.label,
          task.sequence,task.resolver,task.payload,task.callback,task.token,task.tagOne,
          task.tagTwo,task.result));
        return true;
      }
      return false;
    }
  }
}
