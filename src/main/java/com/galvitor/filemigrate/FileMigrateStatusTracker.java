package com.galvitor.filemigrate;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 *
 * This class leverages the MapR specific extended attribute support to remember when files have been uploaded with an
 * object in S3. An extended attribute is a small piece of metadata attached to a file that can be set and retrieved independently of any other
 * attribute or the file itself. In this case a 64 bit long indicating the last modification time of the file that is uploaded to S3.
 *
 * Note that the modification time of the file and the date in S3 should optimally be set to the same value by the upload.
 *
 * NOT thread safe (In general this class should only be used by a single thread.)
 *
 */
public class FileMigrateStatusTracker {

  /**
   * Name of the extended attribute (xattr) used to keep track of file in S3.
   */
  final static public String XATTR_FOR_S3_UPLOAD = "user.s3upload";
  private FileSystem fs;

  public FileMigrateStatusTracker(FileSystem fs) {
    this.fs = fs;
  }

  /**
   *
   * This is the upload info tracked in the S3UPLOAD extended attribute.
   *
   */
  public static class UploadInfo {
    /**
     * 0 is reserved for "not set", so a file whose modification time is 0 reads as never uploaded.
     */
    public long timeMsec = 0; // Milliseconds since epoc that is reflected in S3 object

    @Override
    public String toString() {
      if (!isSet()) return "UploadInfo UNSET";
      return "UploadInfo [timeMsec=" + timeMsec + "]";
    }

    public boolean isSet() {
      return (timeMsec != 0);
    }

    public void unSet() {
      timeMsec = 0;
    }
  }

  /**
   * Small manual test utility. It is not used by the real main
   * {@link FileMigrateServer#main(String[])}
   *
   * @param args
   *          Use arg[0] as a file path to test with
   * @throws Exception
   */
  static public void main(String[] args) throws Exception {
    // Create a Hadoop FS from the default configuration.
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);

    FileMigrateStatusTracker statusTracker = new FileMigrateStatusTracker(fs);
    // args[0] is required and must name an existing file, because its status is read below.
    Path p = new Path(args[0]);
    System.out.println("using file : " + p);
    UploadInfo info = statusTracker.getUploadInfo(p);
    System.out.println("upload info is " + info);
    System.out.println("Now setting upload info");
    statusTracker.setUploadInformation(p, fs.getFileStatus(p));
    info = statusTracker.getUploadInfo(p);
    System.out.println("upload info now is " + info);
  }

  /**
   * Set the extended info into the filesystem for this file. The timestamp from the file status userd for the S3UPLOADTIME value.
   *
   * As mentioned earlier, the timestamp used do specify that this file has been uploaded against the S3 object uploaded should be set to the same
   * value.
   *
   * @param path
   *          Path of file
   * @param status
   *          A FileStatus for file used for setting S3UPLOADTIME from file status.
   * @throws IOException
   */
  public void setUploadInformation(Path path, FileStatus status) throws IOException {
    // The file's modification time is what gets recorded, so a later change to the file makes it
    // differ.
    setUploadInformation(path, status.getModificationTime());
  }

  /**
   * This is the full version of setting the XATTR info.
   *
   * @param path
   *          Path of file
   * @param info
   *          UploadInfo to set.
   * @throws IOException
   */
  public void setUploadInformation(Path path, UploadInfo info) throws IOException {
    setUploadInformation(path, info.timeMsec);
  }

  /**
   * Set the S3 UploadTime attribute
   *
   * @param path
   *          full path of file
   * @param timeMsec
   *          What time to use to indicate the last modification check of this file to S3.
   * @throws IOException
   */
  public void setUploadInformation(Path path, long timeMsec) throws IOException {
    byte[] value = Long.toString(timeMsec).getBytes();
    // The attribute is actually named "user.s3uploadtime". Its value is the decimal text of the
    // time, so 12345 is stored as the bytes of "12345" in the default charset.
    fs.setXAttr(path, XATTR_FOR_S3_UPLOAD + "time", value);
  }

  /**
   * Get the UploadInfo for the specified file.
   *
   * @param path
   *          full path of file
   * @return UploadInfo that tracks when the upload last took place, {@link UploadInfo#isSet()} will return false if the attribute is not
   *         set for this file.
   * @throws IOException
   */
  public UploadInfo getUploadInfo(Path path) throws IOException {
    UploadInfo info = new UploadInfo();
    try {
      byte[] value = fs.getXAttr(path, XATTR_FOR_S3_UPLOAD + "time");
      info.timeMsec = Long.parseLong(new String(value));
    } catch (IOException e) {
      // A missing attribute is recognised only by this message text and reported as unset. Any
      // other IOException propagates. A value that is not a number throws NumberFormatException.
      if (!e.getMessage().contains("No such attribute")) throw e;
      info.unSet();
    }
    return info;
  }
}
