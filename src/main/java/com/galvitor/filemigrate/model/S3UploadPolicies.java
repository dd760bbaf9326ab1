/*
 * Serves S3UploadPolicy resources under a given path, keyed by "id", without storing any policies.
 * Single lookups build a new, empty policy with links attached. The query-based listing wraps one
 * such policy, and getList passes that list through addLinks into a ResourceList that carries the
 * requested offset and limit. Writes return their input or zero counts and change nothing.
 */
package com.galvitor.filemigrate.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class S3UploadPolicies extends Resources<S3UploadPolicy> {
    public S3UploadPolicies(String path) {
        super(path, "id");
    }

    @Override
    public void clear() {
    }

    @Override
    public int delete(String key, Serializable val) {
        return 0;
    }

    @Override
    public S3UploadPolicy get(String key, Serializable val) {
        S3UploadPolicy policy = new S3UploadPolicy();
        policy.addLinks();
        return policy;
    }

    @Override
    public List<S3UploadPolicy> getAll(String key, List<? extends Serializable> values, String order, long offset, int limit) {
        return new ArrayList<>();
    }

    @Override
    public List<S3UploadPolicy> getAll(MultivaluedMap<String, String> query, long offset, int limit) {
        List<S3UploadPolicy> policies = new ArrayList<>();
        // The query, offset and limit are ignored, so the list always holds exactly one policy,
        // built by get with a null key.
        policies.add(get(null, "test"));
        return policies;
    }

    @Override
    public ResourceList<S3UploadPolicy> getList(MultivaluedMap<String, String> query, long offset, int limit) {
        List<S3UploadPolicy> policies = getAll(query, offset, limit);
        return new ResourceList<S3UploadPolicy>(getPath(), addLinks(policies), offset, limit);
    }

    @Override
    public S3UploadPolicy patch(Serializable id, S3UploadPolicy resource) {
        return resource;
    }

    @Override
    public S3UploadPolicy put(Serializable id, S3UploadPolicy resource) {
        return resource;
    }

    @Override
    public long size() {
        return 0;
    }
}
