/*
 * Helpers shared by the tests: files under the maprfs.root folder with chosen ages, free ports,
 * polling waits, starting the web application, an S3Proxy child process, and a log4j appender that
 * keeps messages. When the class loads, the whole maprfs.root folder is deleted, and PROPS lies
 * inside it, so no stored properties survive from an earlier run. ROOT and PROPS are initialized
 * before that deletion because static initializers run in textual order.
 */
package com.galvitor.filemigrate;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Shared helpers: the stand-in's folder (emptied for each test class), S3Proxy as a child process, log capture. */
public final class TestSupport {
  /**
   * Reads the maprfs.root system property, which must be set. new File(null) would throw while the
   * class loads.
   */
  public static final File ROOT = new File(System.getProperty("maprfs.root"));
  /** Where FileMigrateServer stores its properties, inside the stand-in's folder. */
  public static final File PROPS = new File(ROOT, "var/mapr/filemigrate/FileMigrate.properties");

  static {
    org.apache.hadoop.fs.FileUtil.fullyDelete(ROOT);
  }
  public static final String ID = "test-identity", SECRET = "test-credential";

  private TestSupport() {}

  /**
   * Returns the FileSystem that a default Hadoop Configuration selects. The tracker and xattr
   * calls in the tests go through it.
   */
  public static FileSystem fs() throws IOException {
    return FileSystem.get(new Configuration());
  }

  /** A file under the stand-in's folder, written with the given content and age in minutes. */
  public static File file(String clusterPath, String content, int ageMinutes) throws IOException {
    File f = new File(ROOT, clusterPath);
    // Creates missing parent folders, so any cluster path can be written directly.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes());
    age(f, ageMinutes);
    return f;
  }

  public static void age(File f, int ageMinutes) throws IOException {
    // Multiplying by 60000L keeps the product in long. For example, 120 minutes is 7,200,000 ms
    // before now.
    Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(System.currentTimeMillis() - ageMinutes * 60000L));
  }

  public static int freePort() throws IOException {
    // Port 0 lets the system choose a free port. The socket closes on return, so the port is only
    // likely, not guaranteed, to be free when used.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Checks the condition before each 250 ms sleep, so a condition that is already true returns at
   * once. Passing the deadline throws AssertionError and fails the test.
   */
  public static void await(String what, int seconds, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(250);
    }
  }

  /** Runs FileMigrateApplication.main on its own thread until GET /api/ answers on the given port. */
  public static void startService(int port) throws InterruptedException {
    // A daemon thread cannot keep the JVM alive if main never returns.
    Thread main = new Thread(() -> FileMigrateApplication.main(new String[0]));
    main.setDaemon(true);
    main.start();
    await("web service", 60, () -> answers(port));
  }

  /** Whether GET /api/ answers 200 on the given port. */
  public static boolean answers(int port) {
    // Any exception, such as a refused connection before startup, counts as no answer.
    java.net.http.HttpRequest root = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:" + port + "/api/")).build();
    try {
      return java.net.http.HttpClient.newHttpClient().send(root, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
    } catch (Exception e) {
      return false;
    }
  }

  /** S3Proxy, filesystem backend under target/, on a free loopback port, with the given buckets. */
  public static class S3Proxy implements AutoCloseable {
    public final int port;
    private final Process process;

    public S3Proxy(String... buckets) throws Exception {
      port = freePort();
      // Each instance gets its own temporary folder. Each bucket is a folder under data/ there, so
      // only the listed buckets exist.
      File dir = Files.createTempDirectory(new File("target").toPath(), "s3").toFile();
      for (String bucket : buckets) new File(dir, "data/" + bucket).mkdirs();
      Properties p = new Properties();
      // Base settings come from stubs/s3proxy.properties. Endpoint, identity, credential and
      // storage folder are then overridden for this instance.
      p.load(new java.io.FileInputStream("stubs/s3proxy.properties"));
      p.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port);
      p.setProperty("s3proxy.identity", ID);
      p.setProperty("s3proxy.credential", SECRET);
      p.setProperty("jclouds.filesystem.basedir", new File(dir, "data").getAbsolutePath());
      File props = new File(dir, "s3proxy.properties");
      try (java.io.FileOutputStream out = new java.io.FileOutputStream(props)) {
        p.store(out, null);
      }
      // The jar path comes from the s3proxy.jar system property. All output goes to s3proxy.log in
      // the instance folder.
      process = new ProcessBuilder("java", "-jar", System.getProperty("s3proxy.jar"), "--properties", props.getPath())
          .redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
      // S3Proxy counts as ready once its port accepts a TCP connection.
      await("S3Proxy", 60, () -> {
        try (Socket s = new Socket("127.0.0.1", port)) {
          return true;
        } catch (IOException e) {
          return false;
        }
      });
    }

    public String endpoint() {
      return "http://127.0.0.1:" + port;
    }

    /** Settings that point the engine at this S3Proxy, with fast scans and uploads. */
    public Properties engineProperties() {
      // The region matches the one client signs with. ID and SECRET match the identity and
      // credential given to S3Proxy.
      Properties p = new Properties();
      p.setProperty("aws.region", "us-east-1");
      p.setProperty("aws.accessKey", ID);
      p.setProperty("aws.secretKey", SECRET);
      p.setProperty("aws.regionendpoint", endpoint());
      p.setProperty("upload.scanFrequencySec", "10");
      p.setProperty("upload.minWaitBeforeUploadSecs", "1");
      p.setProperty("upload.completionScanFrequencySec", "1");
      return p;
    }

    public AmazonS3 client() {
      return AmazonS3ClientBuilder.standard()
          .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint(), "us-east-1"))
          .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ID, SECRET)))
          .withPathStyleAccessEnabled(true).build();
    }

    @Override
    public void close() {
      // Ends the child process. The temporary folder stays in target.
      process.destroy();
    }
  }

  /** Collects the messages logged to one logger from the given level up. */
  public static class LogCapture extends AppenderSkeleton {
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public LogCapture(String logger, Level level) {
      // Setting the level lets messages down to that level reach the appender. The appender is
      // attached for the rest of the JVM's life.
      Logger.getLogger(logger).setLevel(level);
      Logger.getLogger(logger).addAppender(this);
    }

    public boolean contains(String text) {
      // Iterating a synchronizedList needs its lock held, or concurrent appends from logging
      // threads could break the stream.
      synchronized (messages) {
        return messages.stream().anyMatch(m -> m.contains(text));
      }
    }

    @Override
    protected void append(LoggingEvent event) {
      // Keeps only the message text: no level, logger name or layout.
      messages.add(String.valueOf(event.getMessage()));
    }

    @Override
    public void close() {}

    @Override
    public boolean requiresLayout() {
      return false;
    }
  }
}
