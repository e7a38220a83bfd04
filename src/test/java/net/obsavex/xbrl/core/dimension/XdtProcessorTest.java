package net.obsavex.xbrl.core.dimension;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import system.qizx.xdm.IQName;

/** A valid context passes, a member outside the domain is reported, the default member is found. */
class XdtProcessorTest {
	/**
	 * Every fact, context and hypercube below is in this namespace, so QNames are built from it
	 * plus a local name.
	 */
	static final String T = "http://example.com/t";

	@Test
	void contextsAgainstTheHypercube() {
		List<String> ids = new ArrayList<>();
		HandlerContext hc = new HandlerContext() {
			@Override
			public void sendMessage(XbrlMessage message) {
				// Records each message id, with "@" and the fact id when the message targets a
				// fact, so a check can tell which fact an error was reported on.
				ids.add(message.getId() + (message.getTargetFact() == null ? "" : "@" + message.getTargetFact().getId()));
			}
		};
		String path = "src/test/resources/fixtures/dim/i.xml";
		XbrlLoader loader = new XbrlLoader();
		loader.setHandlerContext(hc);
		loader.load(path);
		XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		TaxonomySet dts = inst.getOwnerDTS();
		// Loading reports nothing, so every message collected later comes from the XDT processor.
		assertEquals(List.of(), ids);

		ProcessContext pc = new ProcessContext(dts);
		XdtProcessor xdt = new XdtProcessor(dts);
		// The DTS pass runs before the default-member look-ups and validity checks below.
		xdt.procesDTS(pc);
		assertEquals(List.of(), ids, "the taxonomy is valid");

		assertEquals(IQName.get(T, "RegionDomain"), dts.getDefaultDimensionMember(IQName.get(T, "RegionAxis")));
		// An axis with no default member gives null rather than throwing.
		assertNull(dts.getDefaultDimensionMember(IQName.get(T, "ClientAxis")));

		List<String> valid = new ArrayList<>();
		// Messages from these checks add to the same list, which is empty up to here.
		for (Fact f : inst.getAllFactList())
			if (xdt.isXdtValid(f, pc))
				valid.add(f.getId());
		// north, south-east (nested member) and the default region pass; a member outside the domain (other),
		// an unusable one, the default given explicitly, a missing typed dimension, the wrong context element
		// and extra segment content fail; Plain is in no hypercube
		assertEquals(List.of("f_north", "f_southeast", "f_defaultregion", "p_other"), valid);
		// Failing checks report a message tagged with the fact that failed.
		assertTrue(ids.contains("xbrldie:PrimaryItemDimensionallyInvalidError@f_other"), ids.toString());
		assertTrue(ids.contains("xbrldie:DefaultValueUsedInInstanceError@f_explicitdefault"), ids.toString());
	}
}
