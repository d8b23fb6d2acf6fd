/*
 * Collects one client's fields through chained calls, each of which returns this builder, then
 * hands itself to ClientBean. ClientBean's constructor reads the package-private fields directly
 * and copies the three lists. ClientPushHandler fills one of these from a parsed JSON object.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link ClientBean}; the adders append to the lists, the setters replace a value.
 */
public class ClientBuilder {

	/**
	 * Package-private so that ClientBean's constructor can read them; a field that is never set
	 * stays null, and ClientBean then leaves it out of its JSON.
	 */
	String clientId;
	String clientSecret;
	String clientName;
	/**
	 * Adds keep both order and duplicates; List.copyOf in ClientBean rejects null elements, so
	 * adding a null here makes build throw NullPointerException.
	 */
	final List<String> redirectUris = new ArrayList<>();
	final List<String> grantTypes = new ArrayList<>();
	final List<String> responseTypes = new ArrayList<>();
	String scope;
	String softwareId;
	String softwareVersion;
	String tokenEndpointAuthMethod;
	String registrationAccessToken;
	String registrationClientUri;

	public ClientBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public ClientBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public ClientBuilder setClientName(String clientName) {
		this.clientName = clientName;
		return this;
	}

	public ClientBuilder addRedirectUri(String redirectUri) {
		this.redirectUris.add(redirectUri);
		return this;
	}

	public ClientBuilder addGrantType(String grantType) {
		this.grantTypes.add(grantType);
		return this;
	}

	public ClientBuilder addResponseType(String responseType) {
		this.responseTypes.add(responseType);
		return this;
	}

	public ClientBuilder setScope(String scope) {
		this.scope = scope;
		return this;
	}

	public ClientBuilder setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
		return this;
	}

	public ClientBuilder setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
		return this;
	}

	public ClientBuilder setTokenEndpointAuthMethod(String tokenEndpointAuthMethod) {
		this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
		return this;
	}

	public ClientBuilder setRegistrationAccessToken(String registrationAccessToken) {
		this.registrationAccessToken = registrationAccessToken;
		return this;
	}

	public ClientBuilder setRegistrationClientUri(String registrationClientUri) {
		this.registrationClientUri = registrationClientUri;
		return this;
	}

	/**
	 * May be called more than once; each bean gets its own copies of the lists, so later adds do
	 * not change beans already built.
	 */
	public ClientBean build() {
		return new ClientBean(this);
	}
}
