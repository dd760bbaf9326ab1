/*
 * Reads and writes the admin configuration through S3UploadProperties. GET fills a fresh
 * S3UploadAdmin from the stored properties, and POST saves a submitted one.
 */
package com.galvitor.filemigrate.controller;

import com.galvitor.filemigrate.S3UploadProperties;
import com.galvitor.filemigrate.model.S3UploadAdmin;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

@Api("admin")
@Path("admin")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@SwaggerDefinition(
		tags = {
				@Tag(name = "admin", description = "s3upload admin configuration")
		}
)
public class S3UploadAdminController extends ResourceController {

	@ApiOperation(value = "Get admin config")
	@GET
	@SneakyThrows
	public S3UploadAdmin get() {

		// A new object per call, filled by populateS3UploadAdmin, so nothing is cached between
		// requests.
		S3UploadAdmin s3UploadAdmin = new S3UploadAdmin();

		S3UploadProperties.populateS3UploadAdmin(s3UploadAdmin);

		return s3UploadAdmin;
	}

	@ApiOperation(value = "Set admin config")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@SneakyThrows
	public Response put(S3UploadAdmin s3UploadAdmin) {

		// Bound to POST despite its name. It saves the whole submitted object and answers 200 with
		// no body; any exception from saving goes to the exception mapper.
		S3UploadProperties.saveProperties(s3UploadAdmin);

		return Response.ok().build();
	}
}
