package net.obsavex.xbrl.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import system.qizx.xdm.IQName;

/** The unit of an item type: the preferred unit id when registered, else the first one; none for unknown types. */
class UnitsRegistryPluginTest {
	static final String NUM = "http://www.xbrl.org/dtr/type/numeric", UTR = "http://www.xbrl.org/2009/utr";

	@Test
	void measuresOfItemTypes() throws Exception {
		UnitsRegistryPlugin utr = new UnitsRegistryPlugin();
		// With no preferred id, the first registered unit (kg) is used. A registered id (t) is
		// taken as given. An id not registered for the type (lb) falls back to the first.
		assertEquals(IQName.get(UTR, "kg"), utr.getMeasures(null, IQName.get(NUM, "massItemType"), null).getNumeratorMeasures()[0]);
		assertEquals(IQName.get(UTR, "t"), utr.getMeasures(null, IQName.get(NUM, "massItemType"), "t").getNumeratorMeasures()[0]);
		assertEquals(IQName.get(UTR, "kg"), utr.getMeasures(null, IQName.get(NUM, "massItemType"), "lb").getNumeratorMeasures()[0]);
		// A type absent from the registry gives null, not an empty unit.
		assertNull(utr.getMeasures(null, IQName.get(NUM, "flowItemType"), null));
	}
}
