package com.bm.xchange.toolkit.net.http.client.conf;

import java.time.Duration;

/**
 * The remote site: its scheme, its host and the timeouts of the connections to it.
 */
public interface RemoteConf {

	/**
	 * The URI scheme, such as "http", without "://".
	 */
	String getScheme();

	/**
	 * The host name, without a port.
	 */
	String getHost();

	Duration getConnectTimeout();

	Duration getReadTimeout();
}
