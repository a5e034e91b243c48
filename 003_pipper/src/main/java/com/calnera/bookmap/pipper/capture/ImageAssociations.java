/*
 * Merges lists of CaptureRecord three ways and rebases them onto moved file paths. Records are
 * matched as the same capture by isSameCapture and compared for changes by their JSON form. Every
 * entry point first rejects null entries and duplicate captures. Each one returns an unmodifiable
 * list, or null when the list is empty. Conflicts are raised as IllegalStateException.
 */
package com.calnera.bookmap.pipper.capture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reconciles a changed note against concurrent note and file changes. A
 * base/current mismatch means the other side changed or deleted that image;
 * that newer association or detail is preserved.
 */
public final class ImageAssociations{
  private ImageAssociations(){
  }

  /**
   * Starts from the base list. A record counts as newer when it exists on one side only, or when
   * its JSON differs between left and right.
   */
  public static List<CaptureRecord> merge(
    List<CaptureRecord> base,List<CaptureRecord> left,List<CaptureRecord> right){
    List<CaptureRecord> leftAssociations=requireValid(left);
    List<CaptureRecord> rightAssociations=requireValid(right);
    List<CaptureRecord> baseAssociations=requireValid(base);
    ArrayList<CaptureRecord> result=new ArrayList<>(baseAssociations);
    ArrayList<CaptureRecord> newerFileReferences=new ArrayList<>();
    for(CaptureRecord current:leftAssociations){
      int other=indexOfAssociation(rightAssociations,current);
      if(other<0||!sameKey(current,rightAssociations.get(other))){
        newerFileReferences.add(current);
      }
    }
    for(CaptureRecord current:rightAssociations){
      int other=indexOfAssociation(leftAssociations,current);
      if(other<0||!sameKey(current,leftAssociations.get(other))){
        newerFileReferences.add(current);
      }
    }
    // A base record missing from both sides must not share a path with any newer record, so a
    // removed file is not taken over by another reference.
    for(CaptureRecord unchanged:result){
      if(indexOfAssociation(leftAssociations,unchanged)>=0
        ||indexOfAssociation(rightAssociations,unchanged)>=0){
        continue;
      }
      for(CaptureRecord newer:newerFileReferences){
        if(CaptureRecord.isSamePath(unchanged.path,newer.path)){
          throw new IllegalStateException("A newer image reference uses the file being changed");
        }
      }
    }
    // For each changed left record: if the result copy still matches right, choosePreferred keeps
    // one of the two. If it matches left, right's version replaces it, or it is removed when right
    // lacks it. Any other state throws.
    for(CaptureRecord current:leftAssociations){
      int other=indexOfAssociation(rightAssociations,current);
      if(other>=0&&sameKey(current,rightAssociations.get(other)))continue;
      int merged=indexOfAssociation(result,current);
      if(merged<0){
        // A left change to a record absent from the result is skipped, unless right still holds
        // that record.
        if(other>=0){
          throw new IllegalStateException("The image being updated is no longer associated");
        }
        continue;
      }
      CaptureRecord mergedRecord=result.get(merged);
      if(other>=0&&sameKey(mergedRecord,rightAssociations.get(other))){
        result.set(merged,CaptureRecord.choosePreferred(mergedRecord,rightAssociations.get(other)));
      }else if(sameKey(mergedRecord,current)){
        if(other<0)result.remove(merged);
        else result.set(merged,rightAssociations.get(other));
      }else{
        throw new IllegalStateException("Newer image details were preserved");
      }
    }
    // Records only on the right are added when absent, combined with choosePreferred when the JSON
    // matches, and otherwise rejected.
    for(CaptureRecord current:rightAssociations){
      if(indexOfAssociation(leftAssociations,current)>=0)continue;
      int merged=indexOfAssociation(result,current);
      if(merged<0) result.add(current);
      else if(sameKey(result.get(merged),current)){
        result.set(merged,CaptureRecord.choosePreferred(result.get(merged),current));
      }else{
        throw new IllegalStateException("Newer restored-image details were preserved");
      }
    }
    return result.isEmpty()?null:Collections.unmodifiableList(result);
  }

  /**
   * Each base record at a move source is given the destination path. Exactly one current record
   * must match it with identical JSON, and no current record may be matched twice. For example, a
   * base record at a/x.png moved to b/x-3.png must already appear in current at b/x-3.png.
   */
  public static List<CaptureRecord> relocate(
    List<CaptureRecord> base,List<CaptureRecord> current,Map<Path,Path> moves){
    List<CaptureRecord> baseAssociations=requireValid(base);
    List<CaptureRecord> currentAssociations=requireValid(current);
    ArrayList<CaptureRecord> result=new ArrayList<>(currentAssociations);
    HashSet<Integer> changed=new HashSet<>();
    for(CaptureRecord original:baseAssociations){
      for(Map.Entry<Path,Path> move:moves.entrySet()){
        if(!CaptureRecord.isSamePath(original.path,move.getKey().toString()))continue;
        CaptureRecord moved=CaptureRecord.withPath(original,move.getValue().toString());
        int index=indexOfAssociation(result,moved);
        if(index<0||!sameKey(moved,result.get(index))||!changed.add(index)){
          throw new IllegalStateException("The saved image relocation does not match its original association");
        }
        result.set(index,moved);
      }
    }
    return result.isEmpty()?null:Collections.unmodifiableList(result);
  }

  /**
   * Unlike relocate, a mismatch is not an error. Each newer record whose JSON equals a relocated
   * base record is replaced with choosePreferred of the two, and the rest are left as they are.
   */
  public static List<CaptureRecord> applyRelocations(
    List<CaptureRecord> base,List<CaptureRecord> newer,Map<Path,Path> moves){
    ArrayList<CaptureRecord> result=new ArrayList<>(requireValid(newer));
    for(CaptureRecord original:requireValid(base)){
      for(Map.Entry<Path,Path> move:moves.entrySet()){
        if(!CaptureRecord.isSamePath(original.path,move.getKey().toString()))continue;
        CaptureRecord relocated=CaptureRecord.withPath(original,move.getValue().toString());
        for(int i=0;i<result.size();i++){
          if(sameKey(result.get(i),relocated)){
            result.set(i,CaptureRecord.choosePreferred(result.get(i),relocated));
          }
        }
      }
    }
    return result.isEmpty()?null:Collections.unmodifiableList(result);
  }

  /**
   * A null list counts as empty. Duplicates are found by comparing each record with every earlier
   * one.
   */
  private static List<CaptureRecord> requireValid(List<CaptureRecord> values){
    List<CaptureRecord> source=values==null?Collections.emptyList():values;
    for(int i=0;i<source.size();i++){
      CaptureRecord current=source.get(i);
      if(current==null) throw new IllegalStateException("Unreadable image reference");
      for(int j=0;j<i;j++){
        if(CaptureRecord.isSameCapture(source.get(j),current)){
          throw new IllegalStateException("Duplicate image association");
        }
      }
    }
    return source;
  }

  private static int indexOfAssociation(List<CaptureRecord> values,CaptureRecord value){
    for(int i=0;i<values.size();i++) if(CaptureRecord.isSameCapture(values.get(i),value))return i;
    return -1;
  }

  /**
   * Equality of the serialised JSON, so any field written to the JSON counts as a difference.
   */
  private static boolean sameKey(CaptureRecord first,CaptureRecord second){
    return CaptureRecord.toJson(Collections.singletonList(first))
      .equals(CaptureRecord.toJson(Collections.singletonList(second)));
  }
}
