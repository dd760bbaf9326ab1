/*
 * Turns the dir-prefixed configuration entries into one validated ScanAreaInformation per
 * directory entry. Each holds the scan path, target bucket, purge and empty-directory delays in
 * milliseconds, encryption flag, ignore pattern and extended-attribute names. loadScanInformation
 * groups keys by the text before the first dot. It skips any entry that lacks a path, whose path
 * does not start with "/", or that lacks a bucket, and fills the remaining settings with defaults.
 * Purge time is kept both in hours and in milliseconds, and setPurgeIntervalHours keeps the two in
 * step.
 */
package com.galvitor.filemigrate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/* 
 * Information for each scan area:
 * 	- Path to be scanned
 * 	- Bucket for uploading file to
 * 	- Purge policy
 *  - Flag to indicate whether files must be uploaded with encryption
 *  - File exclusion regex 
 *  - List of extended attributes to associate with the uploaded files
 */
public class ScanAreaInformation implements Cloneable {
	private final static Logger LOG = Logger.getLogger(ScanAreaInformation.class);
	private static final long MILLISEC_PER_MINUTE = 60000L;
	private static final float MINUTES_PER_HOUR = 60.0F;
	private String path;
	private String bucket;
	private float purgeIntervalHours;
	/**
	 * Derived from purgeIntervalHours by setPurgeIntervalHours; set hours only through that setter
	 * so both fields stay in step.
	 */
	private long purgeIntervalMsec;
	private long deleteEmptyDirectoryIntervalMsec;
	private boolean serverSideEncrypt = false;
	private Pattern ignoreFilesRegex;
	private List<String> xattrs = new ArrayList<>();
	
	/**
	 * Result order follows the HashSet of entry names, not the file order. An invalid entry is
	 * logged and skipped rather than failing the load.
	 */
	static List<ScanAreaInformation> loadScanInformation(Properties props) {
		List<ScanAreaInformation> areas = new LinkedList<>(); 
		Set<String> dirEntries = new HashSet<String>();
        
        // Identify all properties whose name starts with "dir"
        for (String key : props.stringPropertyNames()) {
                if (key.startsWith("dir")) {
                        // Takes the text up to the first dot, so dir1.path and dir1.bucket give
                        // the single entry dir1.
                        String dirEntry = key.substring(0, key.indexOf("."));
                        dirEntries.add(dirEntry);
                }
        }
        for (String dirEntry : dirEntries) {
        	ScanAreaInformation scanInfo = new ScanAreaInformation();
        	scanInfo.path = props.getProperty(dirEntry + ".path");

        	// Validation of the scan path information
        	if (scanInfo.path == null) {
        		LOG.error("Missing mandatory property for directory entry, configuration ignored: " + dirEntry + ".path");
        		continue;
        	}
        	else if (!scanInfo.path.startsWith("/")) {
        		LOG.error(dirEntry + ".path does not start with / (" + scanInfo.path + "). Ignored");
        		continue;
        	}
        	
        	scanInfo.bucket = props.getProperty(dirEntry + ".bucket");
        	if (scanInfo.bucket == null) {
        		LOG.error("Missing mandatory property for directory entry, configuration ignored: " + dirEntry + ".bucket");
        		continue;
        	}
        	
            String xattrsStr = props.getProperty(dirEntry + ".xattrs");
            if (xattrsStr != null) {
                // Splits on single spaces and prefixes each name with "user.", e.g. "owner
                // project" gives user.owner and user.project.
                for (String xattrStr : xattrsStr.split(" ")) {
                    scanInfo.xattrs.add("user." + xattrStr);
                }
            }
        	
        	// Absent purge or delete-delay settings default to 0. The delete delay must be an
        	// integer, e.g. 5 gives 300000 ms. A non-numeric value throws NumberFormatException,
        	// which ends the whole load.
        	scanInfo.setPurgeIntervalHours(Float.parseFloat(props.getProperty(dirEntry + ".purgepolicy.hours", "0")));
        	scanInfo.deleteEmptyDirectoryIntervalMsec = MILLISEC_PER_MINUTE*Integer.parseInt(props.getProperty(dirEntry + ".deleteEmptyDirectoryDelayMins", "0"));
        	// Any value other than a case-insensitive "true" gives false.
        	scanInfo.serverSideEncrypt = Boolean.parseBoolean(props.getProperty(dirEntry + ".serverSideEncrypt", "false"));
        	
        	String regex = props.getProperty(dirEntry + ".ignoreFilesRegex");
        	// An invalid regex makes Pattern.compile throw PatternSyntaxException, which also ends
        	// the whole load.
        	if (regex != null)
				scanInfo.ignoreFilesRegex = Pattern.compile(regex);
        	else
        		scanInfo.ignoreFilesRegex = null;
        	
        	areas.add(scanInfo);
        	LOG.info("Scan directory properties extracted: " + scanInfo);
        }
        
        return areas;
	}

	@Override
	public String toString() {
		return "ScanAreaInformation [path=" + path + ", bucket=" + bucket + ", purgeIntervalHours=" + purgeIntervalHours
				+ ", purgeIntervalMsec=" + purgeIntervalMsec + ", deleteEmptyDirectoryIntervalMsec="
				+ deleteEmptyDirectoryIntervalMsec + ", serverSideEncrypt=" + serverSideEncrypt + ", ignoreFilesRegex="
				+ ignoreFilesRegex + ", xattrs=" + xattrs + "]";
	}

	public List<String> getXattrs() {
		return xattrs;
	}

	@Override
	protected ScanAreaInformation clone() {
		// Builds the copy field by field. xattrs goes into the copy's own new list, so later edits
		// to either list do not affect the other, while the Pattern object, which is immutable, is
		// shared.
		ScanAreaInformation copy = new ScanAreaInformation();
		copy.path = this.path;
		copy.bucket = this.bucket;
		copy.purgeIntervalHours = this.purgeIntervalHours;
		copy.purgeIntervalMsec = this.purgeIntervalMsec;
		copy.deleteEmptyDirectoryIntervalMsec = this.deleteEmptyDirectoryIntervalMsec;
		copy.serverSideEncrypt = this.serverSideEncrypt;
		copy.ignoreFilesRegex = this.ignoreFilesRegex;
		copy.xattrs.addAll(this.xattrs);
		return copy;
	}
	

	public String getPath() {
		return path;
	}
	public String getBucket() {
		return bucket;
	}
	public float getPurgeIntervalHours() {
		return purgeIntervalHours;
	}
	public long getPurgeIntervalMsec() {
		return purgeIntervalMsec;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	public void setPurgeIntervalHours(float purgeIntervalHours) {
		this.purgeIntervalHours = purgeIntervalHours;
		// Rounds to whole minutes before scaling. For example, 1.5 hours gives round(90.0) = 90
		// minutes = 5,400,000 ms, and 0.01 hours gives round(0.6) = 1 minute = 60,000 ms.
		this.purgeIntervalMsec = MILLISEC_PER_MINUTE * Math.round(MINUTES_PER_HOUR * purgeIntervalHours);
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getXattrs and are
	 * copied by clone.
	 */
	public void setXattrs(List<String> xattrs) {
		this.xattrs = xattrs;
	}

	public long getDeleteEmptyDirectoryIntervalMsec() {
		return deleteEmptyDirectoryIntervalMsec;
	}

	public boolean isServerSideEncryption() {
		return serverSideEncrypt;
	}
	public Pattern getIgnoreFilesRegex() {
		return ignoreFilesRegex;
	}
}
