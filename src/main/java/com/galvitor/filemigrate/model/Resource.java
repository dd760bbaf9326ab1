package com.galvitor.filemigrate.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * HATEOAS resource
 */
@ApiModel(description = "HATEOAS resource")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonPropertyOrder(alphabetic = true)
public abstract class Resource implements Comparable<Object>{
    /**
     * JSON names are snake case and written in alphabetical order, and unknown input properties
     * are ignored. Subclasses inherit these settings.
     */
    private static final Logger log = Logger.getLogger(Resource.class);
    /**
     * Null until addLinks runs. It is left out of JSON when null or empty.
     */
    @ApiModelProperty(value = "HATEOAS links", dataType = "Map[string,java.net.URL]")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    protected ResourceLinks links;
    
    @Override
    public int compareTo(final Object obj) {
        // Resources are ordered by the hash of their unique IDs, so distinct resources whose IDs
        // hash alike compare as 0. Anything that is not a Resource also compares as 0.
        if ((obj instanceof Resource) && !equals(obj)) {
            Serializable id = getUniqueId();
            Serializable objId = ((Resource) obj).getUniqueId();
            
            return Integer.compare(id == null ? 0 : id.hashCode(), objId == null ? 0 : objId.hashCode());
        }
        
        return 0;
    }
    
