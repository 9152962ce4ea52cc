/*
 * Plugs into Spring's RestTemplate error handling: DefaultResponseErrorHandler still decides which
 * responses count as errors, and handleError throws ServiceException in place of Spring's own
 * exceptions.
 */
package edu.solnorex.constellation.infrastructure.http;

import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Turns a 4xx or 5xx response into a ServiceException. The message is the response body, or the
 * status text when the body is empty or cannot be read, so it is never null.
 */
public class ServiceExceptionThrowingResponseErrorHandler extends DefaultResponseErrorHandler {

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		// The raw code is used so that statuses missing from Spring's HttpStatus enum still work.
		int statusCode = response.getRawStatusCode();
		String message = "";
		try {
			// Trimmed, so a body of only whitespace counts as empty. A failed read is only logged
			// and leaves message empty.
			message = FileCopyUtils.copyToString(new InputStreamReader(response.getBody(), "UTF-8")).trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (message.length() == 0) {
			// Example: a 503 with an empty body gives its status text, or "503" if the status text
			// is null.
			message = response.getStatusText() == null ? String.valueOf(statusCode) : response.getStatusText();
		}
		throw new ServiceException(statusCode, message);
	}
}
