package net.obsavex.xbrl.cleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;

/** The cleaner jobs on the hand-made report in src/test/resources/cleaner (role 110000). */
class CasCleanerTest {
    static final String ROLE = "http://example.com/role/";

    static XbrlInstance load(String name) throws Exception {
        String f = new File(CasCleanerTest.class.getResource("/cleaner/" + name).toURI()).getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        return XbrlHelper.getXbrlInstance(loader.getDocument(f));
    }

    static Fact fact(XbrlInstance inst, String local) {
        for (List<Fact> facts : inst.getAllFacts(true).values())
            for (Fact f : facts)
                if (f.getName().getLocalPart().equals(local))
                    return f;
        return null;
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
        RelationshipSet pre = dts.getPresentationRelationships(ROLE + "110000");
        assertEquals(2, pre.getChildren(dts.getConcept("Assets", "http://example.com/test")).size());
        assertEquals(3, pre.getRelationships().size());
    }

    @Test
    void renameRoleURIsMovesLinksRoleTypeAndMenuToTheNewCode() throws Exception {
        XbrlInstance inst = load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        CasCleaner cleaner = new CasCleaner(inst, dts);
        Document menu = new SAXReader().read(CasCleanerTest.class.getResource("/cleaner/menu.xml"));
        cleaner.setMenuDocument(menu);
        RoleTypeRename rt = new RoleTypeRename();
        rt.setNewCode("120000");
        rt.setOldURI(ROLE + "110000");
        List<RoleTypeRename> renames = new ArrayList<>();
        renames.add(rt);

        assertNull(cleaner.renameRoleURIs(renames));
        assertEquals(0, dts.getRoleTypes().get(ROLE + "110000").length);
        assertEquals("RT_120000", dts.getRoleTypes().getSingle(ROLE + "120000").getId());
        assertEquals(0, dts.getRelationshipSets(ROLE + "A20000").size());
        assertEquals(3, dts.getPresentationRelationships(ROLE + "120000").getRelationships().size());
        assertEquals(2, dts.getRelationshipSets(ROLE + "120000").size());
        assertEquals(ROLE + "120000", menu.getRootElement().element("item").attributeValue("roleURI"));
    }
}
