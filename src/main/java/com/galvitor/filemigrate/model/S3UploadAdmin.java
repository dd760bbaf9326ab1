/*
 * Holds an upload admin configuration as nineteen private fields, each read by a getter and
 * replaced by a setter with no checks, so a caller fills in only the values it has. Every field is
 * a String or an Integer, so null stands for a value that was not given, and the class-level
 * NON_NULL rule makes Jackson leave such fields out when the object is written as JSON. No value
 * here is derived from another; the fields are independent.
 */
package com.galvitor.filemigrate.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

/**
 * The ApiModel description only documents the type for Swagger; it does not change serialization.
 */
@ApiModel(description = "s3upload admin configuration")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3UploadAdmin extends SimpleResource {
    /**
     * The eight fields named aws are grouped together; the port is the only Integer among them, so
     * it can be null while the host is set.
     */
    private String awsRegion;
    private String awsAccessKey;
    /**
     * A set secret key is written out by its public getter like any other non-null field when this
     * object is serialized.
     */
    private String awsSecretKey;
    private String awsRegionEndpoint;
    private String awsProxyHost;
    /**
     * Integer rather than int, so an unset port stays null and is omitted from JSON instead of
     * appearing as 0.
     */
    private Integer awsProxyPort;
    private String awsProxyUsername;
    private String awsProxyPassword;
    /**
     * The nine upload fields are all Integer settings; the suffix in each name is the only hint of
     * a unit, and no range is enforced here, so zero or negative values are stored as given.
     */
    private Integer uploadFullScanFrequencyMin;
    private Integer uploadScanFrequencySec;
    private Integer uploadMinWaitBeforeUploadSecs;
    private Integer uploadMaxActiveUploads;
    private Integer uploadMinWaitAfterFailureSec;
    private Integer uploadMinIdleTimeBeforeErrorSec;
    private Integer uploadMaxErrorsOnOneFileBeforeGiveUp;
    private Integer uploadMaxErrorsBeforeAssumeSystemIssue;
    private Integer uploadCompletionScanFrequencySec;
    /**
     * Authorized users and groups are held as one string each; this class does not split or
     * validate them.
     */
    private String authorizedUsers;
    private String authorizedGroups;

    /**
     * Getters return the stored value as is, null included, so callers must handle an unset
     * setting.
     */
    public String getAwsRegion() {
        return awsRegion;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public String getAwsRegionEndpoint() {
        return awsRegionEndpoint;
    }

    public String getAwsProxyHost() {
        return awsProxyHost;
    }

    public Integer getAwsProxyPort() {
        return awsProxyPort;
    }

    public String getAwsProxyUsername() {
        return awsProxyUsername;
    }

    public String getAwsProxyPassword() {
        return awsProxyPassword;
    }

    public Integer getUploadFullScanFrequencyMin() {
        return uploadFullScanFrequencyMin;
    }

    public Integer getUploadScanFrequencySec() {
        return uploadScanFrequencySec;
    }

    public Integer getUploadMinWaitBeforeUploadSecs() {
        return uploadMinWaitBeforeUploadSecs;
    }

    public Integer getUploadMaxActiveUploads() {
        return uploadMaxActiveUploads;
    }

    public Integer getUploadMinWaitAfterFailureSec() {
        return uploadMinWaitAfterFailureSec;
    }

    public Integer getUploadMinIdleTimeBeforeErrorSec() {
        return uploadMinIdleTimeBeforeErrorSec;
    }

    public Integer getUploadMaxErrorsOnOneFileBeforeGiveUp() {
        return uploadMaxErrorsOnOneFileBeforeGiveUp;
    }

    public Integer getUploadMaxErrorsBeforeAssumeSystemIssue() {
        return uploadMaxErrorsBeforeAssumeSystemIssue;
    }

    public Integer getUploadCompletionScanFrequencySec() {
        return uploadCompletionScanFrequencySec;
    }

    public String getAuthorizedUsers() {
        return authorizedUsers;
    }

    public String getAuthorizedGroups() {
        return authorizedGroups;
    }

    /**
     * Setters assign without checks; passing null clears the value and drops it from JSON output.
     */
    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    public void setAwsRegionEndpoint(String awsRegionEndpoint) {
        this.awsRegionEndpoint = awsRegionEndpoint;
    }

    public void setAwsProxyHost(String awsProxyHost) {
        this.awsProxyHost = awsProxyHost;
    }

    public void setAwsProxyPort(Integer awsProxyPort) {
        this.awsProxyPort = awsProxyPort;
    }

    public void setAwsProxyUsername(String awsProxyUsername) {
        this.awsProxyUsername = awsProxyUsername;
    }

    public void setAwsProxyPassword(String awsProxyPassword) {
        this.awsProxyPassword = awsProxyPassword;
    }

    public void setUploadFullScanFrequencyMin(Integer uploadFullScanFrequencyMin) {
        this.uploadFullScanFrequencyMin = uploadFullScanFrequencyMin;
    }

    public void setUploadScanFrequencySec(Integer uploadScanFrequencySec) {
        this.uploadScanFrequencySec = uploadScanFrequencySec;
    }

    public void setUploadMinWaitBeforeUploadSecs(Integer uploadMinWaitBeforeUploadSecs) {
        this.uploadMinWaitBeforeUploadSecs = uploadMinWaitBeforeUploadSecs;
    }

    public void setUploadMaxActiveUploads(Integer uploadMaxActiveUploads) {
        this.uploadMaxActiveUploads = uploadMaxActiveUploads;
    }

    public void setUploadMinWaitAfterFailureSec(Integer uploadMinWaitAfterFailureSec) {
        this.uploadMinWaitAfterFailureSec = uploadMinWaitAfterFailureSec;
    }

    public void setUploadMinIdleTimeBeforeErrorSec(Integer uploadMinIdleTimeBeforeErrorSec) {
        this.uploadMinIdleTimeBeforeErrorSec = uploadMinIdleTimeBeforeErrorSec;
    }

    public void setUploadMaxErrorsOnOneFileBeforeGiveUp(Integer uploadMaxErrorsOnOneFileBeforeGiveUp) {
        this.uploadMaxErrorsOnOneFileBeforeGiveUp = uploadMaxErrorsOnOneFileBeforeGiveUp;
    }

    public void setUploadMaxErrorsBeforeAssumeSystemIssue(Integer uploadMaxErrorsBeforeAssumeSystemIssue) {
        this.uploadMaxErrorsBeforeAssumeSystemIssue = uploadMaxErrorsBeforeAssumeSystemIssue;
    }

    public void setUploadCompletionScanFrequencySec(Integer uploadCompletionScanFrequencySec) {
        this.uploadCompletionScanFrequencySec = uploadCompletionScanFrequencySec;
    }

    public void setAuthorizedUsers(String authorizedUsers) {
        this.authorizedUsers = authorizedUsers;
    }

    /**
     * Like the other setters, this replaces the whole string rather than merging with the previous
     * value.
     */
    public void setAuthorizedGroups(String authorizedGroups) {
        this.authorizedGroups = authorizedGroups;
    }
}
