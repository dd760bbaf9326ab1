/*
 * Serves the API root: a GET that returns links to the login resource and the Swagger document,
 * and logs who is asking.
 */
package com.galvitor.filemigrate.controller;

import com.galvitor.filemigrate.model.ResourceLinks;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Api("/")
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@SwaggerDefinition(
		tags = {
				@Tag(name = "/", description = "API root")
		}
)
public class RootController extends ResourceController {
	private static final Logger log = Logger.getLogger(RootController.class);

	@ApiOperation(value = "Get API links")
	@GET
	public ResourceLinks.Resource get() {
		final Subject subject = SecurityUtils.getSubject();
		// Logging happens only for a subject with a principal, so anonymous requests skip it. The
		// admin role is only logged here, never checked.
		if(subject !=null && subject.getPrincipal()!=null) {
			log.info("subject: " + subject.getPrincipal().toString());
			log.info("has admin role " + subject.hasRole("admin"));
		}
		final ResourceLinks links = new ResourceLinks("", "login");

		/* documentation */
		links.put("swagger", "swagger.json");

		return links.asResource();
	}
}
