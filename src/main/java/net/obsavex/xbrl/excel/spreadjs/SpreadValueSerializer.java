/*
 * Jackson serializer that writes a SpreadStyle as its name when it has one, a String as a JSON
 * string, and anything else through the generator's default object writing.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

class SpreadValueSerializer extends JsonSerializer<Object> {

	@Override
	public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		// A null value writes nothing at all, not even a JSON null.
		if (value == null) {
			return;
		}
		if (value instanceof SpreadStyle) {
			String name = ((SpreadStyle)value).getName();
			if (!StringUtils.isEmpty(name)) { 
				jgen.writeString(name);
			} 
			else { 
				jgen.writeObject(value);
			}
		}
		else if (value instanceof String) {
			jgen.writeString((String)value);
		}
		else {
			jgen.writeObject(value);
		}
	}

}
