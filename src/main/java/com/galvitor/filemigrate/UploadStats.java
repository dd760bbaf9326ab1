package com.galvitor.filemigrate;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * This class is used to keep track upload statistics.
 *
 */
public class UploadStats {
  /**
   * Counts are set from outside; volatile makes each write visible to readers on other threads.
   */
  private volatile int activeUploadsCounter;
  private volatile int waitingUploadsCounter;
  private AtomicLong bytesUploadedLastHour = new AtomicLong();
  private AtomicInteger uploadsLastHour = new AtomicInteger();
  
  /**
   * There are 61 per-minute buckets, indexed by elapsed minutes mod 61. The bucket after the
   * current one is the oldest and gets cleared on each update, so the ring holds one hour plus the
   * current minute.
   */
  private AtomicLongArray bytesUploadedByMinuteLastHour = new AtomicLongArray(61);
  private AtomicIntegerArray uploadsByMinuteLastHour = new AtomicIntegerArray(61);
  private int currentMinute;
  private long baseTime = System.nanoTime();
  
  /**
   * Adds information about the uploads
   * @param uploadsCompleted
   * @param bytes
   */
  public void addUploadInformation(int uploadsCompleted, long bytes)
  {
    int minute = getMinute();
    int nextminute = minute+1;
    // Wraps 60 to bucket 0.
    if (nextminute >= uploadsByMinuteLastHour.length())
      nextminute = 0;
    
    // The totals and buckets are updated together under the lock so the running totals stay equal
    // to the sum of the buckets.
    synchronized(this) {
      currentMinute = minute;
      bytesUploadedByMinuteLastHour.addAndGet(currentMinute, bytes);
      uploadsByMinuteLastHour.addAndGet(currentMinute, uploadsCompleted);
      // drop the bucket that is about to fall out of the hourly window
      bytesUploadedLastHour.addAndGet(bytes - bytesUploadedByMinuteLastHour.get(nextminute));
      uploadsLastHour.addAndGet(uploadsCompleted - uploadsByMinuteLastHour.get(nextminute));
      bytesUploadedByMinuteLastHour.set(nextminute, 0);
      uploadsByMinuteLastHour.set(nextminute, 0);
    }
  }
  
  private int getMinute()
  {
    // Minutes are counted from construction, not wall-clock time.
    return (int)(TimeUnit.NANOSECONDS.toMinutes(System.nanoTime()-baseTime) % 61);
    
  }

  /**
   * Updates the statistics using the current minute. This will cause items that have
   * fallen out of the hourly window to be dropped.
   * @param thisMinute
   */
  public synchronized void refresh(long thisMinute)
  {
    // Adding zero advances the window and drops the oldest bucket.
    addUploadInformation(0,0);
  }
  
  /**
   * Updates the statistics using the current minute. This will cause items that have
   * fallen out of the hourly window to be dropped.
   */
  public void refresh()
  {
    refresh(getMinute());
  }
  
  /**
   * Returns the current number of active uploads
   * @return the current number of active uploads
   */
  public int getActiveUploadsCounter() {
    return activeUploadsCounter;
  }

  /**
   * Sets the counter denoting the current number of active uploads 
   * @param activeUploadsCounter the number of active uploads to set
   */
  public void setActiveUploadsCounter(int activeUploadsCounter) {
    this.activeUploadsCounter = activeUploadsCounter;
  }

  /**
   * Returns the number of pending/waiting uploads
   * @return the number of pending/waiting uploads
   */
  public int getWaitingUploadsCounter() {
    return waitingUploadsCounter;
  }

  /**
   * Sets the counter denoting the current number of waiting uploads.
   * @param waitingUploadsCounter the number of waiting (not active) uploads
   */
  public void setWaitingUploadsCount(int waitingUploadsCounter) {
    this.waitingUploadsCounter = waitingUploadsCounter;
  }

  /**
   * Returns the number of bytes uploaded in the last hour
   * @return the bytesUploadedLastHour
   */
  public long getBytesUploadedLastHour() {
    return bytesUploadedLastHour.get();
  }
  
  /**
   * Returns the number of file successfully uploaded in the last hour
   * @return the number of files uploaded in the last hour
   */
  public long getUploadsLastHour() {
    return uploadsLastHour.get();
  }

  @Override
  public String toString() {
    return "UploadStats [activeUploadsCounter=" + activeUploadsCounter + ", waitingUploadsCounter="
        + waitingUploadsCounter + ", bytesUploadedLastHour=" + bytesUploadedLastHour + ", uploadsLastHour="
        + uploadsLastHour + ", bytesUploadedByMinuteLastHour=" + bytesUploadedByMinuteLastHour + ", uploadsByMinuteLastHour="
        + uploadsByMinuteLastHour + "]";
  }
  
  public String toSummaryString()
  {
    return "UploadStats [activeUploadsCounter=" + activeUploadsCounter + ", waitingUploadsCounter="
        + waitingUploadsCounter + ", bytesUploadedLastHour=" + bytesUploadedLastHour + ", uploadsLastHour="
        + uploadsLastHour + "]";
  }
}
