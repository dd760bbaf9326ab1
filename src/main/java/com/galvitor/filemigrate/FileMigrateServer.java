package com.galvitor.filemigrate;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;

/**
 * This is the central class of the File Migration Server. This is responsible for scanning the configured directories (@see
 * {@link ScanAreaInformation}) within the file system and uploading files to one or more configured S3 destinations using each directories
 * configured information.
 *
 *
 */
public class FileMigrateServer {

  final static private Logger LOG = Logger.getLogger(FileMigrateServer.class);
  final private static String PROPERTIES_LOCATION = "/var/mapr/filemigrate/FileMigrate.properties";

  private Thread workThread = null;
  private volatile boolean requestTerminate = false;
  private Properties properties;
  private FileSystem fs;
  private TransferManager tx;
  private List<ScanAreaInformation> areas;
  private UploadManager s3upload;
  private long scanFrequencyMsec;

  private static void logAndThrow(Exception exc) throws Exception {
    LOG.info("Fatal error", exc);
    throw exc;
  }

  /**
   * Construction of the FileMigrateServer.
   *
   * @param properties
   *          properties to use in this object
   * @throws IOException
   * @throws Exception
   */
  public FileMigrateServer(Properties properties) throws IOException, Exception {
    try {
      this.properties = properties;
      // The value is read in seconds and stored in milliseconds, so the default "60" becomes
      // 60000. A non-numeric value throws NumberFormatException, which the catch below logs and
      // rethrows.
      scanFrequencyMsec = Integer.parseInt(properties.getProperty("upload.scanFrequencySec", "60")) * 1000;

      // The floor is 10 seconds. computeNewRatio works with a tenth of this value, and that tenth
      // has its own 2 second floor.
      if (scanFrequencyMsec < 10000) {
        LOG.warn("Scan frequency set to below 10 seconds. Overriding and setting to 10 seconds.");
        scanFrequencyMsec = 10000;
      }

      dumpProperties(properties);

      LOG.info("Start File Migration Server");
      LOG.info("MapR ticket environment variable MAPR_TICKETFILE_LOCATION = " + System.getenv("MAPR_TICKETFILE_LOCATION"));
      LOG.info("Log4J Configuration property file is " + S3UploadManager.class.getClassLoader().getResource("log4j.properties"));
      System.out.println("Log4J Configuration property file is " + S3UploadManager.class.getClassLoader().getResource("log4j.properties"));
      // These are JVM-wide system properties. They are set before the S3 client is built so that
      // it signs with Signature Version 4.
      System.setProperty("com.amazonaws.services.s3.enableV4", "true");
      System.setProperty("com.amazonaws.services.s3.enforceV4", "true");

      String accessKey = properties.getProperty("aws.accessKey");
      // logAndThrow always throws, so the code below never sees a null access key, secret key or
      // region.
      if (accessKey == null) {
        logAndThrow(new IOException("aws.accessKey not provided. Can't authenticate to AWS"));
      }
      String secretKey = properties.getProperty("aws.secretKey");
      if (secretKey == null) {
        logAndThrow(new IOException("aws.secretKey not provided. Can't authenticate to AWS"));
      }
      String region = properties.getProperty("aws.region");
      if (region == null) {
        logAndThrow(new IOException("aws.region not provided. Unable to connect to AWS"));
      }
      String regionendpoint = properties.getProperty("aws.regionendpoint");

      if ((regionendpoint == null) || (regionendpoint.trim().isEmpty())) {
        LOG.info("Region endpoint was not provided. Will attempt to derive from region alone. This will not always work.");
        LOG.info("Region specified is " + region);
      } else {
        LOG.info("Region is " + region + ", Region endpoint is " + regionendpoint);
      }

      areas = ScanAreaInformation.loadScanInformation(properties);

      AWSCredentials creds = new BasicAWSCredentials(accessKey, secretKey);

      ClientConfiguration awsconf = new ClientConfiguration();
      // Support for proxy
      String proxyHost = properties.getProperty("aws.proxyHost");
      String proxyPortStr = properties.getProperty("aws.proxyPort");
      // A port of -1 means "not configured", and the port is then left at the client default. A
      // non-numeric port fails construction.
      int proxyPort = -1;
      if (proxyPortStr != null) proxyPort = Integer.parseInt(proxyPortStr);
      String proxyUsername = properties.getProperty("aws.proxyUsername");
      String proxyPassword = properties.getProperty("aws.proxyPassword");

      // Port, username and password are applied only when a proxy host is given. Without a host
      // they are ignored.
      if (proxyHost != null) {
        String msg = "Setting proxy host:port to " + proxyHost + ":";
        awsconf.setProxyHost(proxyHost);
        if (proxyPort == -1) {
          msg += "<port not set>";
        } else {
          msg += proxyPort;
          awsconf.setProxyPort(proxyPort);
        }
        LOG.info(msg);
        if (proxyUsername != null) {
          awsconf.setProxyUsername(proxyUsername);
          if (proxyPassword != null) {
            LOG.info("Proxy username set to " + proxyUsername + " along with a password not shown here.");
            awsconf.setProxyPassword(proxyPassword);
          } else {
            LOG.warn("Proxy username set to " + proxyUsername + ". Password not set which is unlikely to work");
          }
        } else {
          LOG.info("Proxy username/password not set");
        }
      }

      AmazonS3Client client = new AmazonS3Client(creds, awsconf);
      // With no endpoint the region name must be one the SDK knows. An unknown name fails
      // construction here.
      if ((regionendpoint == null) || (regionendpoint.trim().isEmpty())) {
        LOG.info("These are the currently known valid regions that can be specified using just region name: " + RegionUtils.getRegionsForService("s3"));
        Region r = RegionUtils.getRegion(region);
        if (r != null)
          client.setRegion(r);
        else logAndThrow(new Exception("Region is not known to SDK, please provide endpoint information in properties"));
      } else {
        client.setEndpoint(regionendpoint, "s3", region);
      }

      // Have to do a connect to validate connectivity and credentials
      LOG.info("Initial connect to configured S3 region to validate basic connectivity ");

      // This is a real request to S3. Bad credentials or no connectivity fail construction now
      // rather than at the first upload.
      Owner owner = client.getS3AccountOwner();
      LOG.info("Initial connect succeeded. Account owner information: " + owner.getDisplayName());

      tx = new TransferManager(client);

      // Create a Hadoop FS from the default configuration.
      Configuration conf = new Configuration();
      // This single FileSystem is shared by the upload manager and every scanner.
      fs = FileSystem.get(conf);

      // Create the worker object that will do the actual uploading
      s3upload = new S3UploadManager(fs, tx, properties);
    } catch (Exception e) {
      // Every failure is logged once here and then rethrown to the caller.
      LOG.error("Fatal error during FileMmigrateServer initialization", e);
      throw e;
    }
  }

