/*
 * Supplies the CAS 2015 taxonomy namespace, core schema, entry-point schema and namespace prefix
 * to the shared CasCleaner logic, and passes "CAS2015" as the label to the parent constructor.
 */
package net.obsavex.xbrl.cleaner;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

public class Cas2015Cleaner extends CasCleaner {
	public static final String CAS_CORE_2015_NSURI = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas";

	public Cas2015Cleaner(XbrlInstance xbrl, TaxonomySet dts) {
		super(xbrl, dts, "CAS2015");
	}

	@Override
	protected void initializeCas() {
		cas_NamespaceURI = CAS_CORE_2015_NSURI;
		// The core schema location is built from the namespace constant, so changing that constant
		// moves it too; the entry-point location is written out on its own and must be kept in
		// step by hand.
		cas_SchemaLocation = CAS_CORE_2015_NSURI + "/cas_core_2015-03-31.xsd";
		cas_EntrySchemaLocation = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas_entry_point_2015-03-31.xsd";
		cas_NamespaceURI_Part = "http://xbrl.mof.gov.cn/taxonomy/";
	}

}
