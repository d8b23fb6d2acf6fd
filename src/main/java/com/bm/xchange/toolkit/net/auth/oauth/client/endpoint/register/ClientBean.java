package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * An OAuth client as dynamic client registration sends and answers it; on the wire the getters
 * are named in snake case (client_id, redirect_uris, ...) and null values are left out. The remote
 * protocol is kept locally and never sent, nor are the registration access token and client URI,
 * which only the site answers. Built by {@link ClientBuilder}.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientBean {

	private final String clientId;
	private final String clientSecret;
	private final String clientName;
	/**
	 * The lists are never null, so NON_NULL never drops them; an empty list is written as [].
	 */
	private final List<String> redirectUris;
	private final List<String> grantTypes;
	private final List<String> responseTypes;
	private final String scope;
	private final String softwareId;
	private final String softwareVersion;
	private final String tokenEndpointAuthMethod;
	private final String registrationAccessToken;
	private final String registrationClientUri;
	/**
	 * The only mutable field. The builder never sets it, so it stays null until setRemoteProtocol
	 * is called, for example with "http".
	 */
	private String remoteProtocol;

	/**
	 * The lists are copied with List.copyOf, so later adds on the builder leave this bean
	 * unchanged and the getters return unmodifiable lists. A null element in a builder list makes
	 * this throw NullPointerException.
	 */
	ClientBean(ClientBuilder builder) {
		this.clientId = builder.clientId;
		this.clientSecret = builder.clientSecret;
		this.clientName = builder.clientName;
		this.redirectUris = List.copyOf(builder.redirectUris);
		this.grantTypes = List.copyOf(builder.grantTypes);
		this.responseTypes = List.copyOf(builder.responseTypes);
		this.scope = builder.scope;
		this.softwareId = builder.softwareId;
		this.softwareVersion = builder.softwareVersion;
		this.tokenEndpointAuthMethod = builder.tokenEndpointAuthMethod;
		this.registrationAccessToken = builder.registrationAccessToken;
		this.registrationClientUri = builder.registrationClientUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getClientName() {
		return clientName;
	}

	public List<String> getRedirectUris() {
		return redirectUris;
	}

	public List<String> getGrantTypes() {
		return grantTypes;
	}

	public List<String> getResponseTypes() {
		return responseTypes;
	}

	public String getScope() {
		return scope;
	}

	public String getSoftwareId() {
		return softwareId;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public String getTokenEndpointAuthMethod() {
		return tokenEndpointAuthMethod;
	}

	@JsonIgnore
	public String getRegistrationAccessToken() {
		return registrationAccessToken;
	}

	@JsonIgnore
	public String getRegistrationClientUri() {
		return registrationClientUri;
	}

	@JsonIgnore
	public String getRemoteProtocol() {
		return remoteProtocol;
	}

	public void setRemoteProtocol(String remoteProtocol) {
		this.remoteProtocol = remoteProtocol;
	}
}
