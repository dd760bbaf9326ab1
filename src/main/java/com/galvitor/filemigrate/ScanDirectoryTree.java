package com.galvitor.filemigrate;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Keeps a cached tree of the scanned area so repeat scans can skip unchanged directories, queue
 * new or changed files for upload, and apply purge policies. The scan is throttled by pausing in
 * proportion to the time spent working.
 */
public class ScanDirectoryTree {
  private static final Logger LOG = Logger.getLogger(ScanDirectoryTree.class);
  
  private FileSystem fs;
  private FileMigrateStatusTracker statusTracker;
  private UploadManager uploadMgr;
  private ScanAreaInformation scanInfo;
  private DirectoryInfo root;
  
  // base interval between periodic full scans of a directory
  private long fullScanFrequencyMsec;
  
  // incremental scan state variables
  private int effortInCurrentBatch;
  private long batchStartTime;
  private float slowRatio;

  /**
   * Cached state for one directory. Only the last path component is stored; full paths are rebuilt
   * from the parent during recursion.
   */
  class DirectoryInfo {
    String name;
    /**
     * Only files found already uploaded with a matching modification time are recorded here. Files
     * handed to the upload manager stay unrecorded, so every deep scan of the directory checks
     * them again.
     */
    HashMap<String,Long> childFiles = new HashMap<String,Long>();  // map of name in this directory, modification time
    
    Hashtable<String,DirectoryInfo> childDirectories = new Hashtable<String, DirectoryInfo>();
    
    long lastKnownModificationTime=0;
    long nextFullScanTime = 0;
    
    public DirectoryInfo(String name)
    {
      this.name = name;
    }
    
    /**
     * A file counts as unchanged only if its name is cached with exactly the same modification
     * time.
     */
    public boolean isNewOrChangedChildFile(FileStatus stat)
    {
      Long modificationTime = childFiles.get(stat.getPath().getName()); 
      if (modificationTime == null) {
        return true;
      }
      if (modificationTime != stat.getModificationTime()) {
        return true;
      }
      return false;
    }
    
    public void addNewChildFile(FileStatus stat)
    {
      childFiles.put(stat.getPath().getName(), stat.getModificationTime());
    }
    
    public boolean isNewChildDirectory(String name)
    {
      return !childDirectories.containsKey(name);
    }
    
    public void addNewChildDirectory(String name)
    {
      DirectoryInfo d = new DirectoryInfo(name);
      childDirectories.put(name,d);
    }
    
    /**
     * The delay falls between 0.5x and 1.5x the base interval, so directories cached together
     * don't all come due at once. With the default 60 minutes, that is 30 to 90 minutes.
     */
    public void scheduleNextFullScan()
    {
      double nextScanDelta = .5 * fullScanFrequencyMsec;
      nextScanDelta += (Math.random() * fullScanFrequencyMsec);
      nextFullScanTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.round(nextScanDelta));
      
      if (LOG.isDebugEnabled())
        LOG.debug("Scheduled next full scan for "+this.name+" in "+TimeUnit.MILLISECONDS.toMinutes(Math.round(nextScanDelta))+" minutes");
    }
    
