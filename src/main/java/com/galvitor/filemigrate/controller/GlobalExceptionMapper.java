/*
 * Turns any exception thrown while serving a request into a JSON error response. toResponse finds
 * the innermost cause, picks an HTTP status from its type, and logs that status with the request
 * line. It then writes a body holding the cause's class name, the status and the message. The
 * nested provider classes register this same logic for several exception types, so whichever of
 * them the JAX-RS runtime selects, the error body has the same shape.
 */
package com.galvitor.filemigrate.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.nio.file.FileAlreadyExistsException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class GlobalExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
	private static final Logger log = Logger.getLogger(GlobalExceptionMapper.class);

	/**
	 * Injected per request by the runtime; toResponse reads its method, URI and query string, so
	 * it only works inside a request.
	 */
	@Context
	private HttpServletRequest request;

	@Override
	@SneakyThrows
	public Response toResponse(T e) {
		Throwable cause = e;
		Map<String, Object> map = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();
		// Request line for the log, e.g. "GET /api/policies", with "?x=1" appended below when a
		// query string exists.
		final StringBuilder sb = new StringBuilder(request.getMethod() + ' ' + request.getRequestURI());
		// A web application exception brings its own status, e.g. 405; a known cause below overrides it.
		int status = e instanceof WebApplicationException ? ((WebApplicationException) e).getResponse().getStatus() : 500;

		if (request.getQueryString() != null) {
			sb.append('?').append(request.getQueryString());
		}

		// unwrap to the innermost cause
		while (cause.getCause() != null && !cause.getCause().equals(cause)) {
			cause = cause.getCause();
		}

		// The status follows the innermost cause, not the thrown wrapper: a RuntimeException
		// wrapping a FileNotFoundException yields 404. A cause not listed here keeps the starting
		// status, which is 500 for an exception that is not a WebApplicationException.
		if (cause instanceof FileNotFoundException || cause instanceof NotFoundException) {
			status = 404;
		} else if (cause instanceof ConstraintViolationException || cause instanceof FileAlreadyExistsException) {
			status = 409;
		} else if (cause instanceof BadRequestException || cause instanceof IllegalArgumentException || cause instanceof ValidationException
				|| cause instanceof JsonParseException || cause instanceof JsonMappingException) {
			status = 400;
		} else if (cause instanceof ForbiddenException) {
			status = 403;
		}

		// A cause with a null message reports its simple class name instead, so the body's message
		// is never null.
		final String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
		final String name;

		// Server errors log the fully qualified class name at error level; other statuses log the
		// simple name at info level.
		if (status == 500) {
			name = cause.getClass().getName();
			log.error("{} " + sb + " " + cause);
		} else {
			name = cause.getClass().getSimpleName();
			log.info("{}: {}: {} " + sb + " " + name + " " + message);
		}

		map.put("cause", name);
		map.put("code", status);
		map.put("message", message);


		// The map is serialized to a string here, so the entity is already JSON text, e.g.
		// {"cause":"FileNotFoundException","code":404,"message":"..."}, with key order left to the
		// HashMap.
		Response.ResponseBuilder builder = Response.status(status).entity(mapper.writeValueAsString(map)).type(MediaType.APPLICATION_JSON);
		return builder.build();

	}

	/**
	 * Each nested provider binds the shared logic to one exception type. JAX-RS uses the mapper
	 * whose type is nearest to the thrown exception, and this Throwable one covers every other
	 * type.
	 */
	@Provider
	public static final class ThrowableExceptionMapper extends GlobalExceptionMapper<Throwable> {
	}

	@Provider
	public static final class JsonParseExceptionMapper extends GlobalExceptionMapper<JsonParseException> {
	}

	@Provider
	public static final class JsonMappingExceptionMapper extends GlobalExceptionMapper<JsonMappingException> {
	}

	@Provider
	public static final class WebApplicationExceptionMapper extends GlobalExceptionMapper<WebApplicationException> {
	}

	@Provider
	public static final class ValidationExceptionMapper extends GlobalExceptionMapper<ValidationException> {
	}
}
