package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Validates client property values into a map and builds the Properties written for a client.
 */
public interface ClientPropertyService {
	/**
	 * Validates the value user provided is valid and adds it to the property map.
	 * @param key the key for the client property
	 * @param value the value for the client property
	 * @param keysToReadFromUser the required keys needed if remaining promptForMissingValues in {@link ClientService#generateClient}
	 * @param propertyMap the map of the properties for the client to be generated
	 * @return true if value added to propertyMap else false
	 */
	boolean addToPropertyMap(String key, String value, Set<String> keysToReadFromUser, Map<String, String> propertyMap) throws InvalidInputException;
	/**
	 * Validates there is a value for the property and adds it to the property map.
	 * @param   key  the key for the client property.
	 * @param   value the value for the client property.
	 * @param   propertyMap the map of the properties for the client.
	 * @return true if value added to propertyMap else false
	 * @throws InvalidInputException an error representing an invalid OAuth property value.
	 */
	boolean addOptionsToPropertyMap(String key, String value, Map<String, String> propertyMap)throws InvalidInputException;
	/**
	 * Generates a properties object for the client with the given argument properties.
	 * @param   propertyMap the map of the properties for the client, in key/value format.
	 * @return java.util.Properties containing the set of properties.
	 */
	Properties generateProperties(Map<String, String> propertyMap);
}
