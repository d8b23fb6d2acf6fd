package com.bm.xchange.toolkit.net.http.client;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;

/**
 * Gives fresh builders of {@link java.net.http} clients and requests.
 */
public class HttpClientFactory {

	/**
	 * A new builder on every call, so settings made on one never reach another.
	 */
	public HttpClient.Builder newClientBuilder() {
		return HttpClient.newBuilder();
	}

	public HttpRequest.Builder newRequestBuilder() {
		return HttpRequest.newBuilder();
	}
}
