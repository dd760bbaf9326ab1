/*
 * Represents a path waiting to be uploaded, with its scan area, retry counters and the earliest
 * time it may run. It implements Delayed, so ordering and readiness both come from delayUntil, an
 * epoch-millisecond time, while equality and hashing come from the path alone.
 */
package com.galvitor.filemigrate;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;

public class PendingUpload implements Delayed {
	private Date enqueueTime;
	private Path path;
	/**
	 * Zero means ready at once, since getDelay then returns a negative value.
	 */
	private long delayUntil = 0;
	private int falseStarts = 0;
	private int errors = 0;
	private ScanAreaInformation scanInfo;
	
	public PendingUpload(ScanAreaInformation scanInfo, Path path) {
		this.path = path;
		this.enqueueTime = new Date();
		this.scanInfo = scanInfo;
	}

	/**
	 * Re-queues an active upload, keeping its enqueue time, error count and scan area; falseStarts
	 * and delayUntil start again at zero.
	 */
	public PendingUpload(ActiveUpload activeUpload) {
		this.enqueueTime = activeUpload.getEnqueueTime();
		this.path = activeUpload.getPath();
		this.errors = activeUpload.getErrors();
		this.scanInfo = activeUpload.getScanInformation();
	}

	public void incFalseStarts() {
		++falseStarts;
	}

	public void setDelayUntil(long time) {
		delayUntil = time;
	}

	public Date getEnqueueTime() {
		return enqueueTime;
	}

	public void setEnqueueTime(Date enqueueTime) {
		this.enqueueTime = enqueueTime;
	}

	public Path getPath() {
		return path;
	}

	@Override
	public int compareTo(Delayed o) {
		// Can only be compared with other PendingUpload instances; any other Delayed type throws
		// ClassCastException.
		PendingUpload p = (PendingUpload) o;
		if (delayUntil > p.delayUntil) {
			return 1;
		}
		else if (delayUntil < p.delayUntil) {
			return -1;
		}
		else {
			return 0;
		}
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Gives the remaining time in the requested unit. For delayUntil five seconds ahead and
		// unit SECONDS this returns 5; conversion truncates, so 4999 ms gives 4.
		return unit.convert(delayUntil - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int getFalseStarts() {
		return falseStarts;
	}

	public void incErrors() {
		++errors;
	}

	public int getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return "PendingUpload [path=" + path + ", enqueueTime=" + enqueueTime + ", delayUntil=" + delayUntil
				+ ", falseStarts=" + falseStarts + ", errors=" + errors + "]";
	}

	public ScanAreaInformation getScanInformation() {
		return scanInfo;
	}

	/**
	 * Two entries for the same path are equal and hash alike, whatever their delays or counters.
	 */
	@Override
	public int hashCode() {
		if (path == null) {
			return 0;
		}
		return path.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PendingUpload other = (PendingUpload) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

}
