/*
 * Runs the command-line entry points of FileMigrateServer, FileMigrateStatusTracker and ParseJson
 * and checks what they print or store. Every test begins with no stored properties file, which
 * makes the server's failure path and the built-in defaults reachable. stdout swaps System.out for
 * a buffer around a single main call. ParseJson runs as a child JVM because the test appends to
 * its log while it reads and must destroy it at the end.
 */
package com.galvitor.filemigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command-line tools, run through their own main methods. */
class CommandLineTest {

  /**
   * Removing the stored file before every test stops one test from seeing another's file. The
   * server test needs it absent for its first main call to fail.
   */
  @BeforeEach
  void noStoredProperties() throws Exception {
    Files.deleteIfExists(TestSupport.PROPS.toPath());
  }

  /**
   * Returns all text that main printed. System.out is restored in finally, so a main that throws
   * cannot leave later output trapped in the buffer.
   */
  static String stdout(Runnable main) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      main.run();
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  void serverRunsForTheGivenMinutesWithStoredPropertiesAndFailsWithout() throws Exception {
    // With no stored file, main with a run time of "0" minutes must throw before it runs.
    Exception e = assertThrows(Exception.class, () -> FileMigrateServer.main(new String[] { "0" }));
    assertTrue(e.getMessage().startsWith("No properties found in expected location"));
    try (TestSupport.S3Proxy s3 = new TestSupport.S3Proxy("cli-bucket")) {
      // After the S3Proxy settings are stored, the same zero-minute call starts and terminates
      // normally.
      FileMigrateServer.savePropertiesToDefaultLocation(s3.engineProperties());
      String out = stdout(() -> {
        try {
          FileMigrateServer.main(new String[] { "0" });
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      });
      assertTrue(out.contains("Will  now run for 0 minutes") && out.contains("Server Terminated."), out);
    }
  }

  @Test
  void testSavePropsStoresTheBuiltInDefaultsWhenNoneAreStored() throws Exception {
    // With no file present, -testsaveprops writes the defaults. Loading the file back must give
    // exactly getDefaultProperties.
    FileMigrateServer.main(new String[] { "-testsaveprops" });
    Properties saved = new Properties();
    saved.load(new FileInputStream(TestSupport.PROPS));
    assertEquals(FileMigrateServer.getDefaultProperties(), saved);
  }

  @Test
  void statusTrackerPrintsSetsAndPrintsTheUploadRecord() throws Exception {
    File f = TestSupport.file("t/record.txt", "record", 3);
    String out = stdout(() -> {
      try {
        // The tracker takes the cluster path, which starts with a slash. It prints the record as
        // unset, then as set to the file's modification time.
        FileMigrateStatusTracker.main(new String[] { "/t/record.txt" });
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    assertTrue(out.contains("upload info is UploadInfo UNSET"), out);
    assertTrue(out.contains("upload info now is UploadInfo [timeMsec=" + f.lastModified() + "]"), out);
  }

  @Test
  void parseJsonFollowsTheLogAndPrintsEachFidsPath() throws Exception {
    File a = TestSupport.file("j/a.txt", "a", 0), b = TestSupport.file("j/b.txt", "b", 0);
    // The first record names a's inode as srcFid. The second has no fid. The third stops inside a
    // string, so it stays incomplete until the append below closes it.
    File log = TestSupport.file("j/audit.json", "{\"srcFid\":\"" + ino(a) + "\",\"childFid\":\"1\"}\n{\"op\":\"none\"}\n{\"childFid\":\"" + ino(b), 0);
    File out = new File("target/parsejson.out");
    // The child uses the same class path and maprfs.root, so it resolves the same folder. Its
    // stderr is merged into the output file.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dmaprfs.root=" + TestSupport.ROOT,
        ParseJson.class.getName(), "/j/audit.json").redirectErrorStream(true).redirectOutput(out).start();
    try {
      // Resolving a's path shows the first record was read. "No data" shows the reader reached the
      // incomplete end.
      TestSupport.await("first line, then the end of the data", 30, () -> read(out).contains("path for fid is /j/a.txt") && read(out).contains("No data"));
      // Appending the closing quote, brace and newline completes the third record, which must then
      // resolve to b's path.
      Files.write(log.toPath(), "\"}\n".getBytes(), StandardOpenOption.APPEND);
      TestSupport.await("record completed by the append", 30, () -> read(out).contains("path for fid is /j/b.txt"));
    } finally {
      p.destroy();
      // Waits up to ten seconds so the child has exited before the next test.
      p.waitFor(10, TimeUnit.SECONDS);
    }
  }

  /**
   * The inode number serves as the fid. The unix:ino attribute exists only on file systems with a
   * unix attribute view.
   */
  static String ino(File f) throws Exception {
    return Files.getAttribute(f.toPath(), "unix:ino").toString();
  }

  /**
   * Returns an empty string on any failure, for example before the output file exists, so await
   * simply polls again.
   */
  static String read(File f) {
    try {
      return new String(Files.readAllBytes(f.toPath()));
    } catch (Exception e) {
      return "";
    }
  }
}