    @Override
    public String toString()
    {
      String tmp=  "Directory [name="+this.name+", # childFiles="+childFiles.size()+", # childDirectories="+childDirectories.size()+
          ", lastKnownModificationTime="+new Date(lastKnownModificationTime)+", nextFullScan in ";
      
      // Zero means no deep scan has run yet, so no schedule exists.
      if (nextFullScanTime == 0)
        return tmp+"NOTSCHEDULED]";
      
      // This is negative once the scan is overdue. Under 600 seconds it prints in seconds,
      // otherwise in whole minutes.
      long deltaSec = TimeUnit.NANOSECONDS.toSeconds(nextFullScanTime-System.nanoTime());
      if (deltaSec < 600)
        return tmp+deltaSec+" seconds]";
      else
        return tmp+(deltaSec/60)+" minutes]";
      
    }
  }
  
  public ScanDirectoryTree(FileSystem fs, UploadManager uploadManager, ScanAreaInformation scanInfo, Properties props)
  {
    // The property is in minutes, default 60, giving 3,600,000 msec.
    this.fullScanFrequencyMsec = Integer.parseInt(props.getProperty("upload.fullScanFrequencyMin", "60"))*60L*1000;
    this.fs = fs;
    this.statusTracker = new FileMigrateStatusTracker(fs);
    this.uploadMgr = uploadManager;
    this.scanInfo = scanInfo;
    this.root = new DirectoryInfo(scanInfo.getPath());
  }
  
  public void incrementalScan(float slowRatio) throws IOException, InterruptedException
  {
    LOG.info("Starting incremental scan of "+root.name);
    
    this.slowRatio = slowRatio;
    effortInCurrentBatch = 0;
    batchStartTime = System.nanoTime();
    
    // The root is passed as root so an empty scan area is never considered for deletion.
    incrementalScan(new Path(root.name), root, true);
  }
  /**
   * Performs a recursive descent down the directory tree making as little effort as possible. 
   * A directory is ruled to be not unchanged if has no recorded modification time or its
   * modification time has changed. Recursion continues for changed directories or directories 
   * which have passed their scheduled full scan time. If neither of these conditions are
   * met, then it's presumed that a full scan has occurred in the recent past and that nothing
   * much has changed, so we don't attempt to detect changes.
   * 
   * @param dirPath The path to the directory to scan
   * @param dir The information in our table about this directory
   * @param isRoot We do not want to trigger deletion of an empty root
   * @throws IOException
   * @throws InterruptedException
   */
  private void incrementalScan(Path dirPath, DirectoryInfo dir, boolean isRoot) throws IOException, InterruptedException
  {
    if (LOG.isTraceEnabled())
      LOG.trace("Incremental Scan at "+dirPath+", dir="+dir);
    
    final FileStatus stat=fs.getFileStatus(dirPath);
    
    // Check for directory modification time change. 
    if (stat.getModificationTime() == dir.lastKnownModificationTime) {
      LOG.trace("Directory has not changed.");
      
      // See whether we should perform periodic full scan to pick-up missing directories/files
      if (dir.nextFullScanTime < System.nanoTime()) {
        if (LOG.isDebugEnabled())
          LOG.debug("Full scan of "+dirPath+" due to timer expiration");
        deepScanDirectory(stat,dir,isRoot);
      } else {
        // the time is not up yet, so we recursively iterate the children 
        // doing the light-weight scan below
        for(DirectoryInfo child : dir.childDirectories.values()) {
          incrementalScan(new Path(dirPath, child.name), child, false);
        }
      }
    } else {
      // Detected change to directory, doing full scan.
      LOG.trace("Directory has changed, performing full scan");
      deepScanDirectory(stat,dir,isRoot);
    }
    // Each directory visit counts as one unit of effort toward throttling.
    maybePause();
  }
  
  /**
   * Performs a full scan, creating entries in the DirectoryInfo table 
   * and checking each entry for changes.
   * @param stat
   * @param dir
   * @param isRoot
   * @throws IOException
   * @throws InterruptedException
   */
  private void deepScanDirectory(FileStatus stat, DirectoryInfo dir, boolean isRoot) throws IOException, InterruptedException 
  {
    // This time is taken from the status read before listing. A change made during or after the
    // listing gives a different time, which forces another deep scan later.
    dir.lastKnownModificationTime = stat.getModificationTime();
    final Path dirPath = stat.getPath();
    
    if (LOG.isDebugEnabled())
      LOG.debug("Full scan for "+dirPath);
    
    FileStatus[] stats = fs.listStatus(dirPath);
    maybePause();

    // prune deleted directories and files
    pruneMissingEntries(stats,dir);
    
    handleDeepDirectoryScan(stats,dir,slowRatio);
    // This is rescheduled after every deep scan, whether the timer or a change triggered it.
    dir.scheduleNextFullScan();
    
    // If empty directory and not root, consider it for deletion if policy enabled
    if (!isRoot && stats.length == 0) {
      maybeDeletePerPolicy("directory", scanInfo.getDeleteEmptyDirectoryIntervalMsec(), stat.getModificationTime(), dirPath);
    }
  }
  
  private void maybePause() throws InterruptedException 
  {
    effortInCurrentBatch++;
    // Elapsed time since the last pause, in msec.
    final long msecSpent = (System.nanoTime() - batchStartTime) / 1000/1000;
    if (LOG.isTraceEnabled())
      LOG.trace("Total msec spent so far in this batch is "+msecSpent);
    
    // Don't pause unless we've examined a few directories and have spent at least 10 msec doing work
    if (effortInCurrentBatch < 5 || msecSpent < 10) {
      return;
    }
    
    // The pause is proportional to time worked and clamped to 5..250 msec. For example, 40 msec of
    // work at slowRatio 0.5 gives 20 msec; 2000 msec at 0.5 gives 1000, capped to 250.
    long pause = Math.round(msecSpent * this.slowRatio);
    if (pause < 5) {
      pause = 5;
    } else if (pause>250) {
      pause=250;
    }

    if (LOG.isTraceEnabled())
      LOG.trace("Pausing scan for "+pause+" msec per slowRatio rules."); 
    Thread.sleep(pause);
    batchStartTime = System.nanoTime();
    effortInCurrentBatch = 0;
  }

  private void pruneMissingEntries(FileStatus[] stats, DirectoryInfo dir)
  {
    final Set<String> allDirs = new HashSet<String>();
    final Set<String> allFiles = new HashSet<String>();
    
    // Entries that are neither files nor directories, such as symlinks, land in neither set and so
    // drop out of the cache.
    for(FileStatus stat : stats) {
      if (stat.isDirectory()) {
        allDirs.add(stat.getPath().getName());
      } else if (stat.isFile()) {
        allFiles.add(stat.getPath().getName());
      }
    }
    
    dir.childFiles.keySet().retainAll(allFiles);
    dir.childDirectories.keySet().retainAll(allDirs);
  }
  
  private void handleDeepDirectoryScan(FileStatus[] stats, DirectoryInfo dir, float slowRatio) throws IOException, InterruptedException
  {
    final Pattern ignorePattern = scanInfo.getIgnoreFilesRegex();
    
    for(FileStatus child : stats) {

      final Path childPath = child.getPath();     
      final String childName = childPath.getName();
      
      // check if we should ignore the child per the regex
      if (ignorePattern != null && ignorePattern.matcher(childName).matches()) {
        if (LOG.isDebugEnabled())
          LOG.debug("Ignoring file/directory filtered out by regex: "+childPath);
        
      // Check for directory
      } else if (child.isDirectory()) {
        
        // check if we've scanned this directory before or not
        if (dir.isNewChildDirectory(childName)) {
          
          // unseen directory, fully scan it and add it to list of directories
          if (LOG.isDebugEnabled())
            LOG.debug(childPath+" is an uncached directory. Scanning further.");
          DirectoryInfo childDir = new DirectoryInfo(childName);
          dir.childDirectories.put(childName, childDir);
          deepScanDirectory(child, childDir, false);
        } else {
          if (LOG.isDebugEnabled())
            LOG.debug(childPath+" is a cached directory. Doing lightweight scan.");
          // This path can also deep scan the child if its modification time changed or its timer
          // expired.
          incrementalScan(childPath, dir.childDirectories.get(childName), false);
        }
      
      // Check for symlink
      } else if (child.isSymlink()) {
        // symbolic links are not followed
        if (LOG.isTraceEnabled()) LOG.trace(childPath+" is a symbolic link, ignoring");
        
      // Check for file
      } else if (child.isFile()) {

        // new or changed file, check whether it still needs uploading
        if (dir.isNewOrChangedChildFile(child)) {
          if (LOG.isDebugEnabled())
            LOG.debug(childPath+" is an uncached/changed/uploading file. Considering...");
          
          FileMigrateStatusTracker.UploadInfo info = this.statusTracker.getUploadInfo(childPath);
            
          // an upload has been recorded for this file
          if (info.isSet()) {
            // An upload counts as current only if its recorded time equals the file's current
            // modification time.
            if (info.timeMsec != child.getModificationTime()) {
              if (LOG.isDebugEnabled())
                LOG.debug(childPath+" was uploaded but has been changed since");
              uploadMgr.addWork(scanInfo, childPath, child.getModificationTime());
            } else {
              if (LOG.isTraceEnabled())
                LOG.trace(childPath+" was uploaded and has not changed since."); 
              // Caching happens only here, so the file becomes a purge candidate on a later deep
              // scan.
              dir.addNewChildFile(child);
            }
          }         
          // the upload wasn't there so we need to do it now.
          else {
            if (LOG.isDebugEnabled())
              LOG.debug(childPath+" has never been uploaded");
            uploadMgr.addWork(scanInfo, childPath, child.getModificationTime());
          }
        } else {
          if (LOG.isTraceEnabled())
            LOG.trace(childPath+" is not a new or changed file. Consider for purge.");
          
          // since this file is in sync with our records and not being migrated (as far as we know)
          // we should delete it if our purge policy allows.
          maybeDeletePerPolicy("file", scanInfo.getPurgeIntervalMsec(), child.getModificationTime(), childPath);
        }
        
      } else {
        if (LOG.isTraceEnabled())
          LOG.trace(childPath+" is not a file, directory, or symbolic link: ignoring");
      }
    }
  }
  
  /**
   * A deleteDelay of 0 disables the policy. The remaining time is the delay minus the age since
   * lastAction. For example, a 24h delay on something modified 20h ago leaves 240 minutes, which
   * is logged at info level because it is under 6 hours.
   */
  private void maybeDeletePerPolicy(String type, long deleteDelay, long lastAction, Path path) throws IOException
  {
    if (deleteDelay == 0) // policy disabled
      return;
    
    long timeLeft = deleteDelay - (System.currentTimeMillis( ) - lastAction);
    if (timeLeft < 0) {
      LOG.info("Deleting "+type+" "+path+" due to purge policy");
      // The delete is non-recursive, which is enough for files and for the empty directories
      // passed here.
      fs.delete(path,false);
    } else if (timeLeft < (6*60*60*1000)) {
      LOG.info(path+" will be deleted in approximately "+(timeLeft/1000/60)+" minute(s)");
    } else if (LOG.isTraceEnabled()) {
      LOG.trace(path+" will be deleted in approximately "+(timeLeft/1000/60)+" minute(s)");
    }
  }
}
