/*
 * Defines what a scanner calls to queue files for upload by path and modification time, plus start
 * and stop, completion callbacks and progress queries.
 */
package com.galvitor.filemigrate;

import org.apache.hadoop.fs.Path;

public interface UploadManager {
  public void addWork(ScanAreaInformation scanInfo, Path path, long modificationTime) throws InterruptedException;

  public void uploadCompleted(ActiveUpload upload);

  public boolean workPending();
  
  public boolean uploadsActive();

  public void startManager();

  public void stopManager() throws InterruptedException;
  
  public UploadStats getStats();

}
