package net.obsavex.xbrl.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.UUID;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import system.qizx.api.ItemSequence;

/** The screens of ConformanceFrame, through the code each one runs (no display needed). */
class ConformanceScreensTest {

	/** The first text area inside a screen: where it shows its messages. */
	static JTextArea messageArea(Container c) {
		for (Component child : c.getComponents()) {
			// JTextArea is itself a Container, so the text area test must come before the
			// recursive one.
			JTextArea area = child instanceof JTextArea ? (JTextArea) child
					: child instanceof Container ? messageArea((Container) child) : null;
			if (area != null)
				return area;
		}
		// Reached when no text area lies anywhere below c.
		return null;
	}

	/** The reuse screen tells the user the folder that ReuseReport.convert writes (see ReuseReportTest). */
	@Test
	void reuseScreenNamesTheOutputFolder() {
		String text = messageArea(new ReuseChangePanel()).getText();
		assertTrue(text.contains("output子目录"), text);
	}

	/** A query through the XQuery screen's session reads a hash through the Redis connection the frame starts. */
	@Test
	void xqueryConsoleReadsRedis() throws Exception {
		RedisCache redis = new RedisCache(); // as ConformanceFrame.main starts it, from /redis.properties
		// A random key keeps runs sharing one Redis server apart; it is deleted in finally.
		String key = "obsavex-test:" + UUID.randomUUID();
		redis.jedis.hset(key, "name", "资产");
		try {
			ItemSequence seq = new XQueryPanel().createSession()
					.compileExpression("concat(redis:get('" + key + "', 'name'), '/', redis:has-key('" + key + "', 'none'))")
					.evaluate();
			assertTrue(seq.moveToNextItem());
			assertEquals("资产/false", seq.getString());
		} finally {
			redis.jedis.del(key);
		}
	}
}
