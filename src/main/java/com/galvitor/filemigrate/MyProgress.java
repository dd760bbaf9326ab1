package com.galvitor.filemigrate;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;

/**
*
* Simple progress listener used for watching the progress of an upload to S3.
*
*/
public class MyProgress implements ProgressListener {
  private long bytesSent = 0;

  /**
   * Each event is printed to standard output as it arrives; nothing is accumulated.
   */
  public void progressChanged(ProgressEvent evt) {
    System.out.println("Progress evt update: " + evt.getEventCode() + ", bytes transfered: " + evt.getBytesTransferred());
  }
}
