package com.galvitor.filemigrate;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Moves each file through three queues on three threads: pending items wait in workQueue until
 * due, started uploads sit in activeUploads, and finished ones pass through completedUploads to be
 * recorded. Failures go back to workQueue with a later delay.
 */
public class S3UploadManager implements UploadManager {

    private static final Logger LOG = Logger.getLogger(S3UploadManager.class);
    private int minIdleTimeBeforeErrorMsec;
    private int maxActiveUploads;
    private int minWaitBeforeUploadMsec;
    private int minWaitAfterFailureMsec;
    private int completionScanFrequencyMsec;
    private int maxErrorsOnOneFileBeforeGiveUp;
    private int maxErrorsBeforeAssumeSystemIssue;
    private UploadStats stats = new UploadStats();    // cumulative stats across all uploads
    private int maxWorkQueueSize;
    private FileSystem fs;
    private DelayQueue<PendingUpload> workQueue = new DelayQueue<PendingUpload>();
    private BlockingQueue<ActiveUpload> activeUploads;
    private BlockingQueue<ActiveUpload> completedUploads = new LinkedBlockingQueue<>();
    private volatile boolean requestTerminate = false;
    private Thread workThread = null;
    private Thread completedThread = null;
    private Thread monitorThread = null;
    private volatile int errorcount = 0;
    private TransferManager transferManager;
    private FileMigrateStatusTracker statusTracker;
    private long lastStatsPrint = System.nanoTime();  //used to reduce frequency of stats printing

    private void initialize(Properties props) {
        minWaitBeforeUploadMsec = Integer.parseInt(props.getProperty("upload.minWaitBeforeUploadSecs", "15")) * 1000;

        // Applies only after scaling, so a configured 0 or a negative value becomes 1000 ms.
        if (minWaitBeforeUploadMsec < 1) {
            LOG.warn("Overridding upload.minWaitBeforeUploadSecs value. It should be at least 1 second.");
            minWaitBeforeUploadMsec = 1 * 1000;
        }

        maxActiveUploads = Integer.parseInt(props.getProperty("upload.maxActiveUploads", "10"));

        // Pending work is capped at ten times the upload concurrency, which is 100 with the
        // defaults.
        maxWorkQueueSize = maxActiveUploads * 10;

        minWaitAfterFailureMsec = Integer.parseInt(props.getProperty("upload.minWaitAfterFailureSecs", "300")) * 1000;

        maxErrorsOnOneFileBeforeGiveUp = Integer.parseInt(props.getProperty("upload.maxErrorsOnOneFileBeforeGiveUp", "10"));

        maxErrorsBeforeAssumeSystemIssue = Integer.parseInt(props.getProperty("upload.maxErrorsBeforeAssumeSystemIssue", "10"));

        minIdleTimeBeforeErrorMsec = Integer.parseInt(props.getProperty("upload.minIdleTimeBeforeErrorSec", "300")) * 1000;

        completionScanFrequencyMsec = Integer.parseInt(props.getProperty("upload.completionScanFrequencySec", "3")) * 1000;
    }

    public S3UploadManager(FileSystem fs, TransferManager transferManager, Properties props) {
        // Must run first, since the activeUploads capacity depends on maxActiveUploads.
        initialize(props);
        // The capacity bound is what throttles uploads, because addUpload blocks in put once
        // maxActiveUploads are running. A value below 1 makes this constructor throw
        // IllegalArgumentException.
        activeUploads = new LinkedBlockingQueue<>(maxActiveUploads);
        this.fs = fs;
        this.transferManager = transferManager;
        statusTracker = new FileMigrateStatusTracker(fs);
    }

    private void lookForWork() {
        do {
            PendingUpload upload = null;

            try {
                LOG.debug("Waiting for work to show up on queue");

                try {
                    upload = workQueue.take();
                    addUpload(upload);
                } catch (InterruptedException ex) {
                    //if interrupted, just retry
                    continue;
                } catch (FileNotFoundException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("File was deleted after being queued (dropping): " + upload.getPath());
                    }
                }

                // A successful pass lowers the count by one, so scattered errors fade out. With
                // the default limit of 10, ten failures each pause 1s, and the next one pauses
                // minWaitAfterFailureMsec and resets the count to 0. The interrupt path skips this
                // step.
                if (errorcount > 0) {
                    --errorcount;
                }
            } catch (Throwable e) {
                int sleepTime;

                if (errorcount < maxErrorsBeforeAssumeSystemIssue) {
                    LOG.warn("Exception in S3UploadManager.  Error count is now " + errorcount + ". Pausing briefly and then retrying", e);
                    errorcount += 1;
                    sleepTime = 1000;
                } else {
                    LOG.warn("Exception in S3UploadManager.  Error count is now " + errorcount + ". Pausing for " + toMinutes(minWaitAfterFailureMsec) + " minutes and then resuming", e);
                    sleepTime = minWaitAfterFailureMsec;
                    errorcount = 0;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    // interruption during the pause is ignored
                }

                // Non-null means take succeeded but starting the upload failed, so the item is
                // requeued and its per-file error count rises.
                if (upload != null) {
                    // put work back on queue
                    putWorkBackAfterError(upload);
                }
            }
        } while (!requestTerminate);

