package com.bm.xchange.toolkit.net.http.client;

import com.bm.xchange.toolkit.net.http.HttpStatus;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.util.Set;

/**
 * Sends requests and checks the responses.
 */
public class HttpConnector {

	/**
	 * Builds the client and the request and sends the request.
	 */
	public <T> HttpResponse<T> send(HttpClient.Builder client, HttpRequest.Builder request, BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
		// A new HttpClient is built for every send.
		return client.build().send(request.build(), bodyHandler);
	}

	/**
	 * Checks that the response status is among the given statuses and its media type, the
	 * Content-Type without parameters, among the given content types.
	 * 
	 * @throws UnexpectedResponseException when either is not
	 */
	public void verifyResponseBasic(HttpResponse<?> response, Set<HttpStatus> statuses, Set<String> contentTypes) throws UnexpectedResponseException {
		int statusCode = response.statusCode();
		// Statuses are compared by code, so an empty set rejects every response.
		if (statuses.stream().noneMatch(s -> s.getCode() == statusCode)) {
			throw new UnexpectedResponseException("Unexpected response status " + statusCode + " from " + response.uri());
		}
		// With no Content-Type header the media type is empty, and it matches only if "" is among
		// the accepted types.
		String contentType = response.headers().firstValue("Content-Type").orElse("");
		// Parameters are cut off and case is ignored. For example, "Application/JSON;
		// charset=UTF-8" matches "application/json".
		String mediaType = contentType.split(";", 2)[0].trim();
		if (contentTypes.stream().noneMatch(mediaType::equalsIgnoreCase)) {
			throw new UnexpectedResponseException("Unexpected response content type '" + contentType + "' from " + response.uri());
		}
	}
}
