/*
 * Starts the whole application once through FileMigrateApplication.main, with stored properties
 * pointing at an S3Proxy, then drives its REST API over HTTP: links, sign-in, authorization, admin
 * settings, policies, service control, swagger and error bodies. Every Basic header uses the
 * password "secret", matching the passdb written in startService. SESSION keeps cookies for the
 * form sign-in test. All tests share one running service and one stored properties file, so
 * changes one test makes to authorized users, policies, the scan frequency or the service state
 * are visible to the others.
 */
package com.galvitor.filemigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web service as main starts it, with the shipped web.xml and shiro.ini. Sign-in goes through
 * the machine's libpam, with pam_wrapper's pam_matrix module standing in for the password check of
 * existing system users (root, daemon, bin, nobody), so no account is made.
 */
class WebServiceTest {
  static TestSupport.S3Proxy s3;
  static File install;
  static int port;

  @BeforeAll
  static void startService() throws Exception {
    File pam = new File("target/pam");
    new File(pam, "lib").mkdirs();
    // Each of the four PAM service names gets a file that sends both auth and account checks to
    // pam_matrix.
    for (String service : new String[] { "mapr-admin", "sudo", "sshd", "passwd" }) {
      Files.write(new File(pam, service).toPath(), ("auth required /usr/lib/x86_64-linux-gnu/pam_wrapper/pam_matrix.so\n"
          + "account required /usr/lib/x86_64-linux-gnu/pam_wrapper/pam_matrix.so\n").getBytes());
    }
    // Each passdb line reads user:password:service and gives all four existing users the password
    // "secret".
    Files.write(new File(pam, "passdb").toPath(), List.of("root:secret:passwd", "daemon:secret:passwd",
        "bin:secret:passwd", "nobody:secret:passwd"));
    // createSymbolicLink fails if the link already exists, so a link left by an earlier run is
    // removed first.
    Files.deleteIfExists(new File(pam, "lib/libpam.so").toPath());
    Files.createSymbolicLink(new File(pam, "lib/libpam.so").toPath(), new File("/usr/lib/x86_64-linux-gnu/libpam_wrapper.so").toPath());
    // Points JNA's library search at the folder whose libpam.so links to libpam_wrapper, so a JNA
    // lookup of libpam finds the wrapper.
    System.setProperty("jna.library.path", new File(pam, "lib").getAbsolutePath());

    s3 = new TestSupport.S3Proxy("web-bucket");
    Properties props = s3.engineProperties();
    props.setProperty("dir1.path", "/w/in");
    new File(TestSupport.ROOT, "w/in").mkdirs();
    props.setProperty("dir1.bucket", "web-bucket");
    // Properties are stored before main runs, so start-up finds them and starts the engine.
    FileMigrateServer.savePropertiesToDefaultLocation(props);

    install = Files.createTempDirectory(new File("target").toPath(), "web").toFile();
    port = TestSupport.freePort();
    // Both properties are read at start-up, so they must be set before startService.
    System.setProperty("filemigrate.dir", install.getPath());
    System.setProperty("filemigrate.port", Integer.toString(port));
    TestSupport.startService(port);
  }

  @AfterAll
  static void stop() {
    // Stops the engine that main started, then the S3Proxy it uploads to.
    FileMigrateApplication.stopFileMigrateServer();
    s3.close();
  }

  /**
   * A single client with a CookieManager carries the session cookie between calls of the form
   * sign-in test.
   */
  static final HttpClient SESSION = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  static HttpResponse<String> send(String method, String path, String user, String json) throws Exception {
    return send(HttpClient.newHttpClient(), method, path, user, json, "application/json");
  }

