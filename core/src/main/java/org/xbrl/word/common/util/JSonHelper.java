package org.xbrl.word.common.util;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * JSON through Jackson 1 (org.codehaus), whose annotations the report classes carry. Unknown
 * properties are ignored when reading; failures are thrown as IllegalArgumentException.
 */
public class JSonHelper {
	/**
	 * Both mappers are shared by all callers. Jackson mappers can be used from several threads
	 * once configured.
	 */
	private static final ObjectMapper nonNullMapper = newMapper(JsonSerialize.Inclusion.NON_NULL);
	private static final ObjectMapper alwaysMapper = newMapper(JsonSerialize.Inclusion.ALWAYS);

	private static ObjectMapper newMapper(JsonSerialize.Inclusion inclusion) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(inclusion);
		// Lets JSON carry fields the target class does not have.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	/** JSON of obj, leaving out null properties. */
	public static String fromObject(Object obj) {
		return write(nonNullMapper, obj);
	}

	/** JSON of obj with every property, null ones too. */
	public static String fromObjectAlways(Object obj) {
		return write(alwaysMapper, obj);
	}

	public static <T> T parseWithJackson(String json, Class<T> type) {
		try {
			// Inclusion affects writing only, so this reads the same as the other mapper.
			return nonNullMapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + type.getName() + " from JSON: " + e.getMessage(), e);
		}
	}

	private static String write(ObjectMapper mapper, Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot write JSON of " + obj.getClass().getName() + ": " + e.getMessage(), e);
		}
	}
}
