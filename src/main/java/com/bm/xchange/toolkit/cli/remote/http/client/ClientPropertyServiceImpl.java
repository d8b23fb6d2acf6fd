/*
 * Validates client property values and builds the final property set. addToPropertyMap and
 * addOptionsToPropertyMap both go through validateAndAddProperty, which rejects null or blank
 * values, checks port, host and scope values, and stores host.name without its scheme.
 * generateProperties starts from fixed defaults and overlays only allowlisted keys from the map.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.CommonConstants;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Methods for client properties validation and creation. 
 */
public class ClientPropertyServiceImpl implements ClientPropertyService {

	/**
	 * Only generateProperties consults this allowlist; validateAndAddProperty stores any key, so
	 * unlisted keys reach the map but are dropped from the generated Properties.
	 */
	private static final Set<String> ALLOWED_PROPERTIES = Set.of(
			"grant.type"
			, "scope"
			, "host.name"
			, "client.id"
			, "client.secret"
			, "endpoint.redirection.port"
			, "endpoint.redirection.listen.timeout"
			, "endpoint.redirection.http.version"
			, "software.version"
			, "remote.protocol"
			, "registration.client.uri"
			, "registration.access.token");
	
	/**
	 * Adds only when the key is still awaiting user input and the value is non-empty; otherwise
	 * the map is left untouched and false is returned.
	 */
	@Override
	public boolean addToPropertyMap(final String key, final String value, final Set<String> keysToReadFromUser, final Map<String, String> props) throws InvalidInputException {
		//this checks to make sure that we are not overwriting values supplied from the user options.
		if (keysToReadFromUser.contains(key) && !value.isEmpty()) {
			return validateAndAddProperty(props, key, value);
		}
		return false;
	}

	@Override
	public boolean addOptionsToPropertyMap(String key, String value, Map<String, String> propertyMap) throws InvalidInputException {
		return validateAndAddProperty(propertyMap, key, value);
	}

	@Override
	public Properties generateProperties(Map<String, String> propertyMap) {
		final Properties properties = new Properties();

		// Defaults are written first so that any allowlisted entry from the map with the same key
		// replaces them.
		properties.put("grant.type", CommonConstants.GRANT_TYPE_DEFAULT_VALUE);
		properties.put("scope", String.join(" ", CommonConstants.SCOPE_DEFAULT_VALUE));
		properties.put("endpoint.redirection.http.version", CommonConstants.REDIRECT_HTTP_VERSION_DEFAULT_VALUE);
		properties.put("endpoint.redirection.listen.timeout", CommonConstants.REDIRECT_TIMEOUT_DEFAULT_VALUE);
		properties.put("remote.protocol", "https");
		properties.put("endpoint.redirection.port", CommonConstants.PORT_DEFAULT_VALUE);
		properties.put("software.version", "21.1.0");

		for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
			if (ALLOWED_PROPERTIES.contains(entry.getKey())) {
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		return properties;
	}

	/**
	 * Never returns false: an invalid value throws, so callers see true or an exception.
	 */
	private boolean validateAndAddProperty(Map<String, String> props, String key, String value) throws InvalidInputException {
		if (validatePropertyValues(key, value)) {
			if (key.equals("host.name")) {
				props.put(key, getHost(value));
			} else {
				props.put(key, value);
			}
			return true;
		} else {
			throw new InvalidInputException(String.format("%s is an invalid value for %s.%n", value, key));
		}
	}
	
	/**
	 * Keys without a dedicated check accept any non-blank value.
	 */
	private boolean validatePropertyValues(String key, String value) {
		if (value == null || value.isBlank()) {
			return false;
		} else if (key.equals("endpoint.redirection.port")){
			return validatePort(value);
		} else if (key.equals("host.name")) {
			return validateHost(value);
		} else if (key.equals("scope")) {
			return validateScopes(value);
		} else {
			return true;
		}
	}

	private boolean validateScopes(String value) {
        // Splits on runs of whitespace; each resulting token must be one of the default scope
        // values or the whole value is rejected.
        String[] scopes = value.split("\\s+");
        for (String scope : scopes) {
			if(!CommonConstants.SCOPE_DEFAULT_VALUE.contains(scope)) {
				return false;
			}
		}
		return true;
	}

	private boolean validatePort(String port) {
		try {
			int p = Integer.parseInt(port);
			// Accepts TCP port numbers 1 to 65535; "0", "70000" and non-numeric text all fail.
			return (p >= 1 && p <= 65535);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean validateHost(String host) {
		//Add prefix https:// if it is not already present so that URI.create works
		if (!host.startsWith("http://") && !host.startsWith("https://")) {
			host = "https://" + host;
		}
		try {
			URI.create(host);
			return true; //if valid URL
		} catch (IllegalArgumentException e) {
			return false; //if invalid URL
		}
	}
	
	private String getHost(String host) {
		String hostName = host;
		if (host.startsWith("http://") || host.startsWith("https://")) {
			hostName = host.substring(host.indexOf("://") + "://".length());
		}
		return hostName;
	}
}
