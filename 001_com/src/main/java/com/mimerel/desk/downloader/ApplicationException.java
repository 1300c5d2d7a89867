/*
 * Exception carrying either a message, one cause, or a list of collected errors whose messages are
 * merged when no message was given.
 */
package com.mimerel.desk.downloader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("serial")
public class ApplicationException extends Exception {

	private final List<Exception> errors;
	
	public ApplicationException(List<Exception> errors) {
		this.errors = errors;
	}
	
	public ApplicationException(Exception e) {
		super("", e);
		this.errors = Arrays.asList(e);
	}
	
	public ApplicationException(String message) {
		super(message);
		this.errors = null;
	}

	@Override
	public String getMessage() {
		if(super.getMessage() != null) {
			return super.getMessage();
		}
		// Example: errors with messages "timeout", "bad hash", "timeout" give "timeout, bad hash",
		// because distinct keeps first occurrences in order.
		return this.errors.stream().map(e -> e.getMessage()).distinct().collect(Collectors.joining(", "));
	}
	
}
