/*
 * Runs the conformance runner and the workers of the two screens end to end on copies of the basic
 * fixture in a JUnit temp folder. Each test first patches the schema or instance text to add the
 * case it checks. Results are read from the returned message list, from files the run leaves
 * beside the entry (a log, a cleaned instance, a DTS workbook) and, in the report cases, from a
 * SQLite database whose path is passed in through the sec.report.db system property. validateIn
 * swaps java.io.tmpdir around a run and restores it afterwards, even when the run throws.
 */
package net.obsavex.xbrl.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JTextArea;

import net.obsavex.xbrl.conformance.statistic.SecReport;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.io.compression.ZipStream;
import system.qizx.xdm.XdmDocument;

class ConformanceRunnerTest {
	/**
	 * The five basic fixture files are copied together, so references between them resolve inside
	 * the temp folder.
	 */
	private static final String[] FIXTURE = { "test.xbrl", "test.xsd", "test_lab.xml", "test_pre.xml", "test_cal.xml" };

	/**
	 * The path is relative to the working directory, so these tests must run from the project
	 * root.
	 */
	private static byte[] fixture(String name) throws Exception {
		return Files.readAllBytes(new File("src/test/resources/fixtures/basic", name).toPath());
	}

	/**
	 * Joins the message texts one per line, so one contains check searches all of them and a
	 * failing assertion prints the whole output.
	 */
	private static String text(List<XbrlMessage> messages) {
		StringBuilder sb = new StringBuilder();
		for (XbrlMessage m : messages)
			sb.append(m.getMessage()).append('\n');
		return sb.toString();
	}

