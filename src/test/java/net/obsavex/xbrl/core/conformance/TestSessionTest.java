/*
 * Opens a hand-made conformance test case and runs each variation through the processor. For each
 * one the test records whether it passed and whether errors were found. A variation passes when
 * its outcome matches what it expects, so "failed valid" means a valid result where the test case
 * expected something else.
 */
package net.obsavex.xbrl.core.conformance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.conformance.api.VariationOutput;

/** Variations run through the processor and are reported as passed or failed. */
class TestSessionTest {

	@Test
	void runsAHandMadeTestCase() throws Exception {
		String file = "src/test/resources/core/conformance/tc.xml";
		// The file must first be recognised as a test entry before a session opens it.
		assertTrue(TestSession.isTestEntry(file));
		TestSession session = new TestSession();
		session.open(file);
		List<String> report = new ArrayList<>();
		// Each child of the document element is cast to Variation, so the test case is expected to
		// contain nothing else.
		for (AbstractNode n : ((ITestTarget) session.getDocument().getDocumentElement()).getChildren()) {
			Variation v = (Variation) n;
			// run returns the output that foundErrors, isDimensionCase and the error list are read
			// from.
			VariationOutput out = v.run(null, "en");
			report.add(v.getId() + (v.getTestResult() ? " passed" : " failed") + (out.foundErrors() ? " invalid" : " valid"));
			// For V-2 the error must be a dimensional one whose local name is
			// PrimaryItemDimensionallyInvalidError; the trace is shown if it is not.
			if (v.getId().equals("V-2"))
				assertTrue(out.isDimensionCase() && out.getOccuredErrors().stream()
						.anyMatch(q -> q.getLocalPart().equals("PrimaryItemDimensionallyInvalidError")), out.getTrace());
		}
		assertEquals(List.of("V-1 passed valid", "V-2 passed invalid", "V-3 failed valid"), report);
	}
}
