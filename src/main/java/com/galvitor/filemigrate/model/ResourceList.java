package com.galvitor.filemigrate.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@ApiModel(description = "list of queried resources")
public class ResourceList<T extends Resource> {
    @ApiModelProperty(value = "resource list", required = true)
    protected List<T> resources;
    @ApiModelProperty(value = "resource count", required = true)
    @JsonInclude(JsonInclude.Include.ALWAYS)
    protected long count;
    @ApiModelProperty(value = "resource list start offset", required = true)
    @JsonInclude(JsonInclude.Include.ALWAYS)
    protected long offset;
    @ApiModelProperty(value = "HATEOAS links", dataType = "Map[string,java.net.URL]", required = true)
    protected ResourceLinks links;
    
    protected ResourceList() {
        resources = null;
    }
    
    public ResourceList(final String path, final Set<T> resources) {
        this(path, resources, 0, 0);
    }
    
    public ResourceList(final String path, final Set<T> resources, final long offset, final int limit) {
        // Pages a set: an offset at or past the end gives an empty list, and limit 0 means all
        // remaining items. Ten items with offset 4 and limit 3 give items 4 to 6, and count 10.
        this(path, offset >= resources.size() ? new ArrayList<>() : new ArrayList<>(resources)
                        .subList((int) offset, limit == 0 || offset + limit > resources.size() ? resources.size() : (int) offset + limit), offset, limit, resources.size());
    }
    
    public ResourceList(final String path, final List<T> resources) {
        this(path, resources, 0, 0, 0);
    }
    
    public ResourceList(final String path, final List<T> resources, final long offset, final int limit) {
        this(path, resources, offset, limit, 0);
    }
    
    public ResourceList(final String path, final List<T> resources, final long offset, final int limit, final long count) {
        final String s = limit == 0 ? "" : "&limit=" + limit;
        
        this.links = new ResourceLinks(path);
        // A count of 0 means the list size is used.
        this.count = count == 0 ? resources.size() : count;
        this.offset = offset;
        this.resources = resources;
        
        // first and prev are added only past the start. prev goes back one limit or to 0, so
        // offset 25 with limit 10 gives 15.
        if (offset > 0) {
            links.relate("first", "?offset=0" + s);
            links.relate("prev", "?offset=" + (offset > limit ? offset - limit : 0) + s);
        }
        
        // next and last use the count argument as given and are added while the page ends before
        // it. With count 25, limit 10 and ten items, offset 0 and offset 10 both get them: next is
        // offset + 10 and last is 25 - 5 = 20. With count 30, last is 30 - 10 = 20.
        if (limit > 0 && ((offset + resources.size()) < count)) {
            links.relate("next", "?offset=" + (offset + limit) + s);
            links.relate("last", "?offset=" + (count - (count % limit == 0 ? limit : count % limit)) + s);
        }
    }
    
    public ResourceList<T> relate(final String rel, final String suffix) {
        links.relate(rel, suffix);
        return this;
    }

    public List<T> getResources() {
        return resources;
    }

    public long getCount() {
        return count;
    }

    public long getOffset() {
        return offset;
    }

    public ResourceLinks getLinks() {
        return links;
    }
}
