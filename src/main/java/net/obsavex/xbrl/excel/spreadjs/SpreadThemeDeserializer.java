package net.obsavex.xbrl.excel.spreadjs;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * A sheet theme is either a theme name ("Office") or a theme object; names stay strings and
 * objects are read as maps.
 */
public class SpreadThemeDeserializer extends JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		if (p.currentToken() == JsonToken.VALUE_NULL) {
			return null;
		}
		if (p.currentToken() == JsonToken.START_OBJECT) {
			// The whole object, nested values included, is read into an insertion-ordered map, so
			// key order is kept.
			return p.readValueAs(java.util.LinkedHashMap.class);
		}
		String v = p.getText();
		// An empty theme name is treated like null.
		return v == null || v.isEmpty() ? null : v;
	}

}
