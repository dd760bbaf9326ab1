package com.galvitor.filemigrate.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.httpclient.util.URIUtil;

/**
 * HATEOAS resource links
 */
@ApiModel(description = "HATEOAS resource links")
public class ResourceLinks extends HashMap<String, String> {
    /**
     * Link-only wrapper for responses that carry nothing but links. The private constructor leaves
     * links null for deserialization.
     */
    @ApiModel(description = "HATEOAS link-only resource")
    public static class Resource implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiModelProperty(value = "HATEOAS links", dataType = "Map[string,java.net.URL]")
        private final ResourceLinks links;
        
        private Resource() {
            links = null;
        }
        
        public Resource(final ResourceLinks links) {
            this.links = links;
        }

        public ResourceLinks getLinks() {
            return links;
        }
    }
    
    private static final long serialVersionUID = 1L;
    /**
     * Each thread must set its base URL before links are built. It is never cleared here, so a
     * pooled thread keeps the last value set.
     */
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();
    
    public ResourceLinks() {}
    
    /**
     * Create a resource linker that links the resource specified by relationship key to the specified suffixes
     * @param path the relative path of the resource being served
     * @param resources additional children links
     */
    public ResourceLinks(final String path, final String... resources) {
        // "self" is put first because relate builds every other link from it.
        put("self", path);
        
        for (final String resource: resources) {
            relate(resource);
        }
    }
    
    public Resource asResource() {
        return new Resource(this);
    }

    /**
     * Override of Map.put that uses the thread-local base URL to make {@code path} an absolute link
     * @param rel the rel as in Web Links
     * @param path the Web Link
     * @return the value added
     */
    @Override
    @SneakyThrows
    public final String put(final String rel, final String path) {
        // An empty path maps to the base URL itself. Any other path is percent-encoded and joined
        // to the base with "/". Without a base URL on this thread, the value starts with "null".
        // path must be non-null.
        return super.put(rel, path.isEmpty() ? BASE_URL.get() : BASE_URL.get() + '/' + URIUtil.encodeQuery(path));
    }
    
    /**
     * Create URI as the string representation of the URL
     * @see ResourceLinks#put(java.lang.String, java.lang.String) 
     * @param rel the rel as in Web Links
     * @param url the Web Link as a URL
     * @return the value added
     */
    public final String put(final String rel, final URL url) {
        // Stored as given, without the base URL and without encoding.
        return super.put(rel, url.toString());
    }
    
    /**
     * Relate this resource to the current
     * @param rel the relationship
     */
    public final void relate(final String rel) {
        relate(rel, rel);
    }
    
    /**
     * Relate each of the given resources to the current
     * @param rels the relationships
     */
    public final void relate(final List<String> rels) {
        for (final String rel: rels) {
            relate(rel, rel);
        }
    }
    
    /**
     * Relate the current resource to {@code suffix} with relationship {@code rel}
     * @param rel the relationship
     * @param suffix the URL suffix
     */
    public final void relate(final String rel, final String suffix) {
        // Written with super.put so the value is neither prefixed nor encoded again. A suffix
        // starting with "?" is appended as a query and any other suffix after "/". For a self link
        // ending in "jobs", "files" gives "jobs/files" and "?offset=0" gives "jobs?offset=0".
        super.put(rel, get("self") + (suffix.startsWith("?") ? suffix : "/" + suffix));
    }
    
    public static String getBaseUrl() {
        return BASE_URL.get();
    }
    
    public static void setBaseUrl(final String url) {
        BASE_URL.set(url);
    }
}
