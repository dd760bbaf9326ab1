/*
 * Authenticates users against the host's PAM stack and grants Shiro roles from a properties-based
 * allow list. onInit loads the allow list and picks the PAM service, and the PAM handle it creates
 * is what doGetAuthenticationInfo uses. A successful login yields a UnixUserPrincipal carrying the
 * Unix user's name, ids, groups and a SHA-256 digest of the password. doGetAuthorizationInfo reads
 * the allow list again on each call. It gives the 'admin' role, plus the user's Unix groups as
 * roles, to the admin id, to listed users or to members of listed groups.
 */
package com.galvitor.filemigrate;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;

public class PAMShiroRealm extends AuthorizingRealm {

  private static final Logger log = Logger.getLogger(PAMShiroRealm.class);

  private static String tempId;
  /**
   * Defaults to the account running the JVM, and setAdminId can replace it; this user gets the
   * admin role without being listed in the properties.
   */
  private String adminId = System.getProperty("user.name");
  /**
   * Created in onInit from the chosen service name; authentication calls it, so onInit must have
   * run first.
   */
  private PAM pam;

  /**
   * Name of a file under /etc/pam.d; when left null, onInit picks one itself.
   */
  private String service;

  // used by onInit(), doGetAuthorizationInfo()
  private Map<String, Set<String>> userGroupAuthzSet;

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(
          AuthenticationToken token)
          throws AuthenticationException {
    // The cast requires callers to submit username/password tokens; any other token type throws
    // ClassCastException here.
    UsernamePasswordToken upToken = (UsernamePasswordToken) token;
    String id = upToken.getUsername();

    try {
      // use digest to hide the cleartext password
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      String password = new String(upToken.getPassword());
      // PAM reports a bad login with PAMException, which the catch turns into an
      // AuthenticationException, so no principal is built on failure.
      UnixUser user = pam.authenticate(id, password);
      digest.update(password.getBytes(StandardCharsets.UTF_8));
      // The principal keeps this 32-byte digest rather than the cleartext password.
      byte[] credential = digest.digest();
      log.info("auth succeeded for " + id);
      return new SimpleAuthenticationInfo(new UnixUserPrincipal(user, credential),
              upToken.getPassword(), getName());
    } catch (NoSuchAlgorithmException | PAMException e) {
      log.info("auth failed for " + id + ": " + e.getMessage());
      throw new AuthenticationException(e);
    }

  }

  //  Get user's groups.  See if the user is in the list of "authorized users"
  //  or is in one of the "authorized groups".
  //  If so, add the 'admin' role to the list of roles.  If not, empty the role list.

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

    Set<String> roles = new LinkedHashSet<String>();
    UnixUserPrincipal user = principals.oneByType(UnixUserPrincipal.class);

    // Replaces the copy read in onInit with a fresh read of the properties on every authorization
    // check.
    userGroupAuthzSet = getUserGroupInfo();

    // Checks run in order: the admin id, then the explicit user list, then group membership; the
    // first branch that applies decides the roles.
    if ((user.name != null) && (user.name.equals(adminId))) {
      // admin always has privilege
      roles.add("admin");
      roles.addAll(user.groups);
      log.info("user: " + user.name + " has implicit privilege to use s3upload");
    } else if (userGroupAuthzSet.get("users").contains(user.name)) {
      roles.add("admin");
      roles.addAll(user.groups);
      log.info("user: " + user.name + " has explicit user privilege to use s3upload");
    } else if ((!userGroupAuthzSet.get("groups").isEmpty()) && (! user.groups.isEmpty())) {
      for (String group : userGroupAuthzSet.get("groups")) {
        if (user.groups.contains(group)) {
          roles.add("admin");
          roles.addAll(user.groups);
          log.info("user: " + user.name + " has explicit group privilege to use s3upload");
        }
      }
    } else {
      // user not authorized to use s3upload
      roles.clear();
      log.info("user: " + user.name + " does not have permission to use s3upload");
    }

