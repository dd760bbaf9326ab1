/*
 * Carries upload statistics as a plain bean for JSON and Swagger: counts of active and waiting
 * uploads, and the bytes uploaded in the last hour.
 */
package com.galvitor.filemigrate.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "s3upload statistics")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3UploadStats {

    /**
     * Primitive longs default to 0 and are never null, so NON_NULL never leaves out the two
     * counts; only bytesUploadedLastHour can be omitted.
     */
    @ApiModelProperty(value = "active uploads")
    private long activeUploads;
    @ApiModelProperty(value = "waiting uploads")
    private long waitingUploads;
    /**
     * This is text rather than a number, so any formatting is done by the caller that sets it.
     */
    @ApiModelProperty(value = "bytes uploaded last hour")
    private String bytesUploadedLastHour;

    public long getActiveUploads() {
        return activeUploads;
    }

    public long getWaitingUploads() {
        return waitingUploads;
    }

    public String getBytesUploadedLastHour() {
        return bytesUploadedLastHour;
    }

    public void setActiveUploads(long activeUploads) {
        this.activeUploads = activeUploads;
    }

    public void setWaitingUploads(long waitingUploads) {
        this.waitingUploads = waitingUploads;
    }

    public void setBytesUploadedLastHour(String bytesUploadedLastHour) {
        this.bytesUploadedLastHour = bytesUploadedLastHour;
    }
}