        LOG.debug("lookForWork thread terminating normally");
    }

    private void addUpload(PendingUpload upload) throws IOException, InterruptedException {
        // the modification time of the work item is stored
        // in the activeUpload tracker and used as the sign
        // of whether the file has changed or not
        FileStatus stat = fs.getFileStatus(upload.getPath());   //throws FileNotFoundException if the file is deleted in the time between queuing and uploading

        // A file is uploaded only after it has been unmodified for minWaitBeforeUploadMsec.
        // Otherwise it is re-delayed from its modification time, for example modified at t with a
        // 15000 ms wait gives a retry at t+15000.
        if ((System.currentTimeMillis() - stat.getModificationTime()) > minWaitBeforeUploadMsec) {
            LOG.info("starting upload for " + upload.getPath());

            //todo:  for now, just make the key be the path name. Longer term use an abstraction layer
            String key = Path.getPathWithoutSchemeAndAuthority(upload.getPath()).toString();
            String bucketName = upload.getScanInformation().getBucket();

            // "/data/a.txt" becomes the key "data/a.txt".
            if (key.startsWith("/")) {
                key = key.substring(1);
            } else {
                LOG.error("File to be uploaded is a relative path. This should be impossible");
            }

            ObjectMetadata meta = new ObjectMetadata();

            includeXattrs(upload.getPath(), upload.getScanInformation().getXattrs(), meta);

            meta.setContentLength(stat.getLen());

            if (upload.getScanInformation().isServerSideEncryption()) {
                LOG.debug("S3 Server side encryption requested. Using AES256");
                meta.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            }

            FSDataInputStream stream = fs.open(upload.getPath());

            // The modification time taken here is what is recorded on success, not the time at
            // completion.
            ActiveUpload activeUpload = new ActiveUpload(this, upload, stat.getModificationTime(), stat.getLen(), key);

            try {
                // the following will block if we have too many active uploads
                // but that is the intention...throttle the uploads
                activeUploads.put(activeUpload);

                Upload myUpload = transferManager.upload(bucketName, key, stream, meta);
                activeUpload.setUpload(myUpload);
                myUpload.addProgressListener(activeUpload);
            } catch (InterruptedException | RuntimeException e) {
                // No transfer took the stream: free the slot and close it before passing the error on.
                activeUploads.remove(activeUpload);
                stream.close();
                throw e;
            }
        } else {
            upload.incFalseStarts();
            upload.setDelayUntil(stat.getModificationTime() + minWaitBeforeUploadMsec);
            if (LOG.isDebugEnabled()) {
                LOG.debug(upload.getPath() + " modified again at " + new Date(stat.getModificationTime()) + ". Delaying upload. False Starts = " + upload.getFalseStarts());
            }

            workQueue.add(upload);
        }
    }

    private void includeXattrs(Path path, List<String> names, ObjectMetadata meta) throws IOException  {
        Map<String, byte[]> xattrs = fs.getXAttrs(path);

        for (String key : names) {
            byte [] valbytes = xattrs.get(key);

            if (valbytes != null) {
                // Bytes are decoded with the platform default charset.
                String val = new String(valbytes);
                // The first five characters are removed whatever they are, so every requested name
                // must begin with "user.". A shorter name throws.
                String shortKey = key.substring("user.".length()); //strip off xattr recognized prefix

                meta.addUserMetadata(shortKey, val);
            }
        }
    }

    private void monitorActiveUploads() {
        do {
            try {
                checkActiveUploads();
                int sleepTime = completionScanFrequencyMsec;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Sleep " + completionScanFrequencyMsec + " msec.");    // no point in hammering this loop looking for change
                }
                Thread.sleep(sleepTime);

                // We don't need to run the checkActiveUploads() monitor as frequently when there is no work.
                // So if the queue is still empty, pause a little
                // longer to conserve cpu cycles
                if (activeUploads.isEmpty()) {
                    // With the default 3 s scan, an idle queue adds a further 12 s, giving 15 s
                    // between scans.
                    sleepTime *= 4;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("activeUpload queue is still empty, will sleep for 4X more " + sleepTime + " msec");
                    }
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException ex) {
                // interruption is ignored; the loop checks requestTerminate
            } catch (Throwable e) {
                LOG.warn("Exception in monitorActiveUploads. Ignoring", e);
            }
        } while (!requestTerminate);

        LOG.debug("monitorActiveUploads thread terminating normally");
    }

    // runs on every completion scan, so it should be quick.
    // moves finished uploads to the completed queue and
    // requeues uploads that have been idle for too long.
    private void checkActiveUploads() {
        synchronized (stats) {
            stats.setActiveUploadsCounter(activeUploads.size());
            stats.setWaitingUploadsCount(workQueue.size());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Current stats: " + getStats());
        } else {
            // At info level the summary prints at most once per 10 minutes. toMinutes truncates,
            // so > 9 means at least 10 whole minutes.
            if (TimeUnit.NANOSECONDS.toMinutes(System.nanoTime() - lastStatsPrint) > 9) {
                LOG.info("Stats summary: " + getStats().toSummaryString());
                lastStatsPrint = System.nanoTime();
            }

        }

        if (activeUploads.isEmpty()) {
            return;    //nothing going on, just bail
        }

        long now = System.currentTimeMillis();
        // Starts at the epoch so that any real update time replaces it.
        Date mostRecentChange = new Date(0);
        LinkedList<ActiveUpload> bad = new LinkedList<>();

        // The LinkedBlockingQueue iterator is weakly consistent, so uploadCompleted removing
        // entries during this loop does not throw.
        for (ActiveUpload upload : activeUploads) {
            if (!upload.uploadInProgress()) {
                uploadCompleted(upload);   //If not in progress, consider it completed. It needs to get removed from the queue.
                // A finished upload counts as fresh activity, so the global stall message is not
                // raised in that scan.
                mostRecentChange = new Date();     // if we see a completed file already in the queue, reset timer
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Upload is still in progress for " + upload);
                }

                Date lastUpdateTime = upload.getLastUpdateEventTime();

                if (now - lastUpdateTime.getTime() > minIdleTimeBeforeErrorMsec) {
                    bad.add(upload);
                }

                if (mostRecentChange.before(lastUpdateTime)) {
                    mostRecentChange = lastUpdateTime;
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("last state change from S3 uploads occurred at: " + mostRecentChange);
        }

        // need to make sure S3 calls are completing within a reasonable amount of time.

        if (now - mostRecentChange.getTime() > minIdleTimeBeforeErrorMsec) {
            // we haven't shown any progress globally for a bit. So
            // assume the S3 server is bouncing uploads or otherwise
            // unhappy with us. Log an error.

            LOG.error("WARNING: No activity on S3 uploads in  " + toMinutes(minIdleTimeBeforeErrorMsec) + " minutes. Recommend a system restart");
        } else {
            // cancel the stuck uploads, remove them from the queue and requeue them
            for (ActiveUpload upload : bad) {
                upload.cancel();
                // Removing the entry also frees a capacity slot for an addUpload blocked in put.
                activeUploads.remove(upload);   // otherwise, we keep pounding on these stuck items in the queue.
                putWorkBackAfterError(upload);
            }
        }
    }

    private void clearCompletedUploads() {
        do {
            ActiveUpload upload = null;
            // Reset on every pass, so each call to addUploadInformation below reports either 0
            // files or one file and its size. A continue skips that call.
            long bytesUploaded = 0;
            int uploadsCompletedCount = 0;

            try {
                try {
                    // timed wait so stats still get refreshed when there is no work
                    upload = completedUploads.poll(30, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    continue;  //retry
                }

                if (upload == null) {
                    //an expected condition if nothing returned...means no work to process. Give a status "checkin" however
                    stats.refresh();
                    continue;
                }

                if (upload.uploadCompletedSuccessfully()) {
                    LOG.info("upload completed successfully for " + upload);
                    // Recording the path and modification time lets later scans skip a file that
                    // has not changed since.
                    statusTracker.setUploadInformation(upload.getPath(), upload.getModificationTime().getTime());      //if the upload completes successfully, update state so the same file is not uploaded twice
                    bytesUploaded += upload.getSize();
                    uploadsCompletedCount += 1;
                } else {
                    putWorkBackAfterError(upload);
                }
            } catch (Throwable e) {
                // an exception escaping here is not an upload error (those are handled by the upload error code instead)
                LOG.warn("Exception in S3UploadManager:clearCompletedUploads. Pausing and then resuming", e);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // interruption during the pause is ignored
                }

                if (upload != null) {
                    putWorkBackAfterError(upload);
                }
            }

            stats.addUploadInformation(uploadsCompletedCount, bytesUploaded);
        } while (!requestTerminate);

        LOG.debug("clearCompletedUploads thread terminating normally");
    }

    @Override
    public void addWork(ScanAreaInformation scanInfo, Path path, long modificationTime) throws InterruptedException {
        // Looks in all three queues, so a path is never queued twice while it is pending,
        // uploading or awaiting its record.
        if (isInAQueue(path)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Work request dropped as already in queue: " + path);
            }
            return;
        }

        PendingUpload p = new PendingUpload(scanInfo, path);

        // Polls every 50 ms and blocks the caller while workQueue holds maxWorkQueueSize items.
        while (workQueue.size() >= maxWorkQueueSize) {
            Thread.sleep(50);        //hammering in tight loop won't help. Just backpressure since not too important to dump all the work on the queue quickly
        }
        // The delay counts from the file's modification time, so a file untouched for longer than
        // the wait is due at once.
        p.setDelayUntil(modificationTime + minWaitBeforeUploadMsec);
        workQueue.put(p);
    }

    // check specified queues for supplied path. make sure we are not redundant
    // with work we already have
    private boolean isInAQueue(Path path) {
        for (PendingUpload upload : workQueue) {
            if (upload.getPath().equals(path)) {
                return true;
            }
        }

        for (ActiveUpload upload : activeUploads) {
            if (upload.getPath().equals(path)) {
                return true;
            }
        }

        for (ActiveUpload upload : completedUploads) {
            if (upload.getPath().equals(path)) {
                return true;
            }
        }

        return false;
    }

    private void putWorkBackAfterError(ActiveUpload upload) {
        LOG.warn("Problem with upload: " + upload);
        PendingUpload p = new PendingUpload(upload);
        putWorkBackHelper(p);
    }

    private void putWorkBackAfterError(PendingUpload upload) {
        LOG.warn("Problem with upload: " + upload);
        putWorkBackHelper(upload);
    }

    private void putWorkBackHelper(PendingUpload upload) {
        // Once the file's error count reaches the limit it is dropped for good. Otherwise it
        // retries after minWaitAfterFailureMsec (default 300 s = 5 minutes).
        if (upload.getErrors() >= maxErrorsOnOneFileBeforeGiveUp) {
            LOG.warn("Fatal problem with upload: " + upload.getPath() + ". Too many failures, not going to try again.");
        } else {
            upload.incErrors();
            LOG.info("Will requeue and try " + upload.getPath() + " again in " + toMinutes(minWaitAfterFailureMsec) + " minutes");
            upload.setDelayUntil(System.currentTimeMillis() + minWaitAfterFailureMsec);
            workQueue.put(upload);
        }
    }

    private long toMinutes(long msec) {
        // Integer division truncates, for example 90000 ms gives 1.
        return msec / 1000 / 60;
    }

    @Override
    public void uploadCompleted(ActiveUpload a) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("moving to completed queue: " + a);
        }

        activeUploads.remove(a);

        // The put is retried after an interrupt so a finished upload is never lost.
        // completedUploads has no explicit bound, so put does not wait for space.
        while (true) {
            try {
                completedUploads.put(a);
                break;
            } catch (InterruptedException ex) {
                LOG.warn("uploadCompleted interrupted", ex);
            }
        }
    }

    @Override
    public void startManager() {
        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                lookForWork();
            }
        }, "S3UploadManager:lookForWork");

        workThread.start();

        completedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                clearCompletedUploads();
            }
        }, "S3UploadManager:clearCompletedUploads");

        completedThread.start();

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                monitorActiveUploads();
            }
        }, "S3UploadManager:monitorActiveUploads");

        monitorThread.start();
    }

    @Override
    public void stopManager() throws InterruptedException {
        // stop any threads
        LOG.info("Stop of S3UploadManager requested");
        requestTerminate = true;

        // The threads are null only if startManager never ran, and all three are created together.
        if (workThread != null) {
            workThread.interrupt();
            completedThread.interrupt();
            monitorThread.interrupt();
        }

        // shut down the upload system before joining the worker threads
        // so no upload operations are left running

        LOG.debug("All S3UploadManager threads interrupted...now shut down TransferManager");
        // TransferManager.shutdownNow does not let in-flight transfers finish. It runs before the
        // joins so those threads are not left waiting on transfers.
        transferManager.shutdownNow();

        LOG.debug("TransferManager stopped. Now wait for S3UploadManager threads to stop.");

        // now that upload system is shutdown, join the thread monitoring/checkins
        if (workThread != null) {
            workThread.join();
            completedThread.join();
            monitorThread.join();
        }

        LOG.info(workQueue.size() + " files waiting to be uploaded.");
        LOG.info(activeUploads.size() + " files in upload process.");
        LOG.info(completedUploads.size() + " files completed upload but upload state not yet updated on disk.");
    }

    @Override
    public boolean workPending() {
        return !workQueue.isEmpty();
    }

    @Override
    public boolean uploadsActive() {
        // Uploads waiting in completedUploads still count as active until their state is recorded.
        return !activeUploads.isEmpty() || !completedUploads.isEmpty();  //also want to see if stuff is not yet registered as stats still in the pipe
    }

    @Override
    public UploadStats getStats() {
       // This returns the shared live object. checkActiveUploads updates it while synchronized on
       // it.
       return stats;
    }
}
