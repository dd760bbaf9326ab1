/*
 * Keeps the program's configuration in one static Properties object, loaded once when the class
 * initializes, and maps it to and from the S3UploadAdmin and S3UploadPolicy models. The update
 * methods change that shared object in memory only. The saveProperties overloads and
 * deleteS3UploadPolicy write it out through FileMigrateServer. Per-policy settings live under keys
 * of the form name.setting, which getListOfPolicyConfigurations reads back into policies. Stored
 * credentials are never handed out: populateS3UploadAdmin reports them as the SET placeholder, and
 * receiving that placeholder on update leaves the stored value as it is.
 */
package com.galvitor.filemigrate;

import com.galvitor.filemigrate.model.S3UploadAdmin;
import com.galvitor.filemigrate.model.S3UploadPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class S3UploadProperties {

	private static final Logger log =
			Logger.getLogger(S3UploadProperties.class);

	/**
	 * One instance shared by every method here and exposed live through getProps; edits stay in
	 * memory until one of the save methods writes them.
	 */
	private static Properties props;

	static{
		try {
			// The default properties are used only when loading returns null; if loading throws,
			// the exception is logged and the default is not tried.
			props = FileMigrateServer.loadPropertiesFromDefaultLocation();
			if (props == null) {
				props = FileMigrateServer.getDefaultProperties();
			}
		} catch (Exception e) {
			log.info("Fatal error", e);
		}
	}

	/**
	 * Writes only the fields that are non-null, so a partial policy updates just those keys and
	 * never removes one. Numbers are stored with toString, e.g. a purge interval of 24 becomes
	 * "24" under name.purgepolicy.hours. Clearing keys takes deleteS3UploadPolicy.
	 */
	public static void updateS3UploadPolicyProperties(S3UploadPolicy s3UploadPolicy) {

		String name = s3UploadPolicy.getName();

		if(s3UploadPolicy.getPath()!=null)
			props.put(name + ".path", s3UploadPolicy.getPath());
		if(s3UploadPolicy.getBucket()!=null)
			props.put(name + ".bucket", s3UploadPolicy.getBucket());
		if (s3UploadPolicy.getPurgeInterval() != null) { 
			props.put(name + ".purgepolicy.hours", s3UploadPolicy.getPurgeInterval().toString());
		}
		if (s3UploadPolicy.getDeleteEmptyDirectoryDelayMins() != null) { 
		    props.put(name + ".deleteEmptyDirectoryDelayMins", s3UploadPolicy.getDeleteEmptyDirectoryDelayMins().toString());
		}
		if(s3UploadPolicy.getIgnoreFilesRegex()!=null)
			props.put(name + ".ignoreFilesRegex", s3UploadPolicy.getIgnoreFilesRegex());
		if(s3UploadPolicy.getServerSideEncrypt()!=null)
			props.put(name + ".serverSideEncrypt", s3UploadPolicy.getServerSideEncrypt());
		if(s3UploadPolicy.getXattrs()!=null)
			props.put(name + ".xattrs", s3UploadPolicy.getXattrs());

	}

	/**
	 * Placeholder shown in place of a stored credential, so a form can round-trip through
	 * populateS3UploadAdmin and updateS3UploadAdminProperties without exposing or overwriting the
	 * secret.
	 */
	private static final String SET = "SET_SOMELONG_KEY";
	/**
	 * Applies three rules, depending on the field. The region is only ever set, never removed. The
	 * optional connection fields are removed when empty or null and set otherwise. The upload
	 * tuning numbers and authorized lists are set only when non-null, so a null keeps the stored
	 * value.
	 */
	public static void updateS3UploadAdminProperties(S3UploadAdmin s3UploadAdmin) {

        if (!StringUtils.isEmpty(s3UploadAdmin.getAwsRegion()))
            props.setProperty("aws.region", s3UploadAdmin.getAwsRegion());

		// For each credential, empty means remove, SET means keep the stored value untouched, and
		// anything else replaces it. For example, a blank access key deletes aws.accessKey, while
		// SET leaves it as it was.
		if (StringUtils.isEmpty(s3UploadAdmin.getAwsAccessKey()))
			props.remove("aws.accessKey");
		else if (!StringUtils.equals(s3UploadAdmin.getAwsAccessKey(), SET))
			props.setProperty("aws.accessKey", s3UploadAdmin.getAwsAccessKey());

		if (StringUtils.isEmpty(s3UploadAdmin.getAwsSecretKey()))
			props.remove("aws.secretKey");
		else if (!StringUtils.equals(s3UploadAdmin.getAwsSecretKey(), SET))
            props.setProperty("aws.secretKey", s3UploadAdmin.getAwsSecretKey());

        if(StringUtils.isEmpty(s3UploadAdmin.getAwsRegionEndpoint()))
            props.remove("aws.regionendpoint");
        else
            props.setProperty("aws.regionendpoint",      s3UploadAdmin.getAwsRegionEndpoint());

		if (StringUtils.isEmpty(s3UploadAdmin.getAwsProxyHost()))
			props.remove("aws.proxyHost");
		else
			props.setProperty("aws.proxyHost",      s3UploadAdmin.getAwsProxyHost());

		if (s3UploadAdmin.getAwsProxyPort() == null)
			props.remove("aws.proxyPort");
		else
			props.setProperty("aws.proxyPort",       s3UploadAdmin.getAwsProxyPort().toString());

		if (StringUtils.isEmpty(s3UploadAdmin.getAwsProxyUsername()))
			props.remove("aws.proxyUsername");
		else
			props.setProperty("aws.proxyUsername",   s3UploadAdmin.getAwsProxyUsername());

		if (StringUtils.isEmpty(s3UploadAdmin.getAwsProxyPassword()))
			props.remove("aws.proxyPassword");
		else if (!StringUtils.equals(s3UploadAdmin.getAwsProxyPassword(), SET))
			props.setProperty("aws.proxyPassword",   s3UploadAdmin.getAwsProxyPassword());


		if (s3UploadAdmin.getUploadFullScanFrequencyMin()!=null)
			props.setProperty("upload.fullScanFrequencyMin",	s3UploadAdmin.getUploadFullScanFrequencyMin().toString());

		if (s3UploadAdmin.getUploadScanFrequencySec()!=null)
			props.setProperty("upload.scanFrequencySec",	s3UploadAdmin.getUploadScanFrequencySec().toString());

		if (s3UploadAdmin.getUploadMinWaitBeforeUploadSecs()!=null)
			props.setProperty("upload.minWaitBeforeUploadSecs",	s3UploadAdmin.getUploadMinWaitBeforeUploadSecs().toString());

		if (s3UploadAdmin.getUploadMaxActiveUploads()!=null)
			props.setProperty("upload.maxActiveUploads",	s3UploadAdmin.getUploadMaxActiveUploads().toString());

		if (s3UploadAdmin.getUploadMinWaitAfterFailureSec()!=null)
			props.setProperty("upload.minWaitAfterFailureSecs",	s3UploadAdmin.getUploadMinWaitAfterFailureSec().toString());

		if (s3UploadAdmin.getUploadMaxErrorsOnOneFileBeforeGiveUp()!=null)
			props.setProperty("upload.maxErrorsOnOneFileBeforeGiveUp",	s3UploadAdmin.getUploadMaxErrorsOnOneFileBeforeGiveUp().toString());

		if (s3UploadAdmin.getUploadMaxErrorsBeforeAssumeSystemIssue()!=null)
			props.setProperty("upload.maxErrorsBeforeAssumeSystemIssue",	s3UploadAdmin.getUploadMaxErrorsBeforeAssumeSystemIssue().toString());

		if (s3UploadAdmin.getUploadMinIdleTimeBeforeErrorSec()!=null)
			props.setProperty("upload.minIdleTimeBeforeErrorSec",	s3UploadAdmin.getUploadMinIdleTimeBeforeErrorSec().toString());

		if (s3UploadAdmin.getUploadCompletionScanFrequencySec()!=null)
			props.setProperty("upload.completionScanFrequencySec",	s3UploadAdmin.getUploadCompletionScanFrequencySec().toString());

		// A non-null empty string is stored as it is, unlike the aws fields, where empty means
		// remove.
		if (s3UploadAdmin.getAuthorizedUsers() != null)
			props.setProperty("authorized.users", s3UploadAdmin.getAuthorizedUsers());

		if (s3UploadAdmin.getAuthorizedGroups() != null)
			props.setProperty("authorized.groups", s3UploadAdmin.getAuthorizedGroups());
	}

	/**
	 * Copies stored values onto the given object. Absent upload keys and an absent proxy port
	 * leave the object's existing field untouched, while string fields such as region become null.
	 * A non-numeric stored number makes Integer.valueOf throw NumberFormatException.
	 */
	public static void populateS3UploadAdmin(S3UploadAdmin s3UploadAdmin) {

		s3UploadAdmin.setAwsRegion(props.getProperty("aws.region"));

		// Only reports whether a credential is stored: "" when absent or empty and SET otherwise,
		// so the real value never reaches the model.
		if (StringUtils.isEmpty(props.getProperty("aws.accessKey")))
			s3UploadAdmin.setAwsAccessKey("");
		else
			s3UploadAdmin.setAwsAccessKey(SET);

		if (StringUtils.isEmpty(props.getProperty("aws.secretKey")))
            s3UploadAdmin.setAwsSecretKey("");
		else
			s3UploadAdmin.setAwsSecretKey(SET);

		s3UploadAdmin.setAwsRegionEndpoint(props.getProperty("aws.regionendpoint"));

		s3UploadAdmin.setAwsProxyHost(props.getProperty("aws.proxyHost"));

		if (props.getProperty("aws.proxyPort") != null)
			s3UploadAdmin.setAwsProxyPort(Integer.valueOf(props.getProperty("aws.proxyPort")));

		s3UploadAdmin.setAwsProxyUsername(props.getProperty("aws.proxyUsername"));

		if (StringUtils.isEmpty(props.getProperty("aws.proxyPassword")))
			s3UploadAdmin.setAwsProxyPassword("");
		else
			s3UploadAdmin.setAwsProxyPassword(SET);


		if(props.getProperty("upload.fullScanFrequencyMin")!=null)
			s3UploadAdmin.setUploadFullScanFrequencyMin     (Integer.valueOf(props.getProperty("upload.fullScanFrequencyMin")));
		if(props.getProperty("upload.scanFrequencySec")!=null)
			s3UploadAdmin.setUploadScanFrequencySec         (Integer.valueOf(props.getProperty("upload.scanFrequencySec")));
		if(props.getProperty("upload.minWaitBeforeUploadSecs")!=null)
			s3UploadAdmin.setUploadMinWaitBeforeUploadSecs  (Integer.valueOf(props.getProperty("upload.minWaitBeforeUploadSecs")));
		if(props.getProperty("upload.maxActiveUploads")!=null)
			s3UploadAdmin.setUploadMaxActiveUploads         (Integer.valueOf(props.getProperty("upload.maxActiveUploads")));
		if(props.getProperty("upload.minWaitAfterFailureSecs")!=null)
			s3UploadAdmin.setUploadMinWaitAfterFailureSec   (Integer.valueOf(props.getProperty("upload.minWaitAfterFailureSecs")));
		if(props.getProperty("upload.maxErrorsOnOneFileBeforeGiveUp")!=null)
			s3UploadAdmin.setUploadMaxErrorsOnOneFileBeforeGiveUp (Integer.valueOf(props.getProperty("upload.maxErrorsOnOneFileBeforeGiveUp")));
		if(props.getProperty("upload.maxErrorsBeforeAssumeSystemIssue")!=null)
			s3UploadAdmin.setUploadMaxErrorsBeforeAssumeSystemIssue        (Integer.valueOf(props.getProperty("upload.maxErrorsBeforeAssumeSystemIssue")));
		if(props.getProperty("upload.minIdleTimeBeforeErrorSec")!=null)
			s3UploadAdmin.setUploadMinIdleTimeBeforeErrorSec               (Integer.valueOf(props.getProperty("upload.minIdleTimeBeforeErrorSec")));
		if(props.getProperty("upload.completionScanFrequencySec")!=null)
			s3UploadAdmin.setUploadCompletionScanFrequencySec               (Integer.valueOf(props.getProperty("upload.completionScanFrequencySec")));
		if(props.get("authorized.users")!=null)
			s3UploadAdmin.setAuthorizedUsers(props.getProperty("authorized.users"));
		if(props.get("authorized.groups")!=null)
			s3UploadAdmin.setAuthorizedGroups(props.getProperty("authorized.groups"));

	}

	@SneakyThrows
	public static void saveProperties() {
		// Saves a SortedProperties filled from the shared properties rather than the live object.
		// @SneakyThrows lets a checked exception from the save escape without a throws clause.
		final SortedProperties sp = new SortedProperties();
		sp.putAll(props);
		FileMigrateServer.savePropertiesToDefaultLocation(sp);
	}

	@SneakyThrows
	public static void saveProperties(S3UploadAdmin s3UploadAdmin) {
		// The update has to come first, since saveProperties only writes what is already in props.
		updateS3UploadAdminProperties(s3UploadAdmin);
		saveProperties();
	}

	@SneakyThrows
	public static void saveProperties(S3UploadPolicy s3UploadPolicy) {
		updateS3UploadPolicyProperties(s3UploadPolicy);
		saveProperties();
	}

	@SneakyThrows
	public static void deleteS3UploadPolicy(String name) {
		// Removes the same seven keys that updateS3UploadPolicyProperties can write, then persists
		// at once; any other key that begins with the name is left in place.
		props.remove(name + ".path");
		props.remove(name + ".bucket");
		props.remove(name + ".purgepolicy.hours");
	    props.remove(name + ".deleteEmptyDirectoryDelayMins");
		props.remove(name + ".ignoreFilesRegex");
		props.remove(name + ".serverSideEncrypt");
		props.remove(name + ".xattrs");
		saveProperties();
	}

	/**
	 * Returns the live shared instance, not a copy, so changes made through it are saved by the
	 * next saveProperties call.
	 */
	public static Properties getProps() {
		return props;
	}

	/*
	Build one policy per name found among the property keys that start with the given prefix.
	 */
	public static List<S3UploadPolicy> getListOfPolicyConfigurations(String prefix) {

		// A null or empty prefix returns an immutable empty list instead of matching every key.
		if(prefix==null || prefix.length()==0){
			return Collections.emptyList();
		}

		List<S3UploadPolicy> s3UploadPolicies = new ArrayList<>();
		// Tracks names already built so that a policy with several keys is added once; the list
		// keeps the order in which names were first met.
		Map<String, S3UploadPolicy> dirNamesMap = new HashMap<>();

		Enumeration e = props.propertyNames();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();

			// The policy name is the text before the first dot. For example, prefix "dir" with
			// keys "dir1.path" and "dir1.bucket" yields one policy named "dir1". Result order
			// follows the Properties enumeration. Any prefix but "dir", the one that lists every
			// policy, is a whole name: "dir1" does not take the keys of "dir10".
			if (key.startsWith(prefix) && (prefix.equals("dir") || key.startsWith(prefix + "."))) {
				String name = StringUtils.substringBefore(key, ".");
				if (!dirNamesMap.containsKey(name)) {
					String path = props.getProperty(name + ".path");
					String bucket = props.getProperty(name + ".bucket");
					// A missing or empty purgepolicy.hours or deleteEmptyDirectoryDelayMins value
					// defaults to 0, while path, bucket and the string settings stay null when
					// absent.
					Integer purgeInterval = 0;
					if (StringUtils.isNotEmpty(props.getProperty(name + ".purgepolicy.hours"))) {
						purgeInterval = Integer.valueOf(props.getProperty(name + ".purgepolicy.hours"));
					}
					String xattrs = props.getProperty(name + ".xattrs");
					Integer deleteEmptyDirectoryDelayMins = 0;
					if (StringUtils.isNotEmpty(props.getProperty(name + ".deleteEmptyDirectoryDelayMins"))) {
						deleteEmptyDirectoryDelayMins = Integer.valueOf(props.getProperty(name + ".deleteEmptyDirectoryDelayMins"));
					}
					String serverSideEncrypt = props.getProperty(name + ".serverSideEncrypt");
					String ignoreFilesRegex = props.getProperty(name + ".ignoreFilesRegex");
					S3UploadPolicy s3UploadPolicy = new S3UploadPolicy(name, path, bucket, purgeInterval, 
					    deleteEmptyDirectoryDelayMins, ignoreFilesRegex, serverSideEncrypt, xattrs);
					s3UploadPolicies.add(s3UploadPolicy);
					dirNamesMap.put(name, s3UploadPolicy);
				}
			}
		}

		return s3UploadPolicies;
	}

}
