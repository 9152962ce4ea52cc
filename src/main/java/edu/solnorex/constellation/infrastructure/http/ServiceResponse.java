/*
 * Holds the outcome of one service call: the converted body, the HTTP status code and an error
 * message, with checks that sort the status into data, error, client-error or server-error cases.
 * ServiceClient fills it in, and callers use the checks rather than exceptions.
 */
package edu.solnorex.constellation.infrastructure.http;

public class ServiceResponse<T> {
	private T response;
	private int statusCode;
	private String errorMessage;
	
	public void setResponse(T response) {
		this.response = response;
	}
	
	public T getResponse(){
		return response;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * A 204 status means no data even if a body object is set; otherwise data exists only when the
	 * body is non-null.
	 */
	public Boolean hasData() {
		if (statusCode == 204 ){
			return false;
		}
		if (response == null) {
			return false;
		}
		return true;
	}
	
	public Boolean isError(){
		// Only 200, 201, 202 and 204 count as success, so 203 or a default 0 status reports an
		// error.
		if (statusCode != 200 && statusCode != 201 && statusCode != 202 && statusCode != 204) {
			return true;
		}
		return false;
	}
	
	public Boolean isClientError(){
		// Example: 404 is a client error, while 418 falls outside 400–415 and is neither client
		// nor server error.
		if (statusCode >= 400 && statusCode <= 415) {
			return true;
		}
		return false;
	}
	
	public Boolean isServerError(){
		if (statusCode >= 500 && statusCode <= 505) {
			return true;
		}
		return false;
	}
}
