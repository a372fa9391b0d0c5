/*
 * Base for objects saved by SyncDbService: subclasses supply saveDb. An atomic commit flag marks
 * the object as queued or being saved. A counter tracks failed saves against COMMIT_TIMES.
 */
package com.server.syncdb;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SyncObject {
  /**
   * A failed save is retried until this many failures, then the object is released.
   */
  public static final int COMMIT_TIMES = 2;
  
  private AtomicBoolean commit = new AtomicBoolean(false);
  
  private AtomicInteger commitTimes = new AtomicInteger(0);
  
  // Set by a commit that finds the object pending; each save clears it as it starts.
  final AtomicBoolean changed = new AtomicBoolean(false);
  
  protected boolean setCommit(boolean v) {
    // Succeeds only if the flag held the opposite value, so setCommit(true) on a pending object
    // returns false; success also resets the retry count.
    if(commit.compareAndSet(!v, v)) {
      commitTimes.set(0);
      
      return true;
    }
    
    return false;
  }
  
  public abstract void saveDb();
  
  public void commitSync() {
    SyncDbService.getInstance().commitSync(this);
  }
  
  protected void incCommitTimes() {
    commitTimes.incrementAndGet();
  }
  
  protected int getCommitTimes() {
    return commitTimes.get();
  }
}
