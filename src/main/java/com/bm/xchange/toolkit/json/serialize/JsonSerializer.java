package com.bm.xchange.toolkit.json.serialize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns objects into JSON text through their getters and their Jackson annotations.
 */
public class JsonSerializer {

	/**
	 * The ObjectMapper is built once and reused for every call.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	public String stringify(Object value) throws SerializationException {
		try {
			// A Jackson failure is turned into the checked SerializationException, so callers must
			// handle it.
			return objectMapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new SerializationException(e.getOriginalMessage(), e);
		}
	}
}