  static HttpResponse<String> send(HttpClient client, String method, String path, String user, String body, String type) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .header("Accept", type.endsWith("urlencoded") ? "*/*" : type).header("Content-Type", type);
    if (user != null) {
      // Sends user:secret in Base64 as Basic credentials.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes()));
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void startMakesItsFoldersAndStartsTheEngineFromStoredProperties() throws Exception {
    assertTrue(new File(install, "data/tmp").isDirectory() && new File(install, "logs").isDirectory());
    // The state comes back as a JSON string, quotes included.
    assertEquals("\"Running\"", send("GET", "/api/service/state", "root", null).body());
  }

  @Test
  void apiRootLinksAreAbsolute() throws Exception {
    JSONObject links = new JSONObject(send("GET", "/api/", null, null).body()).getJSONObject("links");
    String base = "http://localhost:" + port + "/api";
    // Links are built from the request's base URI without its trailing slash, as BaseUrlFilter
    // stores it.
    assertEquals(base, links.getString("self"));
    assertEquals(base + "/login", links.getString("login"));
    assertEquals(base + "/swagger.json", links.getString("swagger"));
  }

  @Test
  void signInAndOutThroughPam() throws Exception {
    JSONObject status = new JSONObject(send(SESSION, "GET", "/api/login", null, null, "application/json").body());
    assertFalse(status.getBoolean("authenticated"));
    assertEquals("1.0.0", status.getString("version"));
    assertTrue(send(SESSION, "GET", "/api/login", null, null, "text/html").body().contains("<form"));
    String form = "application/x-www-form-urlencoded";
    // A wrong password gives 401. The correct one gives a 307 redirect and a session cookie that
    // later calls reuse.
    assertEquals(401, send(SESSION, "POST", "/api/login", null, "username=root&password=wrong", form).statusCode());
    assertEquals(307, send(SESSION, "POST", "/api/login", null, "username=root&password=secret", form).statusCode());
    status = new JSONObject(send(SESSION, "GET", "/api/login", null, null, "application/json").body());
    assertTrue(status.getBoolean("authenticated"));
    assertEquals("root", status.getString("id"));
    assertEquals(200, send(SESSION, "GET", "/api/admin", null, null, "application/json").statusCode());
    // Signing out gives 204, after which the session no longer counts as authenticated.
    assertEquals(204, send(SESSION, "DELETE", "/api/login", null, null, "application/json").statusCode());
    assertFalse(new JSONObject(send(SESSION, "GET", "/api/login", null, null, "application/json").body()).getBoolean("authenticated"));
  }

  @Test
  void onlyTheServiceAccountAndAuthorizedUsersOrGroupsAreAdmins() throws Exception {
    // Before any change, an anonymous request gets 401 and daemon and bin get no 2xx.
    assertEquals(401, send("GET", "/api/policies", null, null).statusCode());
    assertFalse(send("GET", "/api/policies", "daemon", null).statusCode() < 300);
    assertFalse(send("GET", "/api/policies", "bin", null).statusCode() < 300);
    JSONObject admin = new JSONObject(send("GET", "/api/admin", "root", null).body());
    // daemon is authorized by name and bin through the group bin. games has no passdb entry.
    // nobody stays outside both lists.
    admin.put("authorized_users", "daemon, games").put("authorized_groups", "bin");
    assertEquals(200, send("POST", "/api/admin", "root", admin.toString()).statusCode());
    assertEquals(200, send("GET", "/api/policies", "daemon", null).statusCode());
    assertEquals(200, send("GET", "/api/service/state", "bin", null).statusCode());
    assertFalse(send("GET", "/api/admin", "nobody", null).statusCode() < 300);
  }

  @Test
  void adminSettingsHideSecretsAndAreSavedSorted() throws Exception {
    JSONObject admin = new JSONObject(send("GET", "/api/admin", "root", null).body());
    // The secret key is shown as a marker, while the region is shown as stored.
    assertEquals("SET_SOMELONG_KEY", admin.getString("aws_secret_key"));
    assertEquals("us-east-1", admin.getString("aws_region"));
    admin.put("upload_scan_frequency_sec", 20);
    assertEquals(200, send("POST", "/api/admin", "root", admin.toString()).statusCode());
    // Each non-comment line's key is the text before '='. The keys must already be in sorted
    // order, which SortedProperties' sorted entrySet gives when the file is stored.
    List<String> keys = Files.readAllLines(TestSupport.PROPS.toPath()).stream().filter(l -> !l.startsWith("#"))
        .map(l -> l.substring(0, l.indexOf('='))).collect(Collectors.toList());
    assertEquals(keys.stream().sorted().collect(Collectors.toList()), keys);
    Properties saved = new Properties();
    saved.load(new java.io.FileInputStream(TestSupport.PROPS));
    assertEquals("20", saved.getProperty("upload.scanFrequencySec"));
    // Posting the marker back keeps the real stored secret.
    assertEquals(TestSupport.SECRET, saved.getProperty("aws.secretKey"));
  }

  @Test
  void policiesAreListedAddedPatchedAndDeleted() throws Exception {
    String dir2 = "{\"name\":\"dir2\",\"path\":\"/a/in\",\"bucket\":\"web-bucket\",\"purge_interval\":0,\"server_side_encrypt\":\"false\"}";
    assertEquals(200, send("POST", "/api/policies", "root", dir2).statusCode());
    // A second POST with the same name gives 409 and leaves the first path in place.
    assertEquals(409, send("POST", "/api/policies", "root", dir2.replace("/a/in", "/z")).statusCode());
    JSONArray all = new JSONArray(send("GET", "/api/policies", "root", null).body());
    // The list is sorted by path, so /a/in comes before /w/in.
    assertEquals("/a/in", all.getJSONObject(0).getString("path"), "sorted by path; a second POST of a name adds nothing");
    assertEquals("/w/in", all.getJSONObject(1).getString("path"));
    // Several names can be requested at once, separated by commas.
    assertEquals(2, new JSONArray(send("GET", "/api/policies/dir1,dir2", "root", null).body()).length());
    assertEquals(200, send("PATCH", "/api/policies", "root", "{\"name\":\"dir2\",\"purge_interval\":5}").statusCode());
    assertEquals(5, new JSONArray(send("GET", "/api/policies/dir2", "root", null).body()).getJSONObject(0).getInt("purge_interval"));
    // A PATCH carrying path, purge_interval and server_side_encrypt changes the path.
    send("PATCH", "/api/policies", "root", "{\"name\":\"dir2\",\"path\":\"/b/in\",\"purge_interval\":5,\"server_side_encrypt\":\"false\"}");
    assertEquals("/b/in", new JSONArray(send("GET", "/api/policies/dir2", "root", null).body()).getJSONObject(0).getString("path"));
    assertEquals(200, send("DELETE", "/api/policies/dir2", "root", null).statusCode());
    // Deleting a name that no longer exists gives 204 instead of 200.
    assertEquals(204, send("DELETE", "/api/policies/dir2", "root", null).statusCode());
  }

  @Test
  void serviceStopsStartsRestartsAndReportsStatistics() throws Exception {
    assertEquals(200, send("GET", "/api/service/stop", "root", null).statusCode());
    assertEquals("\"Not running\"", send("GET", "/api/service/state", "root", null).body());
    JSONObject stats = new JSONObject(send("GET", "/api/service/stats", "root", null).body());
    assertEquals(0, stats.getInt("activeUploads"));
    assertEquals(0, stats.getInt("waitingUploads"));
    // With the engine stopped, the counters read zero, and bytes come back as a string.
    assertEquals("0", stats.getString("bytesUploadedLastHour"));
    assertEquals(200, send("GET", "/api/service/start", "root", null).statusCode());
    assertEquals("\"Running\"", send("GET", "/api/service/state", "root", null).body());
    assertEquals("\"Service restarted.\"", send("GET", "/api/service/restart", "root", null).body());
    assertEquals("\"Running\"", send("GET", "/api/service/state", "root", null).body());
    Properties props = S3UploadProperties.getProps();
    String endpoint = props.getProperty("aws.regionendpoint");
    // A free port with no listener makes the restart fail with 500 and leaves the engine stopped.
    props.setProperty("aws.regionendpoint", "http://127.0.0.1:" + TestSupport.freePort());
    assertEquals(500, send("GET", "/api/service/restart", "root", null).statusCode());
    assertEquals("\"Not running\"", send("GET", "/api/service/state", "root", null).body(), "after a failed restart");
    props.setProperty("aws.regionendpoint", endpoint);
    send("GET", "/api/service/start", "root", null);
    send("GET", "/api/service/start", "root", null);
    send("GET", "/api/service/stop", "root", null);
    // After two starts and one stop, no thread named FileMigrateServer:mainthread remains, so the
    // second start added no engine.
    assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FileMigrateServer:mainthread")), "a start while running adds no engine");
    // Leaves the engine running for tests that follow.
    send("GET", "/api/service/start", "root", null);
  }

  @Test
  void swaggerDescribesEveryController() throws Exception {
    JSONObject swagger = new JSONObject(send("GET", "/api/swagger.json", null, null).body());
    // Each listed path, from the API root to the stats endpoint, must appear in the swagger paths.
    for (String path : new String[] { "/", "/login", "/admin", "/policies", "/policies/{name}", "/service/stats" }) {
      assertTrue(swagger.getJSONObject("paths").has(path), path);
    }
  }

  @Test
  void errorsComeBackAsJson() throws Exception {
    HttpResponse<String> response = send("GET", "/api/nothing", "root", null);
    assertEquals(404, response.statusCode());
    JSONObject error = new JSONObject(response.body());
    // cause holds the exception's simple class name.
    assertEquals("NotFoundException", error.getString("cause"));
    assertEquals(404, error.getInt("code"));
    assertTrue(error.has("message"));
    // Truncated JSON gives 400, and a method the resource lacks gives 405.
    assertEquals(400, send("POST", "/api/policies", "root", "{\"name\":").statusCode(), "malformed JSON");
    assertEquals(405, send("PUT", "/api/policies", "root", "{}").statusCode());
  }
}