    @Override @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object obj) {
        // Objects are equal only when they have the same runtime class and equal unique IDs. This
        // resource's ID must be non-null when obj is another instance of the class.
        return this == obj || (obj != null && getClass() == obj.getClass() && getUniqueId().equals(((Resource) obj).getUniqueId()));
    }
    
    @Override
    public int hashCode() {
        Serializable id = getUniqueId();
        // Mixing in the class name makes equal IDs of different resource types hash differently in
        // most cases.
        return (id == null ? 0 : id.hashCode()) ^ getClass().getCanonicalName().hashCode();
    }
    
    /**
     * Add this to data store
     */
    public abstract void add();
    
    /**
     * Relate added resource to self
     * @param rel the relationship, "self", etc
     * @return this
     */
    public Resource addLink(final String rel) {
        // addLinks must have set links first, because the new link is built on its "self" entry.
        links.relate(rel);
        return this;
    }

    /**
     * Add links with default path
     * @return this
     */
    public Resource addLinks() {
        return addLinks(null);
    }
    
    /**
     * Add links, default relationships
     * @param path a URI that relates the resource in the context of the method
     * @param resources additional children links to add as sources
     * @return this
     */
    public Resource addLinks(final String path, final String... resources) {
        // Without a path, the lower-cased simple class name is used. A leading "/" marks a fixed
        // path: the slash is dropped and no ID is appended. Otherwise the ID is appended with no
        // separator, so "jobs/" with ID 42 gives "jobs/42".
        final String s = path == null ? getClass().getSimpleName().toLowerCase() : path;
        final Serializable uniqueId = getUniqueId();
        
        links = new ResourceLinks(
                s.startsWith("/") ? s.substring(1) : uniqueId == null ? s : (s + uniqueId),
                resources);
        
        return this;
    }
    
    /**
     * Add the HATEOAS "parent" link to the resource.
     * @param path the parent
     * @return this
     */
    public Resource addParentLink(final String path) {
        // Like addLink, this needs addLinks to have run first.
        links.put("parent", path);
        return this;
    }
    
    /**
     * Delete this from data store
     */
    public abstract void delete();
    
    /**
     * Find the writable properties whose non-null value in {@code resource} differs from this
     * @param resource the resource to compare with
     * @return list of field names
     */
    @SneakyThrows
    public List<String> diff(final Resource resource) {
        final List<String> list = new ArrayList<>();
        
        // Introspection stops at Resource, so its own properties, such as links, are left out.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(getClass(), Resource.class).getPropertyDescriptors()) {
            if (pd.getWriteMethod() != null) {
                Object object;
                
                // A null value in resource never counts as a difference.
                if ((object = pd.getReadMethod().invoke(resource)) != null && !object.equals(pd.getReadMethod().invoke(this))) {
                    list.add(pd.getDisplayName());
                }
            }
        }
        
        return list;
    }
    
    /**
     * Read a property by its display name
     * @param field the property name
     * @return the property value, or null if there is no such property
     */
    @SneakyThrows
    public Object field(final String field) {
        for (PropertyDescriptor pd: Introspector.getBeanInfo(getClass(), Resource.class).getPropertyDescriptors()) {
            // Returns null both for an unknown name and for a property whose value is null.
            if (pd.getDisplayName().equals(field)) {
                return pd.getReadMethod().invoke(this);
            }
        }
        
        return null;
    }

    @JsonIgnore
    public URI getLink() {
        return getLink("self");
    }
    
    @SneakyThrows
    public URI getLink(final String rel) {
        // Returns null when there are no links or no such relationship. A malformed stored link
        // throws URISyntaxException.
        final String uri = links == null ? null : links.get(rel);
        return uri == null ? null : new URI(uri);
    }
    
    @ApiModelProperty(hidden = true) @JsonIgnore
    public abstract Serializable getUniqueId();

    /**
     * Compare the named declared fields of this and {@code resource}
     * @param resource the resource to compare with
     * @param fields the declared field names
     * @return true if any field is different
     */
    @SneakyThrows
    public boolean hasChanged(final Resource resource, final String... fields) {
        for (final String name: fields) {
            // Only fields declared on the concrete class itself are found. An inherited or unknown
            // name throws NoSuchFieldException.
            final Field field = getClass().getDeclaredField(name);
            // Accessibility is restored afterwards, so the field is left as it was found.
            final boolean mod = !field.isAccessible();
            
            if (mod) {
                field.setAccessible(true);
            }
            
            final Object o1 = field.get(this);
            final Object o2 = field.get(resource);
            
            if (mod) {
                field.setAccessible(false);
            }
            
            // A null in resource never counts as a change. Only null-to-value and differing
            // non-null values do.
            if ((o1 == null && o2 != null) || (o1 != null && o2 != null && !o1.equals(o2))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Apply non-null values of resource to this resource
     * @param resource
     * @return whether any properties were updated
     */
    public boolean patch(final Resource resource) {
        return patch(resource, false);
    }
    
    /**
     * Apply values of resource to this resource, null values too if {@code all}
     * @param resource the resource to copy from
     * @param all whether null values are applied as well
     * @return whether any properties were updated
     */
    @SneakyThrows
    public boolean patch(final Resource resource, final boolean all) {
        boolean ret = false;
        
        for (PropertyDescriptor pd : Introspector.getBeanInfo(getClass(), Resource.class).getPropertyDescriptors()) {
            try {
                final Method method;
                
                // Only properties with both a getter and a setter are copied.
                if ((method = pd.getWriteMethod()) != null && pd.getReadMethod() != null) {
                    final Object object = pd.getReadMethod().invoke(resource);
                    
                    // With all false, a null value leaves the current value in place. Equal values
                    // are not written, so a true result means at least one setter actually ran.
                    if ((all || object != null) && !Objects.equals(object, pd.getReadMethod().invoke(this))) {
                        method.invoke(this, object);
                        ret = true;
                    }
                }
            } catch (InvocationTargetException ex) {
                // A getter or setter that throws is logged and skipped, and the remaining
                // properties are still patched. Other reflection failures propagate.
                log.info("{}:{}: {} " + getClass().getName() + " " + pd.getName() + " " + ex);
            }
        }
        
        return ret;
    }
    
    /**
     * Put this into data store
     */
    public abstract Resource put();
    
    /**
     * Update this in data store
     */
    public abstract void update();
    
    /**
     * Ensure that the ID of the other resource matches
     * @param id the ID to check
     * @throws IllegalArgumentException if ID does not match
     */
    public void validateId(final Serializable id) {
        final Serializable uid = getUniqueId();
        
        // IDs are matched by hash code. A resource without an ID accepts any id, and id must be
        // non-null when this resource has one.
        if (uid != null && uid.hashCode() != id.hashCode()) {
            throw new IllegalArgumentException();
        }
    }

    public ResourceLinks getLinks() {
        return links;
    }
}
