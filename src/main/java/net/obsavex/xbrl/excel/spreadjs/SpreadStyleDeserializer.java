/*
 * Binds a style value that may be either a style name or an inline style: empty text gives null,
 * an object gives a SpreadStyle, and any other text comes back as the String itself.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SpreadStyleDeserializer extends JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        String v = p.getText();
        if (StringUtils.isEmpty(v))
            return null;

        // At an object the current token is START_OBJECT, whose text is {, so readValueAs binds
        // the whole object.
        if (v.startsWith("{")) {
            return p.readValueAs(SpreadStyle.class);
        }
        return v;
    }

}
