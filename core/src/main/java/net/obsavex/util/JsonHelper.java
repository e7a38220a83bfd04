package net.obsavex.util;

import org.xbrl.word.common.util.JSonHelper;

/**
 * JSON of library objects; it writes through {@link JSonHelper}, whose Jackson 1 mapper honours
 * the annotations of the report classes.
 */
public class JsonHelper {

	/** JSON of obj, leaving out null properties. */
	public static String toJson(Object obj) {
		// All settings come from JSonHelper; this class adds none.
		return JSonHelper.fromObject(obj);
	}
}
