package com.bm.xchange.toolkit.json.parse;

import com.bm.xchange.toolkit.json.syntax.JsonSyntaxException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON text and pushes its events to a {@link PushParseHandler}.
 */
public class JsonParser {

	/**
	 * A Jackson JsonFactory can be reused for many parsers, so one instance serves every call.
	 */
	private final JsonFactory jsonFactory = new JsonFactory();

	/**
	 * Parses one JSON value from the reader.
	 * 
	 * @throws JsonSyntaxException when the text is not well-formed JSON
	 * @throws IOException when the reader fails
	 */
	public void pushParse(Reader reader, PushParseHandler handler) throws JsonSyntaxException, IOException {
		try (com.fasterxml.jackson.core.JsonParser parser = jsonFactory.createParser(reader)) {
			JsonToken token = parser.nextToken();
			// Empty or whitespace-only input yields no first token and is reported as a syntax
			// error instead of producing no events.
			if (token == null) {
				throw new JsonSyntaxException("No JSON content", null);
			}
			for (; token != null; token = parser.nextToken()) {
				switch (token) {
					case START_OBJECT:
						handler.startObject();
						break;
					case END_OBJECT:
						handler.endObject();
						break;
					case START_ARRAY:
						handler.startArray();
						break;
					case END_ARRAY:
						handler.endArray();
						break;
					case FIELD_NAME:
						handler.key(parser.currentName());
						break;
					case VALUE_NULL:
						handler.value(null);
						break;
					default:
						// Strings, numbers and booleans are all passed on as text. For example,
						// 3600 becomes "3600" and true becomes "true".
						handler.value(parser.getText());
				}
			}
		} catch (JsonProcessingException e) {
			// getOriginalMessage leaves out the location text that Jackson appends to its message.
			throw new JsonSyntaxException(e.getOriginalMessage(), e);
		}
	}
}
