/*
 * Holds a remote site's scheme, host and two timeouts in final fields that the constructor sets
 * once and the getters return unchanged; nothing is checked, so nulls or a host with a port pass
 * through.
 */
package com.bm.xchange.toolkit.net.http.client.conf;

import java.time.Duration;

public class RemoteConfImpl implements RemoteConf {

	private final String scheme;
	private final String host;
	private final Duration connectTimeout;
	private final Duration readTimeout;

	public RemoteConfImpl(String scheme, String host, Duration connectTimeout, Duration readTimeout) {
		this.scheme = scheme;
		this.host = host;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public Duration getReadTimeout() {
		return readTimeout;
	}
}
