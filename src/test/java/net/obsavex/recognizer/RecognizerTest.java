/*
 * Builds a Recognizer from an inline configuration resolved against a base location, then checks
 * which variation it picks for a fixture instance and how result file locations are resolved; the
 * cache is cleared before each Recognizer is built.
 */
package net.obsavex.recognizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.IQName;

/** The first variation whose file name and tests hold picks the report type, its files and meta values. */
class RecognizerTest {

	@Test
	void picksTheReportType() {
		// Variations are tried in order: quarter needs a q1-q4 file name and an Assets fact, none
		// needs a Missing element, and annual needs Assets equal to 90 and reads NAME metadata.
		String config = "<recognizer xmlns:t='http://example.com/test'>"
				+ "<variation name='quarter'><fileName pattern='.*q[1-4]\\.xbrl'/><test>exists(//t:Assets)</test>"
				+ "<result><file type='db-mapping' view='q.xlsx'/></result></variation>"
				+ "<variation name='none'><test>exists(//t:Missing)</test><result><file type='db-mapping' view='n.xlsx'/></result></variation>"
				+ "<variation name='annual'><test>//t:Assets = 90</test><meta name='NAME'>string(//t:Name)</meta>"
				+ "<result><file type='db-mapping' view='mapping/annual.xlsx'/></result></variation></recognizer>";
		String base = "file:/opt/rec/recognizer.xml";
		Recognizer.doClearCache();
		Recognizer rec = new Recognizer(base, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		String path = "src/test/resources/fixtures/basic/test.xbrl";
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(path));

		// report-2015.xbrl fails the quarter pattern and the fixture has no Missing element, so
		// annual wins and its view resolves against the base to file:/opt/rec/mapping/annual.xlsx.
		RecognitionResult r = rec.process(inst, "/data/report-2015.xbrl");
		assertEquals("file:/opt/rec/mapping/annual.xlsx", r.getResultFiles().get(0).getFullName());
		ItemSequence name = (ItemSequence) r.getMetaData().get(IQName.get("NAME"));
		assertTrue(name.moveToNextItem());
		assertEquals("Example Ltd", name.getCurrentItem().getString());
		// A Windows-style path ending in q3.xbrl matches the quarter pattern, so the first
		// variation wins.
		assertEquals("file:/opt/rec/q.xlsx", rec.process(inst, "C:\\data\\report-q3.xbrl").getResultFiles().get(0).getFullName());
	}

	/** Against a plain path with a space, a location names the real file (no %20). */
	@Test
	void resolvesAgainstAPlainPath() {
		String config = "<recognizer><variation name='a'><result><file type='db-mapping' view='mapping\\annual.xlsx'/></result></variation></recognizer>";
		Recognizer.doClearCache();
		// Here the base is a plain path with a space and the view uses a backslash, yet the result
		// is a native file path with the space kept.
		Recognizer rec = new Recognizer("/opt/my rec/recognizer.xml", new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		assertEquals(new File("/opt/my rec/mapping/annual.xlsx").getPath(), rec.getVariations().get(0).getResult().getFiles().get(0).getViewFile());
	}
}
