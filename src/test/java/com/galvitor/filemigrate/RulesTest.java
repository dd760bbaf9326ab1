/*
 * Calls the rules under the engine and web service directly, without S3 or a running server:
 * merging admin settings, building policies from dirN keys, loading scan areas, ordering pending
 * uploads, the hourly statistics window, describing a cancelled upload, and mapping exceptions to
 * HTTP statuses. The object S3UploadProperties.getProps returns is changed in place, and later
 * calls read those changes. Framework objects such as Upload and HttpServletRequest come from
 * java.lang.reflect.Proxy handlers that answer just the calls used. Private fields are reached by
 * reflection.
 */
package com.galvitor.filemigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.transfer.Transfer.TransferState;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.Upload;
import com.galvitor.filemigrate.controller.GlobalExceptionMapper;
import com.galvitor.filemigrate.model.S3UploadAdmin;
import com.galvitor.filemigrate.model.S3UploadPolicy;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;

import org.apache.hadoop.fs.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: settings merge, policy listing, scan areas, queue order, stats, errors. */
class RulesTest {

  @Test
  void adminMergeKeepsSecretsOnTheMarkerClearsThemWhenEmptyAndDropsEmptyEndpoints() {
    // Values set here are what populateS3UploadAdmin reads, since getProps hands back the live
    // object.
    Properties props = S3UploadProperties.getProps();
    props.setProperty("aws.accessKey", "key");
    props.setProperty("aws.secretKey", "secret");
    props.setProperty("aws.regionendpoint", "http://127.0.0.1:1");
    props.setProperty("aws.proxyHost", "proxy");
    props.setProperty("aws.region", "eu-west-1");
    props.setProperty("upload.scanFrequencySec", "60");
    S3UploadAdmin admin = new S3UploadAdmin();
    S3UploadProperties.populateS3UploadAdmin(admin);
    // The stored access key is shown as a marker instead of its value.
    assertEquals("SET_SOMELONG_KEY", admin.getAwsAccessKey());
    admin.setAwsSecretKey("");
    admin.setAwsRegion("");
    admin.setAwsRegionEndpoint("");
    admin.setAwsProxyHost(null);
    admin.setUploadScanFrequencySec(null);
    admin.setUploadMaxActiveUploads(4);
    // Expected results: the access key, still the marker, keeps "key"; the empty secret is
    // cleared; the empty region keeps eu-west-1; the empty endpoint and null proxy host are
    // removed; null scan frequency leaves "60"; and 4 is stored as "4".
    S3UploadProperties.updateS3UploadAdminProperties(admin);
    assertEquals("key", props.getProperty("aws.accessKey"));
    assertNull(props.getProperty("aws.secretKey"));
    assertEquals("eu-west-1", props.getProperty("aws.region"));
    assertNull(props.getProperty("aws.regionendpoint"));
    assertNull(props.getProperty("aws.proxyHost"));
    assertEquals("60", props.getProperty("upload.scanFrequencySec"));
    assertEquals("4", props.getProperty("upload.maxActiveUploads"));
  }

  @Test
  void policiesAreBuiltOncePerNameFromTheirKeys() {
    Properties props = S3UploadProperties.getProps();
    props.setProperty("dir7.path", "/seven");
    props.setProperty("dir7.bucket", "b7");
    props.setProperty("dir7.xattrs", "owner");
    props.setProperty("dir8.path", "/eight");
    props.setProperty("dir8.purgepolicy.hours", "3");
    props.setProperty("dir77.path", "/seventy-seven");
    // Prefix "dir" finds three names: dir7, dir8 and dir77.
    List<S3UploadPolicy> all = S3UploadProperties.getListOfPolicyConfigurations("dir");
    assertEquals(3, all.size());
    // Prefix "dir7" must find only dir7, although dir77 starts with it.
    assertEquals(1, S3UploadProperties.getListOfPolicyConfigurations("dir7").size(), "a name is not a prefix of another");
    S3UploadPolicy seven = S3UploadProperties.getListOfPolicyConfigurations("dir7").get(0);
    assertEquals("b7", seven.getBucket());
    // With no purgepolicy.hours key, the purge interval is 0.
    assertEquals(0, seven.getPurgeInterval());
    assertEquals(3, S3UploadProperties.getListOfPolicyConfigurations("dir8").get(0).getPurgeInterval());
    // An empty prefix yields no policies.
    assertTrue(S3UploadProperties.getListOfPolicyConfigurations("").isEmpty());
  }

