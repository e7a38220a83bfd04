/*
 * Describes a unit by its id and its lists of numerator and denominator measures.
 */
package net.obsavex.xbrl.db.storage;

import java.util.List;

public interface MetaUnit {
	List<String> getNumerators();
	List<String> getDenominators();
	void setNumerators(List<String> numerators);
	void setDenominators(List<String> denominators);
	String getId();
	void setId(String id);
}
