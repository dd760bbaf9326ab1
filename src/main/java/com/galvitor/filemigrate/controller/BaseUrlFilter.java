package com.galvitor.filemigrate.controller;

import com.galvitor.filemigrate.model.ResourceLinks;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

/**
 * Sets the thread's base URL for ResourceLinks from each request, "http://host:port/api" without
 * the trailing slash, before any controller builds links.
 */
@Provider
@PreMatching
public class BaseUrlFilter implements ContainerRequestFilter {
	@Override
	public void filter(ContainerRequestContext requestContext) {
		String base = requestContext.getUriInfo().getBaseUri().toString();
		ResourceLinks.setBaseUrl(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
	}
}
