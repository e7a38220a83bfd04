/*
 * Runs CasCleaner jobs on a small hand-made report and its taxonomy and checks the DTS and the
 * instance afterwards. The jobs are bug fixing, cleaning in default and reuse mode, role URI
 * renaming in both forms, concept renaming and removal, decimals adjustment, history import, arc
 * order updating and pairing of role URIs. Tests that need a variant of the report copy the
 * fixture files into a JUnit temp directory through one of the two loadCopy overloads, editing the
 * text on the way, and load that copy. The other tests load the fixture in place.
 */
package net.obsavex.xbrl.cleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.filing.ExtendMode;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;
import system.util.Pair;

/** The cleaner jobs on the hand-made report in src/test/resources/cleaner (role 110000). */
class CasCleanerTest {
    /**
     * Prefix of the fixture's role URIs; a six-digit code such as 110000 completes one.
     */
    static final String ROLE = "http://example.com/role/";

    /**
     * Finds the named fixture on the test classpath, loads it by absolute file path and returns
     * the instance of the loaded document.
     */
    static XbrlInstance load(String name) throws Exception {
        String f = new File(CasCleanerTest.class.getResource("/cleaner/" + name).toURI()).getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        return XbrlHelper.getXbrlInstance(loader.getDocument(f));
    }

    /**
     * Returns the first fact whose local name matches, ignoring its namespace, or null, which the
     * removal checks rely on; facts are visited in the order getAllFacts gives.
     */
    static Fact fact(XbrlInstance inst, String local) {
        for (List<Fact> facts : inst.getAllFacts(true).values())
            for (Fact f : facts)
                if (f.getName().getLocalPart().equals(local))
                    return f;
        return null;
    }

