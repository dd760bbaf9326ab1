/*
 * Holds the settings of one upload policy as a bean annotated for Jackson and Swagger: name, path,
 * bucket, purge interval, empty-directory delete delay, ignore regex, server-side encryption and
 * xattrs. Null fields are left out of JSON output, so a policy built with the no-argument
 * constructor serialises with none of these fields. The name serves as the unique id, and add,
 * delete and put change no state.
 */
package com.galvitor.filemigrate.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(description = "policy settings")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3UploadPolicy extends SimpleResource {

    /**
     * Marked required only in the Swagger model; nothing here rejects a null name, and a null name
     * makes getUniqueId return null.
     */
    @ApiModelProperty(value = "name", required = true)
    private String name;
    private String path;
    private String bucket;
    /**
     * These are boxed so that an unset value stays null and is dropped from JSON instead of being
     * written as 0.
     */
    private Integer purgeInterval;
    private Integer deleteEmptyDirectoryDelayMins;
    private String ignoreFilesRegex;
    private String serverSideEncrypt;
    private String xattrs;

    /**
     * Assigns all eight fields as given, with no checks; nulls are kept and later left out of
     * JSON.
     */
    public S3UploadPolicy(String name, String path, String bucket, Integer purgeInterval, Integer deleteEmptyDirectoryDelayMins, String ignoreFilesRegex, String serverSideEncrypt, String xattrs) {
        this.name = name;
        this.path = path;
        this.bucket = bucket;
        this.purgeInterval = purgeInterval;
        this.deleteEmptyDirectoryDelayMins = deleteEmptyDirectoryDelayMins;
        this.ignoreFilesRegex = ignoreFilesRegex;
        this.serverSideEncrypt = serverSideEncrypt;
        this.xattrs = xattrs;
    }

    @Override
    public void add() {
    }

    @Override
    public void delete() {
    }

    @Override
    public Resource put() {
        return this;
    }

    @Override
    public Serializable getUniqueId() {
        // Returns the name, so two policies with the same name share an id.
        return name;
    }

    public S3UploadPolicy() {
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getBucket() {
        return bucket;
    }

    public Integer getPurgeInterval() {
        return purgeInterval;
    }

    public Integer getDeleteEmptyDirectoryDelayMins() {
        return deleteEmptyDirectoryDelayMins;
    }

    public String getIgnoreFilesRegex() {
        return ignoreFilesRegex;
    }

    public String getServerSideEncrypt() {
        return serverSideEncrypt;
    }

    public String getXattrs() {
        return xattrs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setPurgeInterval(Integer purgeInterval) {
        this.purgeInterval = purgeInterval;
    }

    public void setDeleteEmptyDirectoryDelayMins(Integer deleteEmptyDirectoryDelayMins) {
        this.deleteEmptyDirectoryDelayMins = deleteEmptyDirectoryDelayMins;
    }

    public void setIgnoreFilesRegex(String ignoreFilesRegex) {
        this.ignoreFilesRegex = ignoreFilesRegex;
    }

    public void setServerSideEncrypt(String serverSideEncrypt) {
        this.serverSideEncrypt = serverSideEncrypt;
    }

    public void setXattrs(String xattrs) {
        this.xattrs = xattrs;
    }
}