	/** Validates one filing as the filing screen does: formula, CAS rules, clean output, export of its DTS. */
	@Test
	void validatesFilingWithCleanOutputAndDtsExport(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		RunOptions op = new RunOptions();
		op.entryPath = dir.resolve("test.xbrl").toString();
		op.resolveEntities = false;
		op.validateFormula = true;
		op.casProcessing = true;
		op.cleanOutput = true;
		op.exportDts = true;
		List<XbrlMessage> messages = validateIn(dir, op);
		String all = text(messages);
		// The fixture's entity identifier 123 has three digits, so the CAS rules report it as too
		// short, and the log repeats this message with an error tag in front of it.
		assertTrue(all.contains("实体标识 123 的长度应为 9 位"), all);
		// The export message names the workbook by its full path in the temp folder, which matches
		// only because validateIn pointed java.io.tmpdir there.
		assertTrue(all.contains("分类标准信息已导出：" + dir.resolve("dts-info.xlsx")), all);
		assertTrue(Files.isRegularFile(dir.resolve("dts-info.xlsx")));
		// The log and the cleaned instance sit next to the entry and are named after it, with the
		// suffixes .log and _FIXED.xml.
		String log = new String(Files.readAllBytes(dir.resolve("test.xbrl.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("[错误]实体标识 123 的长度应为 9 位"), log);
		String fixed = new String(Files.readAllBytes(dir.resolve("test.xbrl_FIXED.xml")), StandardCharsets.UTF_8);
		// the unused context is removed, the used ones stay
		assertTrue(!fixed.contains("I2015b") && fixed.contains("\"D2015\"") && fixed.contains("\"I2015\""), fixed);
	}

	/** Validates with the temp folder pointed at dir, where the runner writes its outputs. */
	private static List<XbrlMessage> validateIn(Path dir, RunOptions op) throws Exception {
		// The old value is kept so that finally can restore it. Otherwise later tests would write
		// into a temp folder that JUnit has already deleted.
		String tmp = System.getProperty("java.io.tmpdir");
		try {
			System.setProperty("java.io.tmpdir", dir.toString());
			return new ConformanceRunner().validate(op);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	/** Clean output of a C-ROSS filing keeps a namespace that only the value of a QName fact uses. */
	@Test
	void cleanOutputKeepsNamespaceUsedByQNameValue(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		// A stub schema with only a target namespace lets the import added to test.xsd below
		// resolve to a local file.
		Files.writeString(dir.resolve("c-ross.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
				+ " targetNamespace='http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross'/>");
		// Imports the C-ROSS namespace that the case needs and declares Kind with a QName item
		// type, so the value of a Kind fact can carry a prefix.
		Files.write(dir.resolve("test.xsd"), new String(fixture("test.xsd"), StandardCharsets.UTF_8).replace("</xs:schema>",
				"<xs:import namespace='http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross' schemaLocation='c-ross.xsd'/>"
						+ "<xs:element id='t_Kind' name='Kind' type='xbrli:QNameItemType' substitutionGroup='xbrli:item'"
						+ " xbrli:periodType='duration'/></xs:schema>").getBytes(StandardCharsets.UTF_8));
		// Prefix k is declared on the root and used only inside the text of the Kind fact, so no
		// element or attribute name refers to it. Output that kept only the namespaces used by
		// names would lose it.
		Files.write(dir.resolve("test.xbrl"), new String(fixture("test.xbrl"), StandardCharsets.UTF_8)
				.replace("xmlns:t=", "xmlns:k=\"http://example.com/kinds\" xmlns:t=")
				.replace("</xbrli:xbrl>", "<t:Kind contextRef='D2015'>k:Bank</t:Kind></xbrli:xbrl>").getBytes(StandardCharsets.UTF_8));
		RunOptions op = new RunOptions();
		op.entryPath = dir.resolve("test.xbrl").toString();
		op.cleanOutput = true;
		validateIn(dir, op);
		String fixed = new String(Files.readAllBytes(dir.resolve("test.xbrl_FIXED.xml")), StandardCharsets.UTF_8);
		// Both the declaration and the prefixed value must survive, or the value could no longer
		// be resolved.
		assertTrue(fixed.contains("xmlns:k=\"http://example.com/kinds\"") && fixed.contains("k:Bank"), fixed);
	}

	/** A taxonomy schema validated with clean output on: there is no instance to clean, the DTS is still exported. */
	@Test
	void validatesSchemaWithCleanOutput(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		RunOptions op = new RunOptions();
		// The entry is the schema, not an instance, so clean output has nothing to rewrite, while
		// the DTS export still runs.
		op.entryPath = dir.resolve("test.xsd").toString();
		op.cleanOutput = true;
		op.exportDts = true;
		List<XbrlMessage> messages = validateIn(dir, op);
		assertTrue(text(messages).contains("分类标准信息已导出"), text(messages));
	}

	/** The filing screen's worker, with the screen's default options, on an instance with a calculation error. */
	@Test
	void filingScreenReportsCalculationError(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		// Swaps in the instance with the calculation error and removes its relative path prefix,
		// so its schemaRef points at the copied test.xsd.
		Files.writeString(dir.resolve("test.xbrl"), Files.readString(Path.of("src/test/resources/conformance/calc/calc-bad.xbrl"))
				.replace("../../fixtures/basic/", ""));
		RunOptions op = new RunOptions(); // as FilingTestPanel.onRun sets it with the boxes as they start
		op.entryPath = dir.resolve("test.xbrl").toString();
		op.resolveEntities = false;
		op.validateFormula = true;
		op.casProcessing = true;
		op.parallelEnabled = XbrlEnviroment.ParallelEnabled;
		// doInBackground is called directly on the test thread, so the messages come back as its
		// return value and no event thread is involved.
		List<XbrlMessage> messages = new FilingTestPanel().new FilingTestWorker(op).doInBackground();
		String all = text(messages);
		assertTrue(all.contains("Calculation inconsistency"), all);
	}

	/**
	 * Validates a local RSS feed as the RSS screen's worker does: the item's zipped filing is validated, the
	 * calculation inconsistency is reported, and the generator named in the instance's comment is recorded.
	 */
	@Test
	void validatesRssFeedAndRecordsGenerator(@TempDir Path dir) throws Exception {
		// The archive is built in memory with every file under one folder, then saved as a zip
		// named like a filing.
		ZipStream zip = new ZipStream();
		for (String f : FIXTURE)
			zip.putEntry("acme/" + f, fixture(f));
		// The bad instance's schemaRef is rewritten to point at the sibling test.xsd in the
		// archive, and a generator comment is placed before the root element for the report to
		// record.
		String bad = new String(Files.readAllBytes(new File("src/test/resources/conformance/calc/calc-bad.xbrl").toPath()),
				StandardCharsets.UTF_8).replace("../../fixtures/basic/test.xsd", "test.xsd")
				.replace("<xbrli:xbrl ", "<!-- Created by Acme Tagger Version 3.1 build 7 --><xbrli:xbrl ");
		zip.putEntry("acme/test.xbrl", bad.getBytes(StandardCharsets.UTF_8));
		String zipFile = dir.resolve("0001-filing.zip").toString();
		zip.save(zipFile);

		String db = dir.resolve("sec.db").toString();
		// The report takes its database path from this property. Clearing it in finally keeps
		// other tests from writing to this folder's database.
		System.setProperty("sec.report.db", db);
		try {
			Path feed = dir.resolve("feed.xml");
			// A minimal RSS 2.0 feed with one item, whose enclosure url is the local zip path.
			Files.writeString(feed, "<rss version=\"2.0\"><channel><title>Filings</title><item><title>Acme 10-K</title>"
					+ "<enclosure url=\"" + zipFile + "\" type=\"application/zip\"/></item></channel></rss>");
			UsaSecRSSPanel panel = new UsaSecRSSPanel();
			RunOptions op = new RunOptions(); // as UsaSecRSSPanel.onRunClicked sets it
			op.validateFormula = true;
			op.parallelEnabled = true;
			op.report = new SecReport();
			// ValidationWorker is an inner class, so it is created through the panel it reports
			// to.
			UsaSecRSSPanel.ValidationWorker worker = panel.new ValidationWorker(op);
			// The feed document is loaded by hand and validateRssFeed is called directly on the
			// test thread.
			worker.document = new XdmDocument();
			worker.document.load(feed.toString());
			worker.validateRssFeed();
			assertNull(worker.failure);
			JTextArea area = ConformanceScreensTest.messageArea(panel);
			// Waits at most 100 × 100 ms = 10 s for the end-of-validation text. If it never
			// appears, the assertion below fails and prints the area's text.
			for (int i = 0; i < 100 && !area.getText().contains("验证结束"); i++)
				Thread.sleep(100); // the worker's messages reach the text area on the event thread
			assertTrue(area.getText().contains("Calculation inconsistency"), area.getText());
		} finally {
			System.clearProperty("sec.report.db");
		}
		// The database file remains after the property is cleared, so it is opened afterwards
		// through the SQLite JDBC driver.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("SELECT CIK, VENDOR, VERSION, XBRL_URL FROM SEC_VENDOR")) {
			assertTrue(rs.next());
			// Expects CIK 123 from the fixture's identifier, the vendor name and version 3.1 taken
			// from the generator comment, and the zip path as the filing URL.
			assertEquals("123|Acme Tagger|3.1|" + zipFile,
					rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
		}
	}

	/** A filing whose taxonomy declares the registrant name but that holds no such fact is still recorded. */
	@Test
	void recordsFilingWithoutRegistrantName(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		// A dei schema that declares EntityRegistrantName. The instance links to it but holds no
		// fact for it.
		Files.writeString(dir.resolve("dei.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:xbrli='http://www.xbrl.org/2003/instance'"
				+ " xmlns:dei='http://xbrl.sec.gov/dei/2014-01-31' targetNamespace='http://xbrl.sec.gov/dei/2014-01-31'>"
				+ "<xs:import namespace='http://www.xbrl.org/2003/instance' schemaLocation='http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd'/>"
				+ "<xs:element id='dei_EntityRegistrantName' name='EntityRegistrantName' type='xbrli:normalizedStringItemType'"
				+ " substitutionGroup='xbrli:item' xbrli:periodType='duration'/></xs:schema>");
		// Inserting a second schemaRef before the existing one brings dei.xsd into the DTS.
		Files.writeString(dir.resolve("test.xbrl"), new String(fixture("test.xbrl"), StandardCharsets.UTF_8)
				.replace("<link:schemaRef", "<link:schemaRef xlink:type=\"simple\" xlink:href=\"dei.xsd\"/><link:schemaRef"));
		String db = dir.resolve("sec.db").toString();
		System.setProperty("sec.report.db", db);
		try {
			RunOptions op = new RunOptions();
			op.entryPath = dir.resolve("test.xbrl").toString();
			op.report = new SecReport();
			new ConformanceRunner().validate(op);
		} finally {
			System.clearProperty("sec.report.db");
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("SELECT CIK, COMP FROM SEC_VENDOR")) {
			assertTrue(rs.next());
			// Concatenation would print a NULL column as the text null, so "123|" means a row
			// exists with an empty COMP.
			assertEquals("123|", rs.getString(1) + "|" + rs.getString(2));
		}
	}

	/** The single-filing screen switches the units registry check on: a mass in kg passes, a mass in metres is reported. */
	@Test
	void reportsUnitsThatTheRegistryDoesNotAllow(@TempDir Path dir) throws Exception {
		for (String f : FIXTURE)
			Files.write(dir.resolve(f), fixture(f));
		// Imports the DTR numeric types and declares Weight as massItemType, which the units
		// registry limits to mass units.
		Files.write(dir.resolve("test.xsd"), new String(fixture("test.xsd"), StandardCharsets.UTF_8).replace("</xs:schema>",
				"<xs:import namespace='http://www.xbrl.org/dtr/type/numeric' schemaLocation='http://www.xbrl.org/dtr/type/numeric-2009-12-16.xsd'/>"
						+ "<xs:element id='t_Weight' name='Weight' xmlns:num='http://www.xbrl.org/dtr/type/numeric' type='num:massItemType'"
						+ " substitutionGroup='xbrli:item' xbrli:periodType='instant'/></xs:schema>").getBytes(StandardCharsets.UTF_8));
		// Two Weight facts in the same context, one in kilograms and one in metres, so only the
		// second breaks the registry rule.
		Files.write(dir.resolve("test.xbrl"), new String(fixture("test.xbrl"), StandardCharsets.UTF_8).replace("</xbrli:xbrl>",
				"<xbrli:unit id='KG'><xbrli:measure xmlns:utr='http://www.xbrl.org/2009/utr'>utr:kg</xbrli:measure></xbrli:unit>"
						+ "<xbrli:unit id='M'><xbrli:measure xmlns:utr='http://www.xbrl.org/2009/utr'>utr:m</xbrli:measure></xbrli:unit>"
						+ "<t:Weight contextRef='I2015' unitRef='KG' decimals='0'>5</t:Weight>"
						+ "<t:Weight contextRef='I2015' unitRef='M' decimals='0'>7</t:Weight></xbrli:xbrl>").getBytes(StandardCharsets.UTF_8));
		RunOptions op = new RunOptions();
		op.entryPath = dir.resolve("test.xbrl").toString();
		String all = text(new ConformanceRunner().validate(op));
		// The report names the offending unit by its id, so M must appear and KG must not.
		assertTrue(all.contains("Numeric fact t:Weight of type {http://www.xbrl.org/dtr/type/numeric}massItemType has unit M,"), all);
		assertTrue(!all.contains("has unit KG"), all);
	}
}