    /** The report of src/test/resources/cleaner copied into dir, each file through edit, and loaded. */
    static XbrlInstance loadCopy(Path dir, UnaryOperator<String> edit, String... names) throws Exception {
        // The fixture directory is that of test.xbrl; only the named files are copied and each
        // passes through the same edit, so a replacement takes effect in any listed file whose
        // text contains it.
        Path src = Paths.get(CasCleanerTest.class.getResource("/cleaner/test.xbrl").toURI()).getParent();
        for (String n : names)
            Files.write(dir.resolve(n), edit.apply(new String(Files.readAllBytes(src.resolve(n)), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
        // Loading from dir makes relative hrefs resolve to the copied files and to any extra file
        // a test wrote there before.
        String f = dir.resolve("test.xbrl").toString();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        return XbrlHelper.getXbrlInstance(loader.getDocument(f));
    }

    @Test
    void bugFixMergesTheDuplicateContextAndDropsTheDuplicateArc() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = CasCleaner.create(inst, dts);
        assertTrue(cleaner.bugFix());
        // 2016-01-01T00:00:00 is the same instant as 2015-12-31: I2015b goes, its fact moves over
        assertNull(inst.getContext("I2015b"));
        assertEquals("I2015", fact(inst, "Receivables").getContextRef());
        // Only the duplicate arc goes: Assets keeps two presentation children and the role keeps
        // three relationships in all.
        RelationshipSet pre = dts.getPresentationRelationships(ROLE + "110000");
        assertEquals(2, pre.getChildren(dts.getConcept("Assets", "http://example.com/test")).size());
        assertEquals(3, pre.getRelationships().size());
    }

    @Test
    void bugFixKeepsTheContextElementOfANotAllArc(@TempDir Path dir) throws Exception {
        // a definition linkbase: Assets notAll Table (a hypercube), contextElement segment
        Files.write(dir.resolve("test_def.xml"), ("<link:linkbase xmlns:link=\"http://www.xbrl.org/2003/linkbase\" "
                + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xbrldt=\"http://xbrl.org/2005/xbrldt\"><link:definitionLink "
                + "xlink:type=\"extended\" xlink:role=\"" + ROLE + "110000\"><link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Assets\" "
                + "xlink:label=\"A\"/><link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Table\" xlink:label=\"T\"/><link:definitionArc "
                + "xlink:type=\"arc\" xlink:arcrole=\"http://xbrl.org/int/dim/arcrole/notAll\" xlink:from=\"A\" xlink:to=\"T\" order=\"1\" "
                + "xbrldt:contextElement=\"segment\"/></link:definitionLink></link:linkbase>").getBytes(StandardCharsets.UTF_8));
        // Start of the calculation linkbaseRef; the edit puts a linkbaseRef to test_def.xml, with
        // the definition role and linkbase arcrole, in front of it, so both references stay.
        String cal = "<link:linkbaseRef xlink:type=\"simple\" xlink:href=\"test_cal.xml\"";
        // The second replacement only matches where t_Unused is declared, adding the abstract
        // hypercube t_Table just before it.
        XbrlInstance inst = loadCopy(dir, s -> s.replace(cal, cal.replace("test_cal", "test_def") + " xlink:role=\""
                + "http://www.xbrl.org/2003/role/definitionLinkbaseRef\" xlink:arcrole=\"http://www.w3.org/1999/xlink/properties/linkbase\"/>" + cal)
                .replace("<xs:element id=\"t_Unused\"", "<xs:element id=\"t_Table\" name=\"Table\" type=\"xbrli:stringItemType\" "
                        + "substitutionGroup=\"xbrldt:hypercubeItem\" abstract=\"true\" xbrli:periodType=\"duration\" "
                        + "xmlns:xbrldt=\"http://xbrl.org/2005/xbrldt\"/><xs:element id=\"t_Unused\""),
                "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml");
        TaxonomySet dts = inst.getOwnerDTS();
        // bugFix's result is not checked here; the test only needs the notAll arc to come through
        // with its contextElement attribute.
        CasCleaner.create(inst, dts).bugFix();
        // The definition linkbase is looked up in the DTS by the copy's path and serialised, so
        // the check sees the document as bugFix left it.
        String def = ((XbrlDocument) dts.getDocument(dir.resolve("test_def.xml").toString())).getOuterXml();
        assertTrue(def.contains("xbrldt:contextElement=\"segment\""), def);
    }

    @Test
    void cleanRemovesTheUnusedConceptAndRoleTypeAndNamesTheUnitAfterItsCurrency() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        // Removal only touches what is unused: t_Name and the 110000 role type, both in use, stay.
        assertTrue(CasCleaner.create(inst, dts).clean());
        assertNull(dts.getConceptById("t_Unused"));
        assertEquals(0, dts.getRoleTypes().get(ROLE + "990000").length);
        assertTrue(dts.getConceptById("t_Name") != null && dts.getRoleTypes().get(ROLE + "110000").length == 1);
        // Cash's unit now bears the currency-based id U_RMB, and the instance is left with one
        // unit.
        assertEquals("U_RMB", fact(inst, "Cash").getUnitRef());
        assertEquals(1, inst.getUnits().size());
        // the two Assets -> Cash arcs of one link (an XLink error) now end at two locators
        for (ExtendedLink link : dts.getPresentationRelationships(ROLE + "110000").getExtendedLinks())
            assertEquals(4, link.getArcs().stream().map(a -> a.getFrom() + " " + a.getTo()).distinct().count());
    }

    @Test
    void cleanMovesAFactToAContextOfItsPeriodTypePastAFactWhoseContextIsMissing(@TempDir Path dir) throws Exception {
        // Assets points at no context; Name (a duration) stands in the instant context I2015
        XbrlInstance inst = loadCopy(dir, s -> s.replace("<t:Assets contextRef=\"I2015\"", "<t:Assets contextRef=\"I2014\"")
                .replace("<t:Name contextRef=\"D2015\"", "<t:Name contextRef=\"I2015\""),
                "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml");
        // clean must move Name to D2015, the duration context, without being stopped by Assets,
        // which stays on the undefined I2014.
        assertTrue(CasCleaner.create(inst, inst.getOwnerDTS()).clean());
        assertEquals("D2015", fact(inst, "Name").getContextRef());
        assertEquals("I2014", fact(inst, "Assets").getContextRef());
    }

    @Test
    void cleanInReuseModeKeepsALabelRoleInUseAndEmptiesALinkWithoutArcs(@TempDir Path dir) throws Exception {
        // a label role of the report's own (role/short), preferred by an arc; a presentation link of locators only
        String shortRole = "http://example.com/role/short";
        // The edits add a label role type for role/short before the 990000 role type and a roleRef
        // to it before each labelLink. They also move the Chinese 资产 label into that role and make
        // the Assets arc of order 1 prefer it. Last, they append a presentation link of role
        // 110000 with locators c and n but no arcs.
        XbrlInstance inst = loadCopy(dir, s -> s
                .replace("<link:roleType roleURI=\"" + ROLE + "990000\"", "<link:roleType roleURI=\"" + shortRole
                        + "\" id=\"RT_short\"><link:definition>Short</link:definition><link:usedOn>link:label</link:usedOn>"
                        + "</link:roleType><link:roleType roleURI=\"" + ROLE + "990000\"")
                .replace("<link:labelLink", "<link:roleRef roleURI=\"" + shortRole
                        + "\" xlink:type=\"simple\" xlink:href=\"test.xsd#RT_short\"/><link:labelLink")
                .replace("http://www.xbrl.org/2003/role/label\" xml:lang=\"zh-CN\">资产", shortRole + "\" xml:lang=\"zh-CN\">资产")
                .replace("xlink:to=\"Assets\" order=\"1\"", "xlink:to=\"Assets\" order=\"1\" preferredLabel=\"" + shortRole + "\"")
                .replace("</link:presentationLink>", "</link:presentationLink><link:presentationLink xlink:type=\"extended\" "
                        + "xlink:role=\"" + ROLE + "110000\"><link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Cash\" "
                        + "xlink:label=\"c\"/><link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Name\" xlink:label=\"n\"/>"
                        + "</link:presentationLink>"),
                "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = CasCleaner.create(inst, dts);
        cleaner.setExtendMode(ExtendMode.Reuse);
        cleaner.clean();
        String lab = ((XbrlDocument) dts.getDocument(dir.resolve("test_lab_cn.xml").toString())).getOuterXml();
        // The short role stays in use through preferredLabel, so the label in it, its roleRef and
        // its role type in the xsd all survive clean.
        assertTrue(lab.contains(">资产<") && lab.contains("roleURI=\"" + shortRole + "\""));
        XbrlSchema xsd = (XbrlSchema) dts.getDocument(dir.resolve("test.xsd").toString());
        assertTrue(xsd.getRoleTypes().stream().anyMatch(rt -> rt.getRoleURI().equals(shortRole)));
        String pre = ((XbrlDocument) dts.getDocument(dir.resolve("test_pre.xml").toString())).getOuterXml();
        assertFalse(pre.contains("xlink:label=\"c\"") || pre.contains("xlink:label=\"n\""));
    }

    @Test
    void renameRoleURIsMovesLinksRoleTypeAndMenuToTheNewCode() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = new CasCleaner(inst, dts);
        // The menu document is handed to the cleaner so renameRoleURIs also rewrites roleURI
        // attributes in it.
        Document menu = new SAXReader().read(CasCleanerTest.class.getResource("/cleaner/menu.xml"));
        cleaner.setMenuDocument(menu);
        RoleTypeRename rt = new RoleTypeRename();
        rt.setNewCode("120000");
        rt.setOldURI(ROLE + "110000");
        List<RoleTypeRename> renames = new ArrayList<>();
        renames.add(rt);

        // The test expects null from a rename that goes through.
        assertNull(cleaner.renameRoleURIs(renames));
        assertEquals(0, dts.getRoleTypes().get(ROLE + "110000").length);
        // The moved role type gets an id built from the new code, RT_120000.
        assertEquals("RT_120000", dts.getRoleTypes().getSingle(ROLE + "120000").getId());
        assertEquals(0, dts.getRelationshipSets(ROLE + "A20000").size());
        assertEquals(3, dts.getPresentationRelationships(ROLE + "120000").getRelationships().size());
        // Both the presentation and the calculation relationship sets of the fixture move with the
        // role, three presentation relationships among them.
        assertEquals(2, dts.getRelationshipSets(ROLE + "120000").size());
        assertEquals(ROLE + "120000", menu.getRootElement().element("item").attributeValue("roleURI"));
    }

    @Test
    void renameRoleURIsSwapsTwoCodesInTheMenuAsInTheTaxonomy(@TempDir Path dir) throws Exception {
        // the calculation link in a role of its own, 210000 (the role type that was 990000)
        XbrlInstance inst = loadCopy(dir, (n, t) -> n.equals("test_cal.xml") ? t.replace("110000", "210000") : t.replace("990000", "210000"));
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = new CasCleaner(inst, dts);
        Document menu = DocumentHelper.parseText("<menu><item roleURI=\"" + ROLE + "110000\"/><item roleURI=\"" + ROLE + "210000\"/></menu>");
        cleaner.setMenuDocument(menu);
        List<RoleTypeRename> renames = new ArrayList<>();
        // The two renames swap 110000 and 210000; applied one after the other to the results, the
        // second would send the first's links back to 110000, yet the checks expect presentation
        // in 210000 and calculation in 110000.
        for (String[] codes : new String[][] { { "110000", "210000" }, { "210000", "110000" } }) {
            RoleTypeRename rt = new RoleTypeRename();
            rt.setOldURI(ROLE + codes[0]);
            rt.setNewCode(codes[1]);
            renames.add(rt);
        }

        assertNull(cleaner.renameRoleURIs(renames));
        assertEquals(3, dts.getPresentationRelationships(ROLE + "210000").getRelationships().size());
        assertEquals(2, dts.getRelationshipSet(QNameConstants.calculationLink, ROLE + "110000").getRelationships().size());
        List<Element> items = menu.getRootElement().elements();
        assertEquals(ROLE + "210000", items.get(0).attributeValue("roleURI"));
        assertEquals(ROLE + "110000", items.get(1).attributeValue("roleURI"));
    }

    /** Loads a copy of the report in dir, each file's text passed through edit(name, text). */
    static XbrlInstance loadCopy(Path dir, BinaryOperator<String> edit) throws Exception {
        Path src = Paths.get(CasCleanerTest.class.getResource("/cleaner/test.xbrl").toURI()).getParent();
        // All six fixture files are copied; passing the file name lets an edit target a single
        // file, as the swap test does with test_cal.xml.
        for (String n : new String[] { "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml" })
            Files.write(dir.resolve(n), edit.apply(n, new String(Files.readAllBytes(src.resolve(n)), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
        String f = dir.resolve("test.xbrl").toString();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        return XbrlHelper.getXbrlInstance(loader.getDocument(f));
    }

    @Test
    void renameRoleURI2013InsertsTheEmptyMiddleCodeIntoTwoCodeRoles(@TempDir Path dir) throws Exception {
        // the report with its role in the two-code form http://example.com/role/cas/110000/610000
        XbrlInstance inst = loadCopy(dir, (n, t) -> t.replace(ROLE + "110000", ROLE + "cas/110000/610000"));
        TaxonomySet dts = inst.getOwnerDTS();

        // The 2013 form puts 000000 between the two codes: cas/110000/610000 becomes
        // cas/110000/000000/610000.
        String role2013 = ROLE + "cas/110000/000000/610000";
        // renameRoleURI2013 returns a map from old to new role URI; the role type keeps its id
        // RT_110000 and the presentation links move with the URI.
        assertEquals(role2013, CasCleaner.create(inst, dts).renameRoleURI2013().get(ROLE + "cas/110000/610000"));
        assertEquals("RT_110000", dts.getRoleTypes().getSingle(role2013).getId());
        assertEquals(3, dts.getPresentationRelationships(role2013).getRelationships().size());
    }

    @Test
    void changeConceptsRenamesTheConceptItsFactsAndLocatorsAndRemoveConceptDropsOne() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = new CasCleaner(inst, dts);
        List<Pair<String, String>> pairs = new ArrayList<>();
        // Old local name first, new second.
        pairs.add(new Pair<>("Cash", "CashOnHand"));
        assertTrue(cleaner.changeConcepts(pairs));
        String ns = "http://example.com/test";
        assertNull(dts.getConcept("Cash", ns));
        XbrlConcept cash = dts.getConcept("CashOnHand", ns);
        // The id follows the new name, t_CashOnHand, and the Cash fact is renamed with its value
        // 60 kept.
        assertEquals(cash, dts.getConceptById("t_CashOnHand"));
        assertEquals("60", fact(inst, "CashOnHand").getInnerText());
        XbrlConcept assets = dts.getConcept("Assets", ns);
        RelationshipSet cal = dts.getRelationshipSet(QNameConstants.calculationLink, ROLE + "110000");
        // The calculation locator under Assets now points at the renamed concept.
        assertEquals(cash, cal.getChildren(assets).get(0).toConcept());

        // removeConcept takes a local name and also drops the concept's facts and its calculation
        // arc, leaving Assets one child.
        assertTrue(cleaner.removeConcept("Receivables"));
        assertNull(dts.getConcept("Receivables", ns));
        assertNull(fact(inst, "Receivables"));
        assertEquals(1, cal.getChildren(assets).size());
    }

    @Test
    void changeConceptsEndsAtAnOldNameThatIsNotInTheReport() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("Missing", "Nowhere"));
        // The first pair's old name Missing is not in the report: no Nowhere concept is created,
        // yet the next pair is still applied and its id becomes t_CompanyName.
        pairs.add(new Pair<>("Name", "CompanyName"));
        assertTrue(new CasCleaner(inst, dts).changeConcepts(pairs));
        assertNull(dts.getConcept("Nowhere", "http://example.com/test"));
        assertEquals("t_CompanyName", dts.getConcept("CompanyName", "http://example.com/test").getId());
    }

    @Test
    void adjustDecimalsRaisesMonetaryFactsOfATreeToTheTwoDecimalsOfTheOthers() throws Exception {
        XbrlInstance inst = load("decimals.xbrl");
        CasCleaner cleaner = new CasCleaner(inst, inst.getOwnerDTS());
        // Adjusts the monetary facts in the tree under t_Statement of role 110000: Cash gets
        // decimals 2 and its text is padded to two fraction digits, 60 becoming 60.00.
        assertTrue(cleaner.adjustDecimals(ROLE + "110000", "t_Statement"));
        assertEquals("2", fact(inst, "Cash").getDecimals());
        assertEquals("60.00", fact(inst, "Cash").getInnerText());
        assertEquals("-1", fact(inst, "Receivables").getDecimals()); // negative decimals stay
    }

    /** Last year's report (src/test/resources/cleaner/history), zipped, concepts and relationships switched on. */
    static ImportOptions history() throws Exception {
        // The history taxonomy is zipped in memory and passed as bytes: a schema, a label linkbase
        // and a presentation linkbase.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (String n : new String[] { "old.xsd", "old_lab.xml", "old_pre.xml" }) {
                z.putNextEntry(new ZipEntry(n));
                z.write(Files.readAllBytes(Paths.get(CasCleanerTest.class.getResource("/cleaner/history/" + n).toURI())));
                z.closeEntry();
            }
        }
        ImportOptions options = new ImportOptions();
        options.setDtsBytes(zip.toByteArray());
        // Concept and relationship import are both switched on; the tests check imported concepts,
        // labels and arcs.
        options.setImportConcept(true);
        options.setImportRelaitonship(true);
        return options;
    }

    @Test
    void importHistoryCopiesConceptsLabelsAndArcsOfAnEarlierReport() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = CasCleaner.create(inst, dts);
        // last year's schema has a namespace of its own: its concepts and arcs come over by name
        assertTrue(cleaner.importHistory(history()));

        // The imported concept takes the report's namespace and the id t_Goodwill, with its
        // Chinese label 商誉.
        XbrlConcept goodwill = dts.getConceptById("t_Goodwill");
        assertEquals("http://example.com/test", goodwill.getQName().getNamespaceURI());
        assertEquals("商誉", goodwill.getLabels(dts).get(0).getInnerText());
        XbrlConcept assets = dts.getConcept("Assets", "http://example.com/test");
        RelationshipSet pre = dts.getPresentationRelationships(ROLE + "110000");
        // Compared by identity: the new Assets child must be the very concept object now in the
        // DTS.
        assertTrue(pre.getChildren(assets).stream().anyMatch(r -> r.toConcept() == goodwill));
    }

    @Test
    void importHistoryIntoAReportWithNoEnglishLabelLinkbaseCopiesTheChineseLabels(@TempDir Path dir) throws Exception {
        // The edit drops each line naming test_lab_en.xml, and that file is not copied, so the
        // report has only the Chinese label linkbase.
        XbrlInstance inst = loadCopy(dir, s -> s.replaceAll(".*test_lab_en.xml.*\n", ""),
                "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml");
        TaxonomySet dts = inst.getOwnerDTS();
        // the history's English label has no linkbase to go to and is left out
        assertTrue(CasCleaner.create(inst, dts).importHistory(history()));
        List<Label> labels = dts.getConceptById("t_Goodwill").getLabels(dts);
        assertEquals(1, labels.size());
        assertEquals("商誉", labels.get(0).getInnerText());
    }

    @Test
    void updateOrderAttributeOfArcsKeepsTheArcsThatFollowAReadOnlyArcAfterIt(@TempDir Path dir) throws Exception {
        // a base linkbase (read-only) puts Name at 5 under Assets; the report has Cash at 1 and Receivables at 7
        Files.write(dir.resolve("base_pre.xml"), ("<link:linkbase xmlns:link=\"http://www.xbrl.org/2003/linkbase\" "
                + "xmlns:xlink=\"http://www.w3.org/1999/xlink\"><link:presentationLink xlink:type=\"extended\" xlink:role=\""
                + ROLE + "110000\"><link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Assets\" xlink:label=\"A\"/>"
                + "<link:loc xlink:type=\"locator\" xlink:href=\"test.xsd#t_Name\" xlink:label=\"N\"/><link:presentationArc "
                + "xlink:type=\"arc\" xlink:arcrole=\"http://www.xbrl.org/2003/arcrole/parent-child\" xlink:from=\"A\" "
                + "xlink:to=\"N\" order=\"5\"/></link:presentationLink></link:linkbase>").getBytes(StandardCharsets.UTF_8));
        String pre = "<link:linkbaseRef xlink:type=\"simple\" xlink:href=\"test_pre.xml\"";
        // The base linkbaseRef is closed with /> and put before the report's own presentation
        // reference, and Receivables' order is raised from 2 to 7.
        XbrlInstance inst = loadCopy(dir, s -> s.replace(pre, pre.replace("test_pre", "base_pre") + "/>" + pre)
                .replace("to=\"Receivables\" order=\"2\"", "to=\"Receivables\" order=\"7\""),
                "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml");
        TaxonomySet dts = inst.getOwnerDTS();
        ((XbrlDocument) dts.getDocument(dir.resolve("base_pre.xml").toString())).setReadOnly(true);

        // The read-only arc keeps order 5; Cash stays at 1 before it, and Receivables, which
        // follows it, is renumbered to 6, the next number after 5, rather than keeping 7.
        new CasCleaner(inst, dts).updateOrderAttributeOfArcs();
        XbrlConcept assets = dts.getConcept("Assets", "http://example.com/test");
        assertEquals("[Cash 1, Name 5, Receivables 6]", dts.getPresentationRelationships(ROLE + "110000").getChildren(assets)
                .stream().map(r -> r.toConcept().getName() + " " + r.arc().getOrder().toPlainString())
                .collect(Collectors.toList()).toString());
    }

    @Test
    void isPairURIPairsARoleWithItsOneCharacterVariants() {
        // A URI pairs with itself and with itself plus one trailing character; two extra
        // characters or another code break the pair.
        assertTrue(CasCleaner.isPairURI(ROLE + "110000", ROLE + "110000a"));
        assertTrue(CasCleaner.isPairURI(ROLE + "110000", ROLE + "110000"));
        assertFalse(CasCleaner.isPairURI(ROLE + "110000", ROLE + "110000ab"));
        assertFalse(CasCleaner.isPairURI(ROLE + "110000", ROLE + "120000"));
    }
}
