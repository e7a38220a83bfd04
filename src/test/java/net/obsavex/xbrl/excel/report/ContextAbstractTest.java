/*
 * Checks that a ContextAbstract which has already been hashed, then given a new instant and reset
 * with resetCache, equals a freshly built one with that instant and has the same hash.
 */
package net.obsavex.xbrl.excel.report;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.PeriodType;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

class ContextAbstractTest {

	/** A field changed after hashing and followed by resetCache, as the text import does, keeps the dimensions. */
	@Test
	void resetCacheKeepsDimensions() {
		ContextAbstract reused = abstractOf("2015-12-31");
		// Hashing once before the instant changes means resetCache must discard whatever that
		// first hash left behind, or the assertions below would compare against stale state.
		reused.hashCode();
		reused.setInstant("2016-12-31");
		reused.resetCache();
		ContextAbstract fresh = abstractOf("2016-12-31");
		assertEquals(fresh, reused);
		assertEquals(fresh.hashCode(), reused.hashCode());
	}

	/**
	 * Both objects get the same single axis-to-member dimension, so before the reset they differ
	 * only by instant.
	 */
	private static ContextAbstract abstractOf(String instant) {
		ContextAbstract a = new ContextAbstract();
		a.setPeriodType(PeriodType.Instant);
		a.setInstant(instant);
		a.setDimensions(Collections.<QName, Object>singletonMap(IQName.get("http://example.com/test", "Axis"),
				IQName.get("http://example.com/test", "Member")));
		return a;
	}
}
