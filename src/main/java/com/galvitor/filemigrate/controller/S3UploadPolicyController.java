/*
 * Exposes create, read, update and delete over upload policies stored through S3UploadProperties.
 * Each handler looks policies up by name with getListOfPolicyConfigurations, then reads, saves or
 * deletes through the same class. Lists are turned into JSON text by the shared mapper. Adding
 * fails with a conflict when the name already exists, while patching skips the save when nothing
 * changed.
 */
package com.galvitor.filemigrate.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.filemigrate.S3UploadProperties;
import com.galvitor.filemigrate.model.S3UploadPolicy;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

@Api("policies")
@Path("policies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@SwaggerDefinition(
		tags = {
				@Tag(name = "policies", description = "policy resources")
		}
)
public class S3UploadPolicyController extends ResourceController {
	// One mapper per controller instance, used to serialize policy lists and message strings to
	// JSON text.
	final ObjectMapper mapper = new ObjectMapper();

	@ApiOperation(value = "Get policy list")
	@GET
	@SneakyThrows
	public Response get() {

		// The lookup key "dir" is passed as it stands; the returned list is sorted in place before
		// serializing.
		List<S3UploadPolicy> uploadPolicies = S3UploadProperties.getListOfPolicyConfigurations("dir");

		//Sort by path
		Collections.sort(uploadPolicies, new Comparator<S3UploadPolicy>() {
			// Orders by path string. When a path is null, the policy without a path comes first:
			// paths "b", null, "a" sort to null, "a", "b", and two null paths compare equal.
			public int compare(S3UploadPolicy object1, S3UploadPolicy object2) {
				int compare = 0;
				if (object1.getPath() != null && object2.getPath() != null) {
					compare = object1.getPath().compareTo(object2.getPath());
				} else {
					// A policy without a path sorts first, so the order stays consistent.
					compare = Boolean.compare(object1.getPath() != null, object2.getPath() != null);
				}
				return compare;
			}
		});

		return Response.ok(mapper.writeValueAsString(uploadPolicies), MediaType.APPLICATION_JSON).build();
	}

	@ApiOperation(value = "Get list of policies for the names separated with \",\"")
	@GET
	@Path("{name}")
	@SneakyThrows
	public Response get(@PathParam("name") String name) {

		// Each comma-separated name is looked up and its matches appended in order, so "a,b" gives
		// the matches of a then b. Empty tokens, as in "a,,b", are skipped, and duplicate matches
		// are kept.
		StringTokenizer st = new StringTokenizer(name, ",");
		List<S3UploadPolicy> uploadPolicies = new ArrayList<S3UploadPolicy>();

		while (st.hasMoreTokens()) {
			uploadPolicies.addAll(S3UploadProperties.getListOfPolicyConfigurations(st.nextToken()));
		}

		return Response.ok(mapper.writeValueAsString(uploadPolicies), MediaType.APPLICATION_JSON).build();
	}

	@ApiOperation(value = "Add policy")
	@POST
	@SneakyThrows
	public Response post(S3UploadPolicy policy) {

		List<S3UploadPolicy> listOfPolicyConfigs = S3UploadProperties.getListOfPolicyConfigurations(policy.getName());
		boolean dup = false;

		// Any existing match for the name, even one, blocks the add; a null or empty lookup means
		// the name is new.
		if (listOfPolicyConfigs != null && listOfPolicyConfigs.size() > 0) {
			dup = true;
		}

		if (!dup) {
			S3UploadProperties.saveProperties(policy);
		} else {
			// The mapper answers 409 Conflict.
			throw new FileAlreadyExistsException(policy.getName());
		}

		return Response.ok().build();
	}

	@ApiOperation(value = "Delete policy")
	@DELETE
	@Path("{name}")
	@SneakyThrows
	public Response delete(@PathParam("name") String name) {

		List<S3UploadPolicy> matchingPolicies = S3UploadProperties.getListOfPolicyConfigurations(name);
		boolean found = false;

		if (matchingPolicies != null && matchingPolicies.size() > 0) {
			found = true;
		}

		if (found) {

			S3UploadProperties.deleteS3UploadPolicy(name);
			// Serializing a Java string yields a quoted JSON string, so the body is the message in
			// quotes. An unknown name answers 204 with no body rather than 404.
			return Response.ok(mapper.writeValueAsString("Policy Deleted successfully"), MediaType.APPLICATION_JSON).build();
		} else {
			return Response.noContent().build();
		}
	}

	@ApiOperation(value = "Patch policy")
	@PATCH
	@SneakyThrows
	public Response patch(S3UploadPolicy policy) {

		List<S3UploadPolicy> listOfPolicyConfigs = S3UploadProperties.getListOfPolicyConfigurations(policy.getName());
		boolean dup = false;

		// Nothing is saved only when no setting given differs from the stored policy.
		if (listOfPolicyConfigs != null && listOfPolicyConfigs.size() > 0
				&& listOfPolicyConfigs.get(0).diff(policy).isEmpty()) {

			// Only the first stored match is compared.
			dup = true;
		}

		if (!dup) {
			// Saves the submitted policy as a whole, also when no stored policy had that name, so
			// patch can create one; the answer is 200 either way.
			S3UploadProperties.saveProperties(policy);
		}
		return Response.ok().build();
	}
}