    return new SimpleAuthorizationInfo(roles);
  }


  @Override
  protected void onInit() {
    super.onInit();

    // authorized users and groups read from properties file
    userGroupAuthzSet = getUserGroupInfo();


    String pamDir = "/etc/pam.d/";

    // check /etc/pam.d/<service> as readable
    if (service == null) {
      // With no configured service, tries mapr-admin, sudo, sshd, then chkpasswd on macOS or
      // passwd elsewhere, and takes the first readable file.
      for (String file : new String[] { "mapr-admin", "sudo", "sshd",
            System.getProperty("os.name").startsWith("Mac") ? "chkpasswd" : "passwd"
          }) {
        if (new File(pamDir + file).canRead()) {
          service = file;
          log.info("using " + pamDir + file + " for authentication");
          break;
        }
      }
      if (service == null) {
        throw new ShiroException("PAM config not found");
      }
    } else if (! new File(pamDir + service).canRead()) {
      throw new ShiroException("PAM config " + service + " not found");
    }
    try {
      pam = new PAM(service);
    } catch (PAMException e) {
      throw new ShiroException("PAM init " + service + " failed: " +
                               e.getMessage());
    }

  }

  /**
   * Returns a map that always has the keys "users" and "groups", even when their sets are empty,
   * so doGetAuthorizationInfo can call get on both without null checks.
   */
  private Map<String, Set<String>> getUserGroupInfo() {

    Map<String, Set<String>> userGroupInfo = new HashMap<> ();

    // Try 3 different ways to get the properties.
    // If previous method fails, use the next most generic way.
    // Falls back in turn to the default location and then to built-in defaults. A failure in
    // either step is only logged.
    Properties props = S3UploadProperties.getProps();
    if (props == null) {
      // Couldn't get properties from the usual location.  Try harder.
      try {
        props = FileMigrateServer.loadPropertiesFromDefaultLocation();
      } catch (Exception e) {
        log.warn(new ShiroException("getUserGroupInfo failed to load properties"));
        // This is acceptable
      }
    }
    if (props == null) {
      // Couldn't get properties from the usual location. Try even harder by loading the default.
      try{
        log.info("Loading default properties.");
        props = FileMigrateServer.getDefaultProperties();
      } catch (Exception e) {
        log.fatal("Fatal error. No default properties found.");
      }
    }


    ///////////////
    // Get authorized.users from property file as set<string>
    Set<String> userSet= new HashSet<>();

    String users = props.getProperty("authorized.users");
    if ((users != null) && (! users.isEmpty())) {
      // Entries are comma-separated and each is trimmed, so "alice, bob" yields alice and bob.
      String[] userArray = users.split(",");
      for (int i = 0; i < userArray.length ; i++) {
        if (userArray[i] != null) {
          log.debug("adding user " + userArray[i].trim() + " as authorized user");
          userSet.add(userArray[i].trim());
        }
      }
    } else {
      log.warn("no authorizedUsers defined in properties file");
    }
    userGroupInfo.put("users", userSet);
    ///////////////
    ///////////////
    // Get authorized.groups from property file as set<string>
    Set <String> groupSet = new HashSet<>();
    String groups = props.getProperty("authorized.groups");
    if ((groups != null) && (! groups.isEmpty())) {
      String[] groupArray = groups.split(",");
      for (int i = 0; i < groupArray.length ; i++) {
        if (groupArray[i] != null) {
          log.debug("adding group " + groupArray[i].trim() + " as authorized group");
          groupSet.add(groupArray[i].trim());
        }
      }
    } else {
      log.warn("no authorizedGroups defined in properties file");
    }
    userGroupInfo.put("groups", groupSet);
    ///////////////
    return userGroupInfo;


  }

  /**
   * Static, so the value is shared by every realm instance.
   */
  public static void setTempId(String tempId) {
    PAMShiroRealm.tempId = tempId;
  }

  public void setAdminId(String adminId) {
    this.adminId = adminId;
  }

  public void setService(String service) {
    this.service = service;
  }

  private static class TempPrincipal {
    private final String id = null;

    public TempPrincipal() {
    }

    @Override
    public String toString() {
      return id;
    }

    public String getId() {
      return id;
    }

  }

  /**
   * Snapshot of the PAM user taken at login; doGetAuthorizationInfo reads its name and groups
   * fields directly.
   */
  private static class UnixUserPrincipal implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] credential;
    private final int gid;
    private final Set<String> groups;
    private final String name;
    private final int uid;

    UnixUserPrincipal(UnixUser user, byte[] credential) {
      this.credential = credential;
      this.gid = user.getGID();
      this.groups = user.getGroups();
      this.uid = user.getUID();
      this.name = user.getUserName();
    }

    @Override
    public String toString() {
      return this.name;
    }

    public byte[] getCredential() {
      return credential;
    }

    public int getGid() {
      return gid;
    }

    public Set<String> getGroups() {
      return groups;
    }

    public String getName() {
      return name;
    }

    public int getUid() {
      return uid;
    }
  }
}
