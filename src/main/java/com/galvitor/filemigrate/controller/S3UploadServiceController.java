/*
 * Controls and reports on the FileMigrateServer through static methods of FileMigrateApplication.
 * Start and restart pass the current properties from S3UploadProperties, and stop takes no
 * arguments. State and stats read the running instance and treat a null instance as not running.
 */
package com.galvitor.filemigrate.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.filemigrate.FileMigrateApplication;
import com.galvitor.filemigrate.FileMigrateServer;
import com.galvitor.filemigrate.S3UploadProperties;
import com.galvitor.filemigrate.UploadStats;
import com.galvitor.filemigrate.model.S3UploadStats;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.DecimalFormat;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

@Api("service")
@Path("service")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@SwaggerDefinition(
		tags = {
				@Tag(name = "service", description = "service start/stop/restart")
		}
)
public class S3UploadServiceController extends ResourceController {
	final ObjectMapper mapper = new ObjectMapper();
	private static FileMigrateServer server = null;
	// Bytes per mebibyte, 1024 × 1024 = 1,048,576, used to scale the hourly byte count.
	private static final double MEGABYTE = 1024.0 * 1024.0;

	@ApiOperation(value = "Start FileMigrateServer")
	@GET
	@Path("start")
	public Response start() {

		// Answers 200 once the call returns; an exception from it goes to the exception mapper
		// instead.
		FileMigrateApplication.startFileMigrateServer(S3UploadProperties.getProps());

		return Response.ok().build();
	}

	@ApiOperation(value = "Stop FileMigrateServer")
	@GET
	@Path("stop")
	public Response stop() {

		FileMigrateApplication.stopFileMigrateServer();

		return Response.ok().build();
	}

	@ApiOperation(value = "Restart FileMigrateServer")
	@GET
	@Path("restart")
	@SneakyThrows
	public Response restart() {

		FileMigrateApplication.restartFileMigrateServer(S3UploadProperties.getProps());

		return Response.ok(mapper.writeValueAsString("Service restarted."), MediaType.APPLICATION_JSON).build();
	}

	@ApiOperation(value = "State FileMigrateServer")
	@GET
	@Path("state")
	@SneakyThrows
	public Response state() {

		// State is judged only by whether an instance exists, and the answer is a quoted JSON
		// string.
		if (FileMigrateApplication.getFileMigrateServerInstance() != null) {
			return Response.ok(mapper.writeValueAsString("Running"), MediaType.APPLICATION_JSON).build();
		} else {
			return Response.ok(mapper.writeValueAsString("Not running"), MediaType.APPLICATION_JSON).build();
		}
	}

	@ApiOperation(value = "Stats S3UploadService")
	@GET
	@Path("stats")
	@SneakyThrows
	public Response stats() {
		FileMigrateServer fileMigrateServer = FileMigrateApplication.getFileMigrateServerInstance();
		UploadStats uploadStats = new UploadStats();
		// With no running server, a freshly built UploadStats is reported in place of the server's
		// counters.
		if (fileMigrateServer != null) {
			uploadStats = fileMigrateServer.getStats();
		}
		// Megabytes keep at most two decimals and drop trailing zeros: 1,572,864 bytes / 1,048,576
		// = 1.5 gives "1.5", and 5,242,880 bytes gives "5".
		DecimalFormat df = new DecimalFormat("#.##");
		df.setMaximumFractionDigits(2);
		S3UploadStats s3UploadStats = new S3UploadStats();
		s3UploadStats.setActiveUploads(uploadStats.getActiveUploadsCounter());
		s3UploadStats.setWaitingUploads(uploadStats.getWaitingUploadsCounter());
		s3UploadStats.setBytesUploadedLastHour(df.format(uploadStats.getBytesUploadedLastHour() / MEGABYTE));

		return Response.ok(mapper.writeValueAsString(s3UploadStats), MediaType.APPLICATION_JSON).build();
	}
}
