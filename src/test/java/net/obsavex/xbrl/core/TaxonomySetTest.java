/*
 * Checks that a small taxonomy loads from a folder or from inside a jar, and that it answers
 * questions about concepts, roles, labels and the presentation and calculation networks. It also
 * checks that a label added in memory is saved to disk and seen on reload, and that a deep purge
 * on a cyclic network removes everything. Tests that write files first copy the fixtures to a
 * JUnit temp folder. check and labelOf are shared read helpers; addLabel is the write path that
 * the save loop in fromFiles relies on.
 */
package net.obsavex.xbrl.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A small taxonomy loads from files, answers, and an edit is in the saved files. */
class TaxonomySetTest {
	/**
	 * Target namespace of the basic fixture schema, used for every lookup by local name.
	 */
	static final String T = "http://example.com/test";
	static final File FIXTURES = new File("src/test/resources/fixtures/basic");

	@Test
	void fromFiles(@TempDir Path dir) throws Exception {
		// The copy keeps the saves below and the edits in deepPurgeOnCycle away from the fixture
		// folder.
		FileUtils.copyDirectory(FIXTURES, dir.toFile());
		XbrlLoader loader = new XbrlLoader();
		// The Collector gathers load errors; the empty-list check below makes any loading problem
		// fail the test.
		XbrlInstanceTest.Collector c = new XbrlInstanceTest.Collector();
		loader.load(new File(dir.toFile(), "test.xsd").getPath(), null, c);
		TaxonomySet dts = loader.getActiveDTS();
		assertEquals(List.of(), c.errors);
		check(dts);

		XbrlConcept statement = dts.getConcept("Statement", T);
		addLabel(dts, statement, "Statement of position");
		// Only documents that are both modified and writable are saved, each back to its own URI,
		// so the label file is rewritten and the other documents are left alone.
		for (IXbrlDocument doc : dts.getDocuments())
			if (doc.isModified() && !doc.isReadOnly())
				doc.save(new File(doc.getDocUri()).getPath());
		String lab = FileUtils.readFileToString(new File(dir.toFile(), "test_lab.xml"), StandardCharsets.UTF_8);
		assertTrue(lab.contains("Statement of position"), lab);

		// A new loader re-reads from disk, so the label found proves it was saved.
		XbrlLoader again = new XbrlLoader();
		again.load(new File(dir.toFile(), "test.xsd").getPath());
		assertEquals("Statement of position", labelOf(again.getActiveDTS(), "Statement"));
	}

