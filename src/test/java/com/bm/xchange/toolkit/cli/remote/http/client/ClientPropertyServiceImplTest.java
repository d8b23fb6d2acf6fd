/*
 * Tests the checks clientPropertyService makes before it stores a client property in a map, and
 * how generateProperties merges defaults with given values. addOptionsToPropertyMap checks one
 * value and stores it. addToPropertyMap also skips keys outside an asked set and empty values,
 * returning false when nothing was stored.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 7: the checks of client property values and the OAuth properties generated from them.
 */
class ClientPropertyServiceImplTest implements CLIUtilsClasses {

	/**
	 * The map is shared within a test, so refused can confirm that nothing was stored.
	 */
	Map<String, String> map = new HashMap<>();

	/**
	 * Each rejected value must throw, with a message that begins with the value and the key.
	 */
	void refused(String key, String... values) {
		for (String value : values) {
			Exception e = assertThrows(InvalidInputException.class, () -> clientPropertyService.addOptionsToPropertyMap(key, value, map), value);
			assertTrue(e.getMessage().startsWith(value + " is an invalid value for " + key + "."));
		}
		assertFalse(map.containsKey(key));
	}

	@Test
	void generatedPropertiesHaveDefaultsOverriddenByMap() {
		// "bogus" and client.name are left out of the result, while scope and client.id replace or
		// join the defaults.
		Properties p = clientPropertyService.generateProperties(Map.of("scope", "adminMeta.read", "client.id", "abc", "client.name", "n", "bogus", "x"));
		assertEquals(Map.of("grant.type", "AUTHORIZATION_CODE", "scope", "adminMeta.read", "endpoint.redirection.http.version", "1.1",
				"endpoint.redirection.listen.timeout", "60000", "remote.protocol", "https", "endpoint.redirection.port", "8099",
				"software.version", "21.1.0", "client.id", "abc"), p);
	}

	@Test
	void portChecks() {
		// Ports must be whole numbers from 1 to 65535, so 0, 65536, "80a" and a blank are all
		// refused.
		refused("endpoint.redirection.port", "0", "65536", "80a", " ");
		assertTrue(clientPropertyService.addOptionsToPropertyMap("endpoint.redirection.port", "1", map));
		assertTrue(clientPropertyService.addOptionsToPropertyMap("endpoint.redirection.port", "65535", map));
		assertEquals("65535", map.get("endpoint.redirection.port"));
	}

	@Test
	void hostChecksAndSchemeStripped() {
		refused("host.name", "bad host", "");
		// An http or https scheme is removed, and a bare host is stored as it is.
		for (String host : List.of("https://site.example", "http://site.example", "site.example")) {
			map.clear();
			clientPropertyService.addOptionsToPropertyMap("host.name", host, map);
			assertEquals(Map.of("host.name", "site.example"), map);
		}
	}

	@Test
	void scopeChecks() {
		// Refuses an unknown scope, an extra word, and a leading space.
		refused("scope", "adminMeta.delete", "adminMeta.read other", " adminMeta.read");
		assertTrue(clientPropertyService.addOptionsToPropertyMap("scope", "adminMeta.write adminMeta.read", map));
	}

	@Test
	void userValuesOnlyForKeysAskedAndNotEmpty() {
		Set<String> asked = Set.of("scope", "endpoint.redirection.port");
		// A key outside the asked set returns false and does not throw.
		assertFalse(clientPropertyService.addToPropertyMap("client.id", "x", asked, map));
		assertFalse(clientPropertyService.addToPropertyMap("scope", "", asked, map));
		// A key in the asked set is still checked, and a bad value throws.
		assertThrows(InvalidInputException.class, () -> clientPropertyService.addToPropertyMap("endpoint.redirection.port", "0", asked, map));
		assertTrue(clientPropertyService.addToPropertyMap("scope", "adminMeta.read", asked, map));
		assertEquals(Map.of("scope", "adminMeta.read"), map);
	}
}
