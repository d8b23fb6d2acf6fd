package com.bm.xchange.toolkit.json.parse;

/**
 * Receives the events of {@link JsonParser#pushParse} in document order.
 */
public interface PushParseHandler {

	/**
	 * Once the input is well-formed, every startObject is later matched by one endObject.
	 */
	void startObject();

	void endObject();

	void startArray();

	void endArray();

	/**
	 * A member name of the current object; its value follows.
	 */
	void key(String name);

	/**
	 * A string, number or boolean, as its text, or null for a JSON null.
	 */
	void value(String text);
}
