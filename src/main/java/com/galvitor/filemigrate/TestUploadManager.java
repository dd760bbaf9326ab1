/*
 * Implements the upload manager contract by printing each path given to addWork to standard
 * output, uploading nothing; this class never adds to workQueue, uploadsActive always reports
 * false, and start and stop do nothing.
 */
package com.galvitor.filemigrate;

import java.util.concurrent.DelayQueue;

import org.apache.hadoop.fs.Path;

public class TestUploadManager implements UploadManager {
  DelayQueue<PendingUpload> workQueue = new DelayQueue<PendingUpload>();
  
  @Override
  public boolean workPending() {
    return !workQueue.isEmpty();
  }
  
  @Override
  public boolean uploadsActive() {
    return false;
  }

  @Override
  public void startManager()
  {
  }

  @Override
  public void stopManager() {  }
  
  
  @Override
  public void uploadCompleted(ActiveUpload upload) { }

  @Override
  public void addWork(ScanAreaInformation scanInfo, Path path, long modificationTime) throws InterruptedException
  {
    System.out.println("Work added: "+path);
  }

  /**
   * Returns null, so callers reading statistics from this manager must cope with no UploadStats.
   */
  @Override
  public UploadStats getStats() { return null; }
}
