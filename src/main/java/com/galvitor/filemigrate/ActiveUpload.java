/*
 * Tracks one file upload to S3 after it leaves the pending queue. It copies enqueue time, path,
 * error count and scan-area data from a PendingUpload, stamps the start time, and as a
 * ProgressListener records the time of the latest progress event and of completion. State queries
 * read the attached Upload's TransferState, so setUpload must be called before
 * uploadCompletedSuccessfully, uploadFailed, toString or getFailureReason, which use upload
 * without a null check. Equality and hashing rest on the path alone, so two trackers for the same
 * path count as one in hashed collections.
 */
package com.galvitor.filemigrate;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.transfer.Transfer.TransferState;
import com.amazonaws.services.s3.transfer.Upload;

import java.util.Date;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class ActiveUpload implements ProgressListener {
    private static final Logger LOG = Logger.getLogger(ActiveUpload.class);
    private Date enqueueTime;
    private Date uploadStartTime;
    private Date uploadCompleteTime;
    private long size;
    private Path path;
    private Date modificationTime;
    /**
     * Starts equal to uploadStartTime and moves forward on every progress event, so it shows when
     * the transfer last reported anything.
     */
    private Date lastUpdateEventTime;
    private String key;
    private Upload upload = null;
    private int errors = 0;
    private ScanAreaInformation scanInfo;
    private String failureReason = null;
    private UploadManager mgr;

    /**
     * modificationTime arrives as epoch milliseconds and is wrapped in a Date. uploadStartTime is
     * the moment this tracker is built, not when the SDK begins sending bytes.
     */
    ActiveUpload(UploadManager mgr, PendingUpload pending, long modificationTime, long size, String key) {
        this.enqueueTime = pending.getEnqueueTime();
        this.path = pending.getPath();
        this.size = size;
        this.modificationTime = new Date(modificationTime);
        this.errors = pending.getErrors();
        this.uploadStartTime = new Date();
        this.lastUpdateEventTime = this.uploadStartTime;
        this.scanInfo = pending.getScanInformation();
        this.key = key;
        this.mgr = mgr;
    }

    public void setUpload(Upload upload) {
        this.upload = upload;
    }

    @Override
    public void progressChanged(ProgressEvent evt) {
        // Refreshed for every event code, including byte-transfer events that match none of the
        // branches below and log with an empty suffix.
        this.lastUpdateEventTime = new Date();
        int evtcode = evt.getEventCode();
        String msg = "";
        if (evtcode == ProgressEvent.COMPLETED_EVENT_CODE) {
            msg = "/Completed";
            // Set only on the completed event, so it stays null for failed or unfinished uploads
            // and prints as null in toString.
            this.uploadCompleteTime = new Date();
        } else if (evtcode == ProgressEvent.FAILED_EVENT_CODE) {
            msg = "/Failed";
        } else if (evtcode == ProgressEvent.STARTED_EVENT_CODE) {
            msg = "/Started";
        }
        if (LOG.isTraceEnabled())
            LOG.trace("State change (evtcode=" + evtcode + msg + ") for " + this.path);
    }

    public boolean uploadInProgress() {
        // No Upload attached yet means the transfer has not been handed over, so it counts as in
        // progress and callers keep waiting.
        if (upload == null)
            return true;
        TransferState state = upload.getState();
        // Every other state, such as waiting or in progress, falls through to true.
        if (state == TransferState.Canceled ||
                state == TransferState.Failed ||
                state == TransferState.Completed)
            return false;
        else
            return true;
    }

    public boolean uploadCompletedSuccessfully() {
        TransferState state = upload.getState();
        return state == TransferState.Completed;
    }

    public boolean uploadFailed() {
        TransferState state = upload.getState();
        // A cancelled transfer counts as failed along with a failed one.
        return state == TransferState.Canceled || state == TransferState.Failed;
    }

    /**
     * Cancelling is not supported with the old AWS S3 API; this only logs
     * an error recommending a service restart.
     */
    public void cancel() {
        LOG.error("Can't cancel upload of " + this.path + " since using old AWS S3 API. Service restart recommended.");
    }

    public String toString() {
        String failReason = "";
        // Only reached once the transfer has failed, so the blocking wait in getFailureReason
        // returns without delay. A cancelled transfer has no failure to wait for: its wait throws
        // or gives null, so its state is the reason.
        if (uploadFailed())
            failReason = ", FailedReason=" + (upload.getState() == TransferState.Canceled ? TransferState.Canceled : getFailureReason());
        return "ActiveUpload [path=" + path + ", state=" + upload.getState() + failReason + ", bucket=" + scanInfo.getBucket() + ", enqueueTime=" + enqueueTime + ", uploadStartTime=" + uploadStartTime + ", uploadCompleteTime=" + uploadCompleteTime +
                ", size=" + size + ", modificationTime=" + modificationTime + ", key=" + key
                + ", errors=" + errors + ", percentSent=" + upload.getProgress().getPercentTransferred() +", lastStateUpdate=" + lastUpdateEventTime + "]";
    }

    public Path getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public int getErrors() {
        return errors;
    }

    public Date getEnqueueTime() {
        return enqueueTime;
    }

    public Date getUploadStartTime() {
        return uploadStartTime;
    }

    public Date getUploadCompleteTime() {
        return uploadCompleteTime;
    }

    public Date getLastUpdateEventTime() {
        return this.lastUpdateEventTime;
    }

    public ScanAreaInformation getScanInformation() {
        return scanInfo;
    }

    /**
     * Blocks until the transfer ends and returns its exception, or null if it ended without one.
     * An interrupt only restarts the wait, so this call never returns early.
     */
    public Exception getFailureReason() {
        Exception e = null;
        while (true) {
            try {
                e = upload.waitForException();
                break;
            } catch (InterruptedException e2) {
            }
        }
        return e;
    }

    @Override
    public int hashCode() {
        // Hashes on the path alone, 0 when it is null, to match equals.
        if (path == null)
            return 0;
        else
            return path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so a subclass instance never equals an ActiveUpload.
        if (getClass() != obj.getClass())
            return false;
        ActiveUpload other = (ActiveUpload) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }
}