	/** A schema in a jar imports one from a sibling folder ("../"). */
	@Test
	void fromJarWithParentImport(@TempDir Path dir) throws Exception {
		File jar = new File(dir.toFile(), "t.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File f : FIXTURES.listFiles()) {
				// All fixture files go under basic/ and the entry schema under entry/, so
				// "../basic/test.xsd" must be resolved inside the jar.
				out.putNextEntry(new ZipEntry("basic/" + f.getName()));
				out.write(FileUtils.readFileToByteArray(f));
			}
			out.putNextEntry(new ZipEntry("entry/entry.xsd"));
			out.write(("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='http://example.com/entry'>"
					+ "<xs:import namespace='" + T + "' schemaLocation='../basic/test.xsd'/></xs:schema>").getBytes(StandardCharsets.UTF_8));
		}
		XbrlLoader loader = new XbrlLoader();
		// A jar: URL with "!/" names the entry inside the archive as the load target.
		loader.load("jar:" + jar.toURI() + "!/entry/entry.xsd");
		assertNotNull(loader.getActiveDTS().getConcept("Assets", T));
	}

	private static void check(TaxonomySet dts) {
		XbrlConcept assets = dts.getConcept("Assets", T);
		assertNotNull(assets);
		// Lookup by namespace and local name and lookup by prefixed name must return the same
		// object.
		assertSame(assets, dts.getConcept("t:Assets"));
		assertEquals("Cash", dts.getConceptById("t_Cash").getName());
		assertEquals(PeriodType.Instant, assets.getPeriodType());
		assertEquals(BalanceType.Debit, assets.getBalance());
		assertTrue(assets.isMonetaryItem());
		assertFalse(dts.getConcept("Name", T).isNumeric());
		assertNotNull(dts.getRoleTypes().get("http://example.com/role/BS"));
		assertEquals("资产", labelOf(dts, "Assets", "zh-CN"));

		RelationshipSet pre = dts.getPresentationRelationships("http://example.com/role/BS");
		// Statement is the only root of the BS presentation network.
		assertEquals(List.of(dts.getConcept("Statement", T)), pre.getRootNodes());
		List<String> kids = new ArrayList<>();
		for (Relationship r : pre.getChildren(assets))
			kids.add(r.toConcept().getName());
		// Child order is checked as well as membership: Cash before Receivables.
		assertEquals(List.of("Cash", "Receivables"), kids);

		RelationshipSet cal = dts.getRelationshipSet(QNameConstants.calculationLink, "http://example.com/role/BS");
		List<Relationship> sums = cal.getEffectiveChildren(assets);
		assertEquals(2, sums.size());
		// The arc is cast to CalculationArc to read the weight of the first summation child,
		// expected to be 1.
		assertEquals(1, ((CalculationArc) sums.get(0).arc()).getWeight().intValue());
	}

	/**
	 * Returns the inner text of the first label whose language matches, "en" when no language is
	 * given, or null when none matches.
	 */
	private static String labelOf(TaxonomySet dts, String name, String... lang) {
		for (Label l : dts.getConcept(name, T).getLabels(dts))
			if (l.getLang().equals(lang.length == 0 ? "en" : lang[0]))
				return l.getInnerText();
		return null;
	}

	/** As the parts add a label: a loc, a label resource and an arc in an editable label link. */
	private static void addLabel(TaxonomySet dts, XbrlConcept concept, String text) {
		// The loop keeps overwriting el, so the last label link in a writable document is used.
		ExtendedLink el = null;
		for (RelationshipSet rs : dts.getLabelRelationships())
			for (ExtendedLink l : rs.getExtendedLinks())
				if (!l.getOwnerDocument().isReadOnly())
					el = l;
		// The summary supplies xlink labels not yet used in the link, so the new loc and resource
		// do not clash with existing ones.
		ExtendedLinkSummary link = new ExtendedLinkSummary(el, dts);
		Loc from = el.createLoc(concept, link.getNextLabel(concept.getName()));
		el.appendChild(from);
		String to = link.getNextLabel("lbl_" + concept.getName());
		Resource lab = el.createResource(QNameConstants.label, to, "http://www.xbrl.org/2003/role/label");
		lab.setAttribute(QNameConstants.xmlLang, "en");
		lab.appendChild(el.getOwnerDocument().createTextNode(text));
		el.appendChild(lab);
		Arc arc = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
		arc.setAttribute(QNameConstants.xlinkFrom, from.getLabel());
		arc.setAttribute(QNameConstants.xlinkTo, to);
		el.appendChild(arc);
		// addRelationship records the new arc in the DTS at once, which is why the label is
		// already found without a reload.
		link.addRelationship(from, lab, arc);
		// The modified flag is what the save loop in fromFiles checks; without it the new label
		// would never reach disk.
		el.getOwnerDocument().setModified(true);
		assertEquals(text, labelOf(dts, concept.getName()));
	}

	/** A deep purge ends on a network with a directed cycle and removes the whole subtree. */
	@Test
	void deepPurgeOnCycle(@TempDir Path dir) throws Exception {
		FileUtils.copyDirectory(FIXTURES, dir.toFile());
		File pre = new File(dir.toFile(), "test_pre.xml");
		// The added arc makes Cash a parent of Statement and closes a cycle through Assets. The
		// network then holds 4 relationships: Statement–Assets, Assets–Cash, Assets–Receivables
		// and Cash–Statement.
		FileUtils.writeStringToFile(pre, FileUtils.readFileToString(pre, StandardCharsets.UTF_8).replace("</link:presentationLink>",
				"<link:presentationArc xlink:type='arc' xlink:arcrole='http://www.xbrl.org/2003/arcrole/parent-child' xlink:from='Cash' xlink:to='Statement' order='1'/></link:presentationLink>"),
				StandardCharsets.UTF_8);
		XbrlLoader loader = new XbrlLoader();
		loader.load(new File(dir.toFile(), "test.xsd").getPath());
		TaxonomySet dts = loader.getActiveDTS();
		RelationshipSet rs = dts.getPresentationRelationships("http://example.com/role/BS");
		assertEquals(4, rs.getRelationships().size());
		// A deep purge from Assets must stop on the cycle and still remove all 4 relationships,
		// leaving an empty list.
		rs.purgeOrProhibitTarget(dts.getConcept("Assets", T), true);
		assertEquals(List.of(), rs.getRelationships());
	}
}
