/*
 * Sends HTTP GET, POST and PUT requests to the service and packs each outcome into a
 * ServiceResponse rather than letting it escape as an exception. Each public method builds the
 * request headers with one of three injected header builders, wraps them (and any body) in an
 * HttpEntity and hands it to exchange. exchange resolves the URL against the configured service
 * base, readies a RestTemplate with string and field-based Jackson converters, runs the call and
 * maps success or each failure kind to a status code and message.
 */
package edu.solnorex.constellation.infrastructure.http;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.infrastructure.Config;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class ServiceClient {
	
	private static final String LOG_TAG = ServiceClient.class.getSimpleName();
	@Inject private ServiceExceptionThrowingResponseErrorHandler responseErrorHandler;
	@Inject private Config config;
	@Inject private Provider<RestTemplate> restTemplateProvider;
	@Inject private HeaderBuilder headerBuilder;
	@Inject private DiagnosticsHeaderBuilder diagnosticsHeaderBuilder;
	@Inject private PreAuthenticationHeaderBuilder preAuthenticationHeaderBuilder;
	
	/**
	 * GET sends headers only, with no body, and always uses the default header builder.
	 */
	public <T> ServiceResponse<T> requestGet(String path, Class<T> responseType){
		HttpHeaders headers = headerBuilder.getHeaders();
		if( headers != null)
		{
			// only header names are logged, values may carry credentials
			Log.v(LOG_TAG, "requestGet HEADER: " + headers.keySet());
		}
		// A null header set from the builder still yields a usable entity with no extra headers.
		HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
		return exchange(path, HttpMethod.GET, requestEntity, responseType);
	}
	
	/**
	 * POST picks its header builder from the path before building the entity; PUT and GET always
	 * use the default builder.
	 */
	public <T, U> ServiceResponse<T> requestPost(String path, U requestBody, Class<T> responseType){
		// The authentication path must match exactly, while any path containing "Diagnostics"
		// picks the diagnostics builder.
		// The choice holds for this request only.
		HeaderBuilder postHeaderBuilder = headerBuilder;
		// Example: "/authenticationservice.svc/AuthenticatedUsers" takes the pre-authentication
		// builder, while "/x/Diagnostics/1" takes the diagnostics builder. The match is
		// case-sensitive, so "/x/diagnostics" keeps the default builder.
		if (path.equals("/authenticationservice.svc/AuthenticatedUsers")) {
			postHeaderBuilder = preAuthenticationHeaderBuilder;
		}
		else {
			if (path.contains("Diagnostics")){
				postHeaderBuilder = diagnosticsHeaderBuilder;
			}
		}
		HttpHeaders headers = postHeaderBuilder.getHeaders();
		HttpEntity<U> requestEntity = new HttpEntity<U>(requestBody,headers);
		return exchange(path, HttpMethod.POST, requestEntity, responseType);
	}
	
	/**
	 * Same flow as GET but with a body, sent as PUT.
	 */
	public <T, U> ServiceResponse<T> requestPut(String path, Class<U> requestBodyType, U requestBody, Class<T> responseType){
		HttpHeaders headers = headerBuilder.getHeaders();
		HttpEntity<U> requestEntity = new HttpEntity<U>(requestBody,headers);
		return exchange(path, HttpMethod.PUT, requestEntity, responseType);
	}

	/**
	 * Callers read success or failure from the returned object's status code and error message,
	 * since every exception thrown by the call is caught here. A response body is set only on
	 * success.
	 */
	private <T,U> ServiceResponse<T> exchange(String path, HttpMethod method, HttpEntity<U> requestEntity, Class<T> responseType) {
		ServiceResponse<T> serviceResponse = new ServiceResponse<T>();
		String url = path;
		// ONLY APPEND BASE URL IF NOT A FULL LINK
		if(!path.startsWith("http"))
		{
			url = config.getServiceUrl() + path;
		}
		RestTemplate template = restTemplateProvider.get();
		// The converters are added to whatever template the provider returns, so they sit after
		// any converters it already holds.
		template.getMessageConverters().add(new StringHttpMessageConverter());
		
		MappingJacksonHttpMessageConverter mappingJacksonHttpMessageConverter = new MappingJacksonHttpMessageConverter();
		ObjectMapper objectMapper = mappingJacksonHttpMessageConverter.getObjectMapper();
		// Jackson reads and writes fields of any visibility and ignores getters, setters and
		// creator methods, so the JSON shape follows the response classes' fields.
		objectMapper.setVisibilityChecker(objectMapper.getVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY)
				.withGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
		template.getMessageConverters().add(mappingJacksonHttpMessageConverter);
		// The installed error handler decides which HTTP responses surface as exceptions during
		// the call.
		template.setErrorHandler(responseErrorHandler);
		try {
			Log.v(LOG_TAG, "Service call to " + method + " " + url);

			ResponseEntity<T> responseEntity = template.exchange(url, method, requestEntity, responseType);
			
			// The status code comes from the HTTP response itself, so any non-failing status (such
			// as 204) is recorded as given.
			serviceResponse.setStatusCode(responseEntity.getStatusCode().value());
			serviceResponse.setResponse(responseEntity.getBody());
			Log.v(LOG_TAG, "Returned status " + serviceResponse.getStatusCode() + " with content length " + responseEntity.getHeaders().getContentLength());
		} catch (ServiceException se) {
			// A ServiceException carries its own status code, which is kept so callers can tell
			// client from server errors.
			Log.v(LOG_TAG, "Service error " + se.getStatusCode() + " with message " + se.getMessage());
			se.printStackTrace();
			serviceResponse.setStatusCode(se.getStatusCode());
			serviceResponse.setErrorMessage(se.getMessage());
		}
		catch (ResourceAccessException rae) {
			Log.v(LOG_TAG, "Service client error with message " + rae.getMessage());
			rae.printStackTrace();
			// A ResourceAccessException means the request never got a response, so it is reported
			// as 503.
			serviceResponse.setStatusCode(503);
			serviceResponse.setErrorMessage("Server is unavailable");
		}
		catch(Exception ex) {
			Log.v(LOG_TAG, "Service error with message "+ ex.getMessage());
			ex.printStackTrace();
			// Any other exception, including a body that fails to convert, is reported as 404 with
			// a no-connection message.
			serviceResponse.setStatusCode(404);
			serviceResponse.setErrorMessage("No internet connection detected.");
		}
		return serviceResponse;
	}
}
