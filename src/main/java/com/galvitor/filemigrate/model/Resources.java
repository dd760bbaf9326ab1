/*
 * Base data-access layer for one resource type: subclasses supply the store-specific lookups,
 * counts, puts, patches and deletes, and the concrete methods here route convenience overloads to
 * them. Adding or deleting a given object calls that object's own add or delete, while put and
 * patch go to the abstract methods keyed by its unique ID. setAll makes the store match a list by
 * adding, patching and deleting, and updateAll only adds or patches. The type argument, ID field
 * name and link path are fixed at construction.
 */
package com.galvitor.filemigrate.model;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Base class for simple DAOs of a resource type
 * @param <T> the resource type
 */
public abstract class Resources<T extends Resource> {
    @FunctionalInterface
    public interface ResourceInterface<T extends Resource> {
        T get(Serializable id);
    }
    
    protected final Class<T> clazz;
    protected final String idField;
    private final String path;
    
    protected Resources() {
        this(null, null);
    }
    
    @SuppressWarnings("unchecked")
    protected Resources(final String path, final String idField) {
        // Reads T from the subclass's declared generic superclass, so a subclass must extend
        // Resources with a concrete type argument, otherwise the cast to ParameterizedType fails
        // at construction.
        clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        this.idField = idField;
        // With no path given, a subclass named FileResources gets the path "fileresources".
        this.path = path == null ? getClass().getSimpleName().toLowerCase() : path;
    }
    
    public void add(final T resource) {
        resource.add();
    }
    
    public void addAll(final List<T> resources) {
        resources.stream().forEach(this::add);
    }
    
    public abstract void clear();
    
    public void delete(final Serializable id) {
        delete(idField, id);
    }
    
    public void delete(final Serializable id, final T resource) {
        // validateId compares hash codes and throws IllegalArgumentException on a mismatch, so
        // delete runs only when the resource has no ID or its ID matches.
        resource.validateId(id);
        resource.delete();
    }        
    
    public abstract int delete(String field, Serializable value);

    public abstract T get(String field, Serializable value);
    
    public T get(final Serializable id) {
        return get(idField, id);
    }
    
    public List<T> getAll() {
        // The cast picks the order overload, since a bare null would also match the MultivaluedMap
        // one.
        return getAll((String) null, 0, 0);
    }
    
    public List<T> getAll(final String order) {
        return getAll(order, 0, 0);
    }
    
    public List<T> getAll(final String order, final long offset, final int limit) {
        return getAll(null, null, order, offset, limit);
    }
    
    public List<T> getAll(final List<? extends Serializable> values) {
        return getAll(idField, values, null, 0, 0);
    }
    
    public List<T> getAll(final List<? extends Serializable> values, final String order) {
        return getAll(idField, values, order, 0, 0);
    }
    
    public List<T> getAll(final String field, final Serializable value) {
        return getAll(field, Collections.singletonList(value), null, 0, 0);
    }
    
    public List<T> getAll(final String field, final Serializable value, final String order) {
        return getAll(field, Collections.singletonList(value), order, 0, 0);
    }
    
    public List<T> getAll(final String field, final List<? extends Serializable> values, final String order) {
        return getAll(field, values, order, 0, 0);
    }

    public abstract List<T> getAll(String field, List<? extends Serializable> values, String order, long offset, int limit);
    
    public List<T> getAll(final MultivaluedMap<String, String> query) {
        return getAll(query, 0, 0);
    }

    public abstract List<T> getAll(MultivaluedMap<String, String> query, long offset, int limit);
    
    public ResourceList<T> getList(final MultivaluedMap<String, String> query) {
        return getList(query, 0, 0);
    }

    public abstract ResourceList<T> getList(MultivaluedMap<String, String> query, long offset, int limit);

    public abstract T patch(Serializable id, T resource);
    
    public T patch(final T resource) {
        return patch(resource.getUniqueId(), resource);
    }
    
    public void patchAll(final List<T> resources) {
        resources.stream().forEach(this::patch);
    }
    
    public abstract T put(Serializable id, T resource);
    
    public T put(final T resource) {
        return put(resource.getUniqueId(), resource);
    }
    
    public void putAll(final List<T> resources) {
        resources.stream().forEach(this::put);
    }
    
    public void setAll(final List<T> resources) {
        final Map<Serializable, T> oldResources = new HashMap<>();
        
        // Existing resources are indexed by unique ID; an ID that appears twice in the input is
        // patched once and then added, because the first match removes it from the map.
        getAll().stream().forEach(r -> oldResources.put(r.getUniqueId(), r));
        
        for (final T resource: resources) {
            final Serializable id = resource.getUniqueId();
            final T oldResource;
            
            // Example: stored IDs 1, 2 and 3 with input IDs 2, 4 and null patch 2, add 4 and the
            // null-ID resource, and delete 1 and 3.
            if (id == null) {
                resource.add();
            } else if ((oldResource = oldResources.remove(id)) == null) {
                resource.add();
            } else {
                // Passing true copies null properties too, so the stored object ends up matching
                // the input rather than keeping old values.
                oldResource.patch(resource, true);
            }
        }
        
        // Whatever was not matched is removed through each resource's own delete, not through
        // delete by ID.
        oldResources.values().stream().forEach(Resource::delete);
    }
    
    public abstract long size();
    
    public void updateAll(final List<T> resources) {
        final List<Serializable> ids = new ArrayList<>();
        
        resources.stream().forEach((r) -> {
            ids.add(r.getUniqueId());
        });
        
        final List<T> oldResources = getAll(ids);
        
        RESOURCES:
        for (final T resource: resources) {
            for (final T old: oldResources) {
                // Matching is by equals on unique IDs; a match gets a patch of non-null values
                // only, and the labeled continue skips the add below.
                if (old.getUniqueId().equals(resource.getUniqueId())) {
                    old.patch(resource);
                    continue RESOURCES;
                }
            }
            
            add(resource);
        }
    }
    
    protected List<T> addLinks(final List<T> resources) {
        // Resource.addLinks appends the unique ID to a path that does not start with a slash and
        // uses a leading-slash path as is.
        resources.stream().forEach(r -> r.addLinks(path));
        return resources;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public String getIdField() {
        return idField;
    }

    public String getPath() {
        return path;
    }
}
