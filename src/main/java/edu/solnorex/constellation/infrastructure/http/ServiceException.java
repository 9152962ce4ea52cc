/*
 * An unchecked exception that carries the HTTP status code beside the message, so callers need not
 * declare it and can branch on getStatusCode.
 */
package edu.solnorex.constellation.infrastructure.http;

/**
 * An error status from the service, with the service's own error text as the message.
 */
public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = -1806325484214633592L;

	private final int statusCode;

	public ServiceException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
