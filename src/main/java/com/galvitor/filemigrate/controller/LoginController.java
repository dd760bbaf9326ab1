/*
 * Manages the login session over REST using Apache Shiro. GET returns an Authentication snapshot
 * of the current subject, or a login form for HTML clients. POST logs in with form credentials and
 * DELETE logs out. The form posts back to this same path, so a browser login goes through getForm
 * and then post.
 */
package com.galvitor.filemigrate.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.galvitor.filemigrate.model.Constants;
import com.galvitor.filemigrate.model.SimpleResource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

@Api("login")
@Path("login")
@SwaggerDefinition(
		tags = {
				@Tag(name = "login", description = "session management")
		}
)
public class LoginController extends ResourceController {
	private static final Logger log = Logger.getLogger(ResourceController.class);

	// Read-only view of the current Shiro subject, captured once in the constructor, so it
	// reflects the session at the moment it is built and is serialized to JSON as is.
	@ApiModel(description = "authentication details")
	public final static class Authentication extends SimpleResource {
		private static final Logger log = Logger.getLogger(Authentication.class);

		@JsonInclude(JsonInclude.Include.ALWAYS)
		private final boolean authenticated;

		@JsonInclude(JsonInclude.Include.NON_NULL)
		private final String id;
		private final String version;

		@SneakyThrows
		public Authentication() {
			final Subject subject = SecurityUtils.getSubject();
			// A remembered subject counts as authenticated here, so a remember-me session reports
			// true without a fresh password check.
			authenticated = subject.isAuthenticated() || subject.isRemembered();
			// The id is the principal's string form; it is null when not authenticated, and then
			// left out of the JSON.
			id = authenticated ? subject.getPrincipal().toString() : null;
			// The version comes from the system property named PROCESS plus ".version", falling
			// back to Constants.VERSION.
			version = System.getProperty(Constants.PROCESS + ".version", Constants.VERSION);
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		public String getId() {
			return id;
		}

		public String getVersion() {
			return version;
		}
	}

	@ApiOperation(value = "Delete credentials")
	@DELETE
	public Response delete(@Context HttpServletRequest request) {
		// Ends the Shiro session for the caller and answers 204 with no body.
		SecurityUtils.getSubject().logout();
		return Response.noContent().build();
	}

	@ApiOperation(value = "Get login status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Authentication get() {
		return new Authentication();
	}

	@ApiOperation(value = "login form", hidden = true)
	@GET
	@Produces(MediaType.TEXT_HTML)
	public String getForm() {
		// Served only when the client asks for text/html. The form has no action, so the browser
		// submits username and password as urlencoded fields to this same path.
		return ""
				+ "<!doctype html>"
				+ "<html>"
				+ "<head><title>Login</title></head>"
				+ "<body>"
				+ "<form enctype='application/x-www-form-urlencoded' method='POST'>"
				+ "<center>"
				+ "<h1>FileMigration Login</h1>"
				+ "<table>"
				+ "<tr><td><h3>Username:</h3></td><td><input name='username'></td></tr>"
				+ "<tr><td><h3>Password:</h3></td><td><input name='password' type='password'></td></tr>"
				+ "<tr><td><input type='submit' value='login'></td></tr>"
				+ "</table>"
				+ "</center>"
				+ "</form>"
				+ "</body>"
				+ "</html>";
	}

	@ApiOperation(value = "Post credentials")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes("application/x-www-form-urlencoded")
	@SneakyThrows
	public Response post(@Context HttpServletRequest request,
	                     @Context HttpServletResponse response,
	                     @FormParam("username") String userName,
	                     @FormParam("password") String password,
	                     @FormParam("rememberMe") boolean rememberMe) {
		Response myResponse = null;
		// Any ShiroException from the login answers 401 with no body. After a successful login the
		// method builds a 201 response carrying an Authentication. If that throws, it logs the
		// principal and answers 401; otherwise it answers 307, redirecting to /.
		try {
			UsernamePasswordToken token = new UsernamePasswordToken(userName, password);
			// Remember-me is requested on every token, whatever the rememberMe field holds.
			token.setRememberMe(true);

			Subject subject = SecurityUtils.getSubject();
			subject.login(token);
		} catch (ShiroException e) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		try {
			myResponse = Response.created(new URI("/api")).entity(new Authentication()).build();
		} catch (Exception e) {
			log.error("cannot create response for login: " + SecurityUtils.getSubject().getPrincipal().toString());
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return Response.temporaryRedirect(new URI("/")).build();
	}
}
