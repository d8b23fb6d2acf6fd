package com.bm.xchange.toolkit.net.http.client.flow;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;

/**
 * Gives the body handlers that responses are read through.
 */
public class HttpFlowFactory {

	/**
	 * The body arrives as a stream that the caller must read to the end or close.
	 */
	public BodyHandler<InputStream> responseOfInputStream() {
		return HttpResponse.BodyHandlers.ofInputStream();
	}
}
