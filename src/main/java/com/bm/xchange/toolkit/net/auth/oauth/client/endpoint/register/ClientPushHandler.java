/*
 * Turns the push-parse events of one client JSON object into ClientBuilder calls. Start and end
 * events keep a nesting depth, key events at depth 1 name the current member, and each value event
 * goes to that member's setter or adder.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

import com.bm.xchange.toolkit.json.parse.PushParseHandler;

/**
 * Fills a {@link ClientBuilder} from a client JSON object; members it does not know, and values
 * nested deeper than the client's lists, are skipped.
 */
public class ClientPushHandler implements PushParseHandler {

	private final ClientBuilder builder = new ClientBuilder();
	/**
	 * 1 inside the client object, 2 inside one of its arrays or nested objects.
	 */
	private int depth;
	private String key;

	public ClientBuilder getBuilder() {
		return builder;
	}

	@Override
	public void startObject() {
		depth++;
	}

	@Override
	public void endObject() {
		depth--;
	}

	@Override
	public void startArray() {
		depth++;
	}

	@Override
	public void endArray() {
		depth--;
	}

	@Override
	public void key(String name) {
		// Keys inside nested objects are ignored, so they never replace the member name.
		if (depth == 1) {
			key = name;
		}
	}

	@Override
	public void value(String text) {
		// Drops null texts, values that come before any key, and anything at depth 3 or more, such
		// as items of an array of arrays.
		if (text == null || key == null || depth > 2) {
			return;
		}
		switch (key) {
			case "client_id": builder.setClientId(text); break;
			case "client_secret": builder.setClientSecret(text); break;
			case "client_name": builder.setClientName(text); break;
			// {"redirect_uris":["a","b"]} sets the key at depth 1 and gives two values at depth 2,
			// so two adds.
			case "redirect_uris": builder.addRedirectUri(text); break;
			case "grant_types": builder.addGrantType(text); break;
			case "response_types": builder.addResponseType(text); break;
			case "scope": builder.setScope(text); break;
			case "software_id": builder.setSoftwareId(text); break;
			case "software_version": builder.setSoftwareVersion(text); break;
			case "token_endpoint_auth_method": builder.setTokenEndpointAuthMethod(text); break;
			case "registration_access_token": builder.setRegistrationAccessToken(text); break;
			case "registration_client_uri": builder.setRegistrationClientUri(text); break;
			default: break;
		}
	}
}