  @Test
  void scanAreasSkipBadEntriesPrefixXattrsAndTakeFractionalHours() {
    // Uses a fresh Properties object, not the shared one, so only these entries count.
    Properties props = new Properties();
    props.setProperty("dir1.path", "/in");
    props.setProperty("dir1.bucket", "b1");
    props.setProperty("dir1.xattrs", "owner dept");
    props.setProperty("dir1.purgepolicy.hours", "1.5");
    props.setProperty("dir1.deleteEmptyDirectoryDelayMins", "5");
    props.setProperty("dir1.serverSideEncrypt", "true");
    props.setProperty("dir1.ignoreFilesRegex", ".*\\.tmp");
    // dir2 has a relative path, dir3 has no path and dir4 has no bucket. All three are left out,
    // so only dir1 remains.
    props.setProperty("dir2.path", "relative");
    props.setProperty("dir2.bucket", "b2");
    props.setProperty("dir3.bucket", "b3");
    props.setProperty("dir4.path", "/nobucket");
    List<ScanAreaInformation> areas = ScanAreaInformation.loadScanInformation(props);
    assertEquals(1, areas.size());
    ScanAreaInformation area = areas.get(0);
    // Each name from dir1.xattrs gains the "user." prefix.
    assertEquals(List.of("user.owner", "user.dept"), area.getXattrs());
    // 1.5 hours × 3,600,000 ms gives 5,400,000 ms.
    assertEquals(5400000L, area.getPurgeIntervalMsec());
    // 5 minutes × 60,000 ms gives 300,000 ms.
    assertEquals(300000L, area.getDeleteEmptyDirectoryIntervalMsec());
    assertEquals(area.toString(), area.clone().toString(), "a copy keeps every setting");
    area.setPurgeIntervalHours(0.01f);
    // 0.01 hours is 36,000 ms, yet the expected value is 60,000. A setting this small is expected
    // to come out as one minute.
    assertEquals(60000L, area.getPurgeIntervalMsec());
  }

  @Test
  void pendingUploadsAreOrderedAndReleasedByTheirDelay() {
    PendingUpload soon = new PendingUpload(null, new Path("/a")), later = new PendingUpload(null, new Path("/b"));
    // 5,500 ms ahead gives a delay of 5 in whole seconds, even after a few milliseconds have
    // passed.
    soon.setDelayUntil(System.currentTimeMillis() + 5500);
    later.setDelayUntil(System.currentTimeMillis() + 60000);
    assertTrue(soon.compareTo(later) < 0 && later.compareTo(soon) > 0);
    assertEquals(5, soon.getDelay(TimeUnit.SECONDS));
    // An upload with no delay set reports a negative delay, so it is ready at once.
    assertTrue(new PendingUpload(null, new Path("/c")).getDelay(TimeUnit.MILLISECONDS) < 0);
  }

  @Test
  void statisticsDropWhatFallsOutOfTheHour() throws Exception {
    UploadStats stats = new UploadStats();
    // Two uploads of 300 bytes and one of 100 give 3 uploads and 400 bytes.
    stats.addUploadInformation(2, 300);
    stats.addUploadInformation(1, 100);
    assertEquals(3, stats.getUploadsLastHour());
    assertEquals(400, stats.getBytesUploadedLastHour());
    Field base = UploadStats.class.getDeclaredField("baseTime");
    base.setAccessible(true);
    // Moving the private baseTime back 60 minutes in nanoseconds ages both entries out of the
    // hour. refresh then drops them, leaving zeros.
    base.setLong(stats, base.getLong(stats) - TimeUnit.MINUTES.toNanos(60));
    stats.refresh();
    assertEquals(0, stats.getUploadsLastHour());
    assertEquals(0, stats.getBytesUploadedLastHour());
  }

  @Test
  void aCancelledUploadDescribesItselfWithoutWaitingForAFailure() {
    // The handler reports Canceled and an empty progress. Every other call throws the
    // CancellationException that waiting on a cancelled future gives, so toString must describe
    // the upload from its state alone.
    ActiveUpload active = new ActiveUpload(null, new PendingUpload(new ScanAreaInformation(), new Path("/c")), 0, 1, "c");
    active.setUpload((Upload) Proxy.newProxyInstance(Upload.class.getClassLoader(), new Class<?>[] { Upload.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getState": return TransferState.Canceled;
            case "getProgress": return new TransferProgress();
            default: throw new CancellationException("Future being waited on has been cancelled.");
          }
        }));
    assertTrue(active.toString().contains("state=Canceled, FailedReason=Canceled"), active.toString());
  }

  /**
   * Sets the mapper's private request field to a proxy that returns null for getQueryString and
   * "GET" for any other call. It then checks that the JSON body's code equals the response status.
   */
  static int status(Throwable e) throws Exception {
    GlobalExceptionMapper<Throwable> mapper = new GlobalExceptionMapper.ThrowableExceptionMapper();
    Field field = GlobalExceptionMapper.class.getDeclaredField("request");
    field.setAccessible(true);
    field.set(mapper, Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, method, args) -> method.getName().equals("getQueryString") ? null : "GET"));
    Response response = mapper.toResponse(e);
    JSONObject body = new JSONObject(response.getEntity().toString());
    assertEquals(response.getStatus(), body.getInt("code"));
    return response.getStatus();
  }

  @Test
  void exceptionMapperPicksTheStatusFromTheInnermostCause() throws Exception {
    // A FileNotFoundException wrapped in a RuntimeException still gives 404, because the innermost
    // cause decides.
    assertEquals(404, status(new RuntimeException(new FileNotFoundException("x"))));
    assertEquals(409, status(new FileAlreadyExistsException("x")));
    assertEquals(400, status(new IllegalArgumentException()));
    assertEquals(403, status(new ForbiddenException()));
    assertEquals(500, status(new IllegalStateException()));
  }
}
