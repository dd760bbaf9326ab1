/*
 * Base class for the REST controllers: it documents shared error codes for Swagger and offers a
 * helper that streams an InputStream into a response.
 */
package com.galvitor.filemigrate.controller;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.StreamingOutput;

import lombok.SneakyThrows;

@ApiResponses(value = {
		@ApiResponse(code = 400, message = "bad request"),
		@ApiResponse(code = 401, message = "unauthorized"),
		@ApiResponse(code = 403, message = "forbidden"),
		@ApiResponse(code = 404, message = "not found"),
		@ApiResponse(code = 409, message = "conflict"),
})
public abstract class ResourceController {
	// Copies the stream in 4096-byte chunks until read returns -1, then closes the output; the
	// input stream is not closed here and stays with the caller.
	protected static StreamingOutput streamingOutput(final InputStream is) {
		return new StreamingOutput() {
			@Override
			@SneakyThrows
			public void write(OutputStream os) {
				byte[] buf = new byte[4096];
				int in;
				while ((in = is.read(buf)) != -1) {
					os.write(buf, 0, in);
				}
				os.close();
			}
		};
	}
}
