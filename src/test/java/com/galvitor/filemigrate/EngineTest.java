/*
 * Runs a FileMigrateServer against an S3Proxy child process and the folder under maprfs.root, then
 * checks the objects, upload records, metadata, statistics, restarts, purging and failure
 * handling. migrate runs once before all tests: it builds a tree under /e/in, starts the engine,
 * waits until each expected file is recorded as uploaded, keeps the stats and stops the engine.
 * Most tests therefore only read S3 and the shared fields. The last three tests start their own
 * engines on separate trees under /r, /p and /f, so the shared results stay untouched.
 */
package com.galvitor.filemigrate;

import static com.galvitor.filemigrate.TestSupport.age;
import static com.galvitor.filemigrate.TestSupport.await;
import static com.galvitor.filemigrate.TestSupport.file;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The engine as FileMigrateServer joins it, against S3Proxy and the stand-in filesystem. */
class EngineTest {
  /**
   * Shared by all tests and set once in migrate.
   */
  static TestSupport.S3Proxy s3;
  static AmazonS3 client;
  static TestSupport.LogCapture requests;
  static UploadStats stats;
  static File a, b, big;

  /**
   * A file counts as uploaded only when the tracker's record equals the file's current
   * modification time. Rewriting a file therefore makes it count as not uploaded again.
   */
  static boolean uploaded(File f) {
    try {
      FileMigrateStatusTracker.UploadInfo info = new FileMigrateStatusTracker(TestSupport.fs()).getUploadInfo(path(f));
      return info.isSet() && info.timeMsec == f.lastModified();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Maps a local file to its cluster path. For example, ROOT/e/in/a.txt becomes /e/in/a.txt.
   */
  static Path path(File f) {
    return new Path("/" + TestSupport.ROOT.toPath().relativize(f.toPath()));
  }

  /**
   * Builds engine settings with a single area, dir1, that maps the given cluster path to the given
   * bucket.
   */
  static Properties area(String path, String bucket) {
    Properties props = s3.engineProperties();
    props.setProperty("dir1.path", path);
    props.setProperty("dir1.bucket", bucket);
    return props;
  }

  static FileMigrateServer run(Properties props) throws Exception {
    FileMigrateServer server = new FileMigrateServer(props);
    server.start();
    return server;
  }

  @BeforeAll
  static void migrate() throws Exception {
    s3 = new TestSupport.S3Proxy("engine-bucket");
    client = s3.client();
    // Logging HTTP headers at DEBUG lets a test look for the encryption header the client sends.
    requests = new TestSupport.LogCapture("org.apache.http.headers", Level.DEBUG);
    a = file("e/in/a.txt", "alpha", 5);
    // dir1.xattrs lists "owner dept". Only owner is set here, and it is expected back as object
    // metadata.
    TestSupport.fs().setXAttr(path(a), "user.owner", "alice".getBytes());
    b = file("e/in/sub/b.txt", "bravo", 5);
    file("e/in/skip.tmp", "ignored", 5);
    big = new File(TestSupport.ROOT, "e/in/big.bin");
    try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
      // Sets 17 × 1024 × 1024 = 17,825,792 bytes by length alone. The test checks that the object
      // arrives with that same length.
      r.setLength(17L * 1024 * 1024);
    }
    // Ages the file five minutes like the others, well past the one-second
    // minWaitBeforeUploadSecs.
    age(big, 5);
    Properties props = area("/e/in", "engine-bucket");
    props.setProperty("dir1.xattrs", "owner dept");
    props.setProperty("dir1.ignoreFilesRegex", ".*\\.tmp");
    props.setProperty("dir1.serverSideEncrypt", "true");
    FileMigrateServer server = run(props);
    // skip.tmp is left out of the wait because the ignore pattern must keep it from ever
    // uploading.
    await("uploads", 60, () -> uploaded(a) && uploaded(b) && uploaded(big));
    // Stats are read before stop, while the engine still holds them.
    stats = server.getStats();
    server.stop();
  }

  @AfterAll
  static void stopS3() {
    s3.close();
  }

  @Test
  void newFilesGoUpUnderTheirPathAndLargeOnesWhole() {
    assertEquals(5, client.getObjectMetadata("engine-bucket", "e/in/a.txt").getContentLength());
    assertEquals(5, client.getObjectMetadata("engine-bucket", "e/in/sub/b.txt").getContentLength());
    assertEquals(big.length(), client.getObjectMetadata("engine-bucket", "e/in/big.bin").getContentLength());
  }

  @Test
  void listedXattrsBecomeMetadataAndEncryptionIsAskedFor() {
    ObjectMetadata meta = client.getObjectMetadata("engine-bucket", "e/in/a.txt");
    assertEquals("alice", meta.getUserMetaDataOf("owner"));
    assertTrue(requests.contains(">> x-amz-server-side-encryption: AES256"));
  }

  @Test
  void eachUploadIsRecordedWithTheModificationTime() {
    assertTrue(uploaded(a) && uploaded(b) && uploaded(big));
  }

  @Test
  void ignoredNamesStayBehind() {
    assertFalse(client.doesObjectExist("engine-bucket", "e/in/skip.tmp"));
  }

  @Test
  void statisticsCountTheLastHour() {
    assertEquals(3, stats.getUploadsLastHour());
    // Expects three uploads, because skip.tmp is not counted. Bytes are 5 for a.txt, 5 for b.txt,
    // plus big's length.
    assertEquals(10 + big.length(), stats.getBytesUploadedLastHour());
  }

  @Test
  void afterARestartOnlyChangedFilesGoUpAgain() throws Exception {
    File c = file("r/in/c.txt", "charlie", 5), d = file("r/in/d.txt", "delta", 5);
    FileMigrateServer server = run(area("/r/in", "engine-bucket"));
    await("first run", 60, () -> uploaded(c) && uploaded(d));
    server.stop();
    // Deleting both objects makes any upload by the second run visible in the bucket.
    client.deleteObject("engine-bucket", "r/in/c.txt");
    client.deleteObject("engine-bucket", "r/in/d.txt");
    // d is rewritten with 14 bytes and a time two minutes old, so its record no longer matches. c
    // keeps its recorded time.
    file("r/in/d.txt", "delta, changed", 2);
    server = run(area("/r/in", "engine-bucket"));
    await("changed file", 60, () -> uploaded(d));
    server.stop();
    assertEquals(14, client.getObjectMetadata("engine-bucket", "r/in/d.txt").getContentLength());
    // c's record still matches, so the restarted engine must not send it again.
    assertFalse(client.doesObjectExist("engine-bucket", "r/in/c.txt"));
  }

  @Test
  void purgeDeletesOldUploadedFilesAndEmptySubdirectoriesNeverTheRoot() throws Exception {
    File old = file("p/in/old.txt", "old", 120), fresh = file("p/in/fresh.txt", "fresh", 0);
    // Recording old as uploaded at its current time makes it eligible for purging without an
    // upload first.
    new FileMigrateStatusTracker(TestSupport.fs()).setUploadInformation(path(old), old.lastModified());
    File empty = new File(TestSupport.ROOT, "p/in/empty");
    empty.mkdirs();
    age(empty, 120);
    Properties props = area("/p/in", "engine-bucket");
    // 0.5 hours is 30 minutes: old, at 120 minutes, exceeds it and fresh, at 0, does not. The
    // one-minute directory delay is likewise far below empty's 120-minute age.
    props.setProperty("dir1.purgepolicy.hours", "0.5");
    props.setProperty("dir1.deleteEmptyDirectoryDelayMins", "1");
    props.setProperty("upload.fullScanFrequencyMin", "0");
    FileMigrateServer server = run(props);
    await("purge", 60, () -> !old.exists() && !empty.exists() && uploaded(fresh));
    // Waiting 11 seconds, past the 10-second scanFrequencySec, lets at least one more scan run.
    // fresh and the area folder must survive that scan.
    Thread.sleep(11000);
    server.stop();
    assertTrue(fresh.exists(), "uploaded, but younger than the purge age");
    assertTrue(new File(TestSupport.ROOT, "p/in").isDirectory());
  }

  @Test
  void failedUploadsAreRetriedThenGivenUpDeletedFilesDroppedAndScansPaced() throws Exception {
    TestSupport.LogCapture log = new TestSupport.LogCapture(S3UploadManager.class.getName(), Level.DEBUG);
    TestSupport.LogCapture scan = new TestSupport.LogCapture(ScanDirectoryTree.class.getName(), Level.DEBUG);
    TestSupport.LogCapture pace = new TestSupport.LogCapture(FileMigrateServer.class.getName(), Level.INFO);
    File lost = file("f/in/lost.txt", "lost", 5);
    File gone = file("f/in/gone.txt", "gone", 0);
    // Only engine-bucket was created on S3Proxy, so every upload to missing-bucket fails.
    Properties props = area("/f/in", "missing-bucket");
    // Five seconds before upload gives time to delete gone.txt after it is queued but before it is
    // sent.
    props.setProperty("upload.minWaitBeforeUploadSecs", "5");
    props.setProperty("upload.minWaitAfterFailureSecs", "1");
    // One error per file is allowed before the engine gives up.
    props.setProperty("upload.maxErrorsOnOneFileBeforeGiveUp", "1");
    FileMigrateServer server = run(props);
    await("queued", 20, () -> scan.contains("gone.txt has never been uploaded"));
    assertTrue(gone.delete());
    await("give up", 60, () -> log.contains("Too many failures"));
    await("drop", 30, () -> log.contains("File was deleted after being queued (dropping): maprfs:/f/in/gone.txt"));
    server.stop();
    assertTrue(log.contains("Will requeue and try maprfs:/f/in/lost.txt"));
    // With scanFrequencySec at 10, the pause logged after a scan is 10 seconds less the scan's
    // duration, so 9.x or 10.x.
    assertTrue(pace.contains("Pausing for 9.") || pace.contains("Pausing for 10."), "scan paced to upload.scanFrequencySec");
    // lost failed every attempt, so it has no upload record.
    assertFalse(uploaded(lost));
  }
}