  /**
   * Only the access key, secret key and proxy password are masked. Every other property, including
   * the proxy username, is logged as is.
   */
  private void dumpProperties(Properties props) {
    StringBuffer buf = new StringBuffer();
    buf.append("Configuration properties: ");
    for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
      String key = e.nextElement().toString();
      String value = props.getProperty(key);
      if (key.equals("aws.accessKey") || key.equals("aws.secretKey") || key.equals("aws.proxyPassword")) {
        value = "HIDDEN";
      }
      buf.append("\n  " + key + "=" + value);
    }
    LOG.info(buf);
  }

  /**
   * Return a list of property stems of properties that must be provided for this implementation to operate.
   *
   * @return
   */
  static public String[] getMandatoryProperties() {
    return new String[] { "aws.region", "aws.accessKey", "aws.secretKey" };
  }

  /**
   *
   * @return default properties extracted from the jar
   * @throws Exception
   */
  static public Properties getDefaultProperties() throws Exception {
    Properties props = new Properties();

    URL propurl = S3UploadManager.class.getClassLoader().getResource("FileMigrate.properties.default");
    if (propurl == null) {
      logAndThrow(new Exception("Unable to find FileMigrate.properties.default."));
    }

    if (LOG.isDebugEnabled()) LOG.debug("loading default properties from " + propurl);
    try (InputStream in = propurl.openStream()) {
      props.load(in);
    }

    return props;
  }

  /**
   * Load the property file from a well known default location within the file system.
   *
   * @return properties for this program
   * @throws Exception
   */
  static public Properties loadPropertiesFromDefaultLocation() throws Exception {

    Path path = new Path(PROPERTIES_LOCATION);
    LOG.info("Loading configuration properties from " + path);

    // Create a Hadoop FS from the default configuration.
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);

    // A missing file gives null, not an exception. main treats null as fatal, while testSaveProps
    // falls back to the jar defaults.
    if (!fs.exists(path)) {
      LOG.debug(path + " not found at default location, using a default configuration which will not work due to lack of AWS information.");
      return null;
    }

    Properties props = new Properties();
    try (FSDataInputStream stream = fs.open(path)) {
      props.load(stream);
    }
    return props;
  }

  /**
   * Save the property file to a well known default location within the file system.
   *
   * @param props
   *          properties to save
   */
  static public void savePropertiesToDefaultLocation(Properties props) throws IOException {

    Path path = new Path(PROPERTIES_LOCATION);
    LOG.info("Saving configuration properties to " + path);

    // Create a Hadoop FS from the default configuration.
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);

    // The parent directory is created with 770 only when it is missing. An existing directory
    // keeps its permissions.
    if (!fs.isDirectory(path.getParent())) {
      LOG.debug("Creating filemigration property directory: " + path.getParent());
      fs.mkdirs(path.getParent(), new FsPermission("770"));
    }
    try (FSDataOutputStream stream = fs.create(path)) {
      props.store(stream, "Properties file saved after editing by application.");
    }
  }

  /**
   * This main is really only used for manual testing.
   *
   * @param args
   * @throws Exception
   */
  static public void main(String[] args) throws Exception {

    long runTimeMin = 3;
    System.out.println("Hello World!");
    try {
      if ((args.length > 0) && args[0].equals("-testmode")) {
        testS3(args);
        return;
      }
      if ((args.length > 0) && args[0].equals("-testsaveprops")) {
        testSaveProps();
        return;
      }

      // Any first argument other than the two mode switches must be a number of minutes, or
      // parsing throws.
      if (args.length > 0) runTimeMin = Integer.parseInt(args[0]);

      Properties props = loadPropertiesFromDefaultLocation();
      if (props == null) logAndThrow(new Exception("No properties found in expected location " + PROPERTIES_LOCATION + ". This is fatal."));
      FileMigrateServer server = new FileMigrateServer(props);

      server.start();
      System.out.println("Will  now run for " + runTimeMin + " minutes");
      while (runTimeMin > 0) {
        Thread.sleep(60000);
        runTimeMin -= 1;
        System.out.println(runTimeMin + " minutes until stop.");
      }

      server.stop();
    } finally {
      System.out.println("Server Terminated.");
    }
  }

  /**
   * This is the main worker routine which continually scans the file system for new files. The work is initiated after
   * {@link #FileMigrateServer(Properties)} and {@link #start()} are called to create and initialize this object and finally start the worker
   * thread.
   */
  private void doWork() {

    // The upload manager is started on the worker thread and stopped in the finally block below,
    // whichever way the loop exits.
    s3upload.startManager();

    // Register shutdown hook.
    setupShutdown();

    // These are the worker objects that do the actual work of scanning each directory
    List<ScanDirectoryTree> scanners = new ArrayList<ScanDirectoryTree>();
    if (areas.isEmpty()) {
      LOG.warn("There are no configured directories to scan. That's probably a mistake");
    }
    for (ScanAreaInformation area : areas) {
      ScanDirectoryTree scanner = new ScanDirectoryTree(fs, s3upload, area, properties);
      scanners.add(scanner);
    }

    // Main processing loop
    try {
      // This ratio is handed to every scanner. From the second cycle on it is adjusted and kept
      // between 0.5 and 10.
      float slowRatio = 5; // just a reasonably initial guess for thinness of scan
      boolean firstTime = true;
      long start;
      long timeTaken;
      float timeInSecs;
      while (!requestTerminate) {
        try {
          start = System.nanoTime();
          LOG.info("Starting new file scan...");
          for (ScanDirectoryTree scanner : scanners) {
            // An IOException from one scanner is logged, and the remaining scanners still run in
            // this cycle.
            try {
              scanner.incrementalScan(slowRatio);
            } catch (IOException e) {
              LOG.info("IOException in incrementalScan. Automatically suppressed. ", e);
            }
          }
          timeTaken = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
          timeInSecs = timeTaken / 1000f;
          LOG.info(String.format("Scan for new files completed after %.2f seconds. ", timeInSecs));
          // For example, with a 60000 ms frequency and a 45000 ms scan, the loop sleeps 15000 ms.
          // This value is passed to computeNewRatio before any override, so a negative value still
          // reaches it.
          long sleepTime = scanFrequencyMsec - timeTaken;

          // The first cycle only sets a baseline and does not change slowRatio.
          if (!firstTime) {
            slowRatio = computeNewRatio(slowRatio, sleepTime, (scanFrequencyMsec / 10));
          } else {
            firstTime = false;
          }
          // An overrun scan never restarts immediately; it always waits 30 seconds.
          if (sleepTime < 0) {
            LOG.warn("Serious problem: Scan time took longer than configured scan frequency. Overridding as 30 second pause.");
            sleepTime = 30000;
          } else {
            LOG.info(String.format("Pausing for %.2f seconds.\n", (0.0 + sleepTime) / 1000));
          }

          Thread.sleep(sleepTime);

        } catch (InterruptedException e) {
          LOG.info("dowork() interrupted. May be time to shut down.");
        } catch (Throwable e) {
          LOG.warn("Unexpected exception in doWork() " + e.getMessage() + ". Ignored.");
          if (LOG.isDebugEnabled()) LOG.debug("Full stack for ignored exception.", e);
        }
      }
    } finally {
      LOG.info("Shutting down...");
      try {
        s3upload.stopManager();
      } catch (InterruptedException e) {
        LOG.warn("FileMigrateServer interruped while shutting down...");
      }
    }
  }

  /**
   * The adjustment depends on how much of the frequency was left over. With a 60000 ms frequency,
   * tenPercent is 6000. A sleep of 3000 multiplies the ratio by 0.9, 9000 leaves it unchanged, and
   * 20000 multiplies it by 1.1. A negative sleep multiplies it by 0.75. With a 10000 ms frequency,
   * tenPercent 1000 is raised to 2000.
   */
  private float computeNewRatio(float slowRatio, long sleepTime, long tenPercent) {

    DecimalFormat formatter = new DecimalFormat("#0.###");
    float newRatio = 0;

    if (tenPercent < 2000) tenPercent = 2000; // no smaller than 2 seconds

    if (sleepTime < 0) { // sleep time was already negative, speed up aggressive
      LOG.debug("sleepTime less than zero, aggressive adjust of slowRatio");
      newRatio = slowRatio * .75f;
    } else if (sleepTime < tenPercent) { // less than 10% of frequency, need to speed up a bit
      LOG.trace("sleepTime less than 10% of frequency, need to speed up a bit");
      newRatio = slowRatio * .9f;
    } else if (sleepTime < 2 * tenPercent) { // Within 10 to 20% range, Good as long as not getting thinner
      LOG.trace("sleepTime between 10% and 20% of frequency, no need to adjust slowRatio");
    } else { // Slowly go slower
      LOG.trace("sleepTime greater then 20% of frequency, need to slow down a bit");
      newRatio = slowRatio * 1.1f;
    }
    // A newRatio of 0 means "no change". A computed ratio is never 0 because the ratio starts at 5
    // and stays at or above 0.5.
    if (newRatio != 0) {
      if (newRatio > 10) newRatio = 10;
      else if (newRatio < .5f) newRatio = .5f;
      if (LOG.isDebugEnabled()) LOG.debug("sleepTime results in new slowRatio of " + formatter.format(newRatio));
      return newRatio;
    }
    return slowRatio;
  }

  /**
   *
   * @return a deep copy of the configured directories (areas)
   */
  public List<ScanAreaInformation> getAreas() {
    List<ScanAreaInformation> copies = new ArrayList<ScanAreaInformation>();
    for (ScanAreaInformation area : areas) {
      // Each area is cloned, so callers can change the returned list without touching the server's
      // areas.
      copies.add(area.clone());
    }
    return copies;
  }

  /**
   * Create the main worker thread and start it.
   */
  public void start() {
    workThread = new Thread(new Runnable() {
      public void run() {
        doWork();
      }
    }, "FileMigrateServer:mainthread");

    workThread.start();
  }

  /**
   * Request shutdown of the main worker thread on the next available cycle.
   *
   * @throws InterruptedException
   */
  public void stop() throws InterruptedException {
    LOG.info("Terminating main thread and child threads");
    // The flag ends the loop and the interrupt cuts short the current sleep. join waits for the
    // finally block to stop the upload manager.
    requestTerminate = true;
    if (workThread != null) {
      workThread.interrupt();
      workThread.join();
    }
    LOG.info("FileMigrateServer shutdown complete");
  }

  /**
   *
   * @return current statistics from the main worker on uploading progress.
   */
  public UploadStats getStats() {
    return s3upload.getStats();
  }

  /**
   * Cleanup classes for graceful shutdown (Runs on other thread)
   */
  class MyShutdown extends Thread {
    FileMigrateServer server;

    MyShutdown(FileMigrateServer server) {
      this.server = server;
    }

    public void run() {
      try {
        server.stop();
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Setup the shutdown hooks for this object.
   */
  private void setupShutdown() {
    Runtime.getRuntime().addShutdownHook(new MyShutdown(this));
  }

  private static void testSaveProps() throws Exception {
    Properties props = loadPropertiesFromDefaultLocation();
    if (props == null) {
      System.out.println("No properties found, try loading defaults");
      props = getDefaultProperties();
    }
    savePropertiesToDefaultLocation(props);
  }

  static void testS3(String[] args) throws Exception {
    // Test mode needs a bucket and a file name after "-testmode".
    String bucketName = args[1];
    String fileName = args[2];
    System.out.println("About to upload file '" + fileName + "' to the S3 bucket '" + bucketName + "'");

    // Test mode takes credentials from the default provider chain, not from the properties file.
    DefaultAWSCredentialsProviderChain credentialProviderChain = new DefaultAWSCredentialsProviderChain();
    TransferManager tx = new TransferManager(credentialProviderChain.getCredentials());

    File file = new File(fileName);
    String key = file.getAbsolutePath();
    // The key is the absolute path without its leading slash, so "/tmp/a.txt" is uploaded as
    // "tmp/a.txt".
    if (key.startsWith("/")) key = key.substring(1);

    Upload myUpload = tx.upload(bucketName, key, file);

    // You can poll your transfer's status to check its progress
    if (!myUpload.isDone()) {
      System.out.println("Transfer: " + myUpload.getDescription());
      System.out.println("  - State: " + myUpload.getState());
      System.out.println("  - Progress: " + myUpload.getProgress().getBytesTransferred());
    }

    // Or you can block and wait for your upload to finish
    System.out.println("waiting for completion");
    while (!myUpload.isDone()) {
      System.out.println("Upload in progress, current status is " + myUpload.getState() + " percentSent= " + myUpload.getProgress().getPercentTransferred());
      Thread.sleep(2000);
    }

    System.out.println("Final status is " + myUpload.getState());

    System.out.println("shutdown");
    // shutdownNow also shuts down the S3 client that the TransferManager created.
    tx.shutdownNow();
    System.out.println("Done. Exiting");
  }

}
