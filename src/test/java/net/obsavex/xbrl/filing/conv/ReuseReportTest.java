/*
 * Converts a reuse report to CAS role codes and checks what lands in its output directory. Each
 * test copies fixture files into a temp directory, configures a `ReuseReport`, adds one role
 * rename and calls `convert`. The first test reads `menu.xml` from the base directory. It checks
 * the rewritten menu and schema, that the source files are left alone, and then reloads the
 * converted instance to inspect its roles. The second test supplies the menu as bytes instead of a
 * file and checks that it is still written into output.
 */
package net.obsavex.xbrl.filing.conv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

/** A reuse report (src/test/resources/reuse) converted to CAS roles, as ReuseChangePanel runs it. */
class ReuseReportTest {

    @Test
    void convertMovesTheRoleToCasCodesInOutputAndInlinesTheEntryPoint(@TempDir Path dir) throws Exception {
        Path src = Paths.get(ReuseReportTest.class.getResource("/reuse/menu.xml").toURI()).getParent();
        // `menu.xml` is copied here, so the menu comes from the base directory; the second test
        // leaves it out.
        for (String n : new String[] { "report.xbrl", "ext.xsd", "ext_pre.xml", "ep.xsd", "core.xsd", "menu.xml" })
            Files.copy(src.resolve(n), dir.resolve(n));
        ReuseReport report = new ReuseReport();
        report.setChangeMenu(true);
        report.setReportBaseDir(dir.toString());
        // The expected role URI below carries two code segments, 600010 and 610004.
        report.setCodeLevel(2);
        convertBalanceSheet(report);

        // The rename asks for [610000], yet the converted role URI ends in 610004; these
        // assertions pin that result.
        String table = "http://example.com/role/cas/600010/610004";
        File out = dir.resolve("output").toFile();
        String menu = new String(Files.readAllBytes(new File(out, "menu.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(menu.contains("roleURI=\"" + table + "\""), menu);
        String ext = new String(Files.readAllBytes(new File(out, "ext.xsd").toPath()), StandardCharsets.UTF_8);
        // The output schema points at `core.xsd` directly and no longer names the entry point
        // `ep.xsd`.
        assertTrue(ext.contains("schemaLocation=\"core.xsd\"") && !ext.contains("ep.xsd"), ext);
        // The source schema in the base directory still names `ep.xsd`, so `convert` writes its
        // changes only under output.
        assertTrue(new String(Files.readAllBytes(dir.resolve("ext.xsd")), StandardCharsets.UTF_8).contains("ep.xsd"));

        String inst = new File(out, "report.xbrl").getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(inst);
        TaxonomySet dts = loader.getActiveDTS();
        // After conversion the old role URI has no role type left in the reloaded DTS.
        assertEquals(0, dts.getRoleTypes().get("http://example.com/role/110000").length);
        // Both presentation relationships of the balance sheet now sit under the new role.
        assertEquals(2, dts.getPresentationRelationships(table).getRelationships().size());
        // The new definition text joins the final code, a Chinese label and the old English name.
        assertEquals("[610004] 详细披露 - Balance sheet", dts.getRoleTypes().getSingle(table).getDefinitionText());
    }

    @Test
    void convertWritesTheMenuGivenAsBytesIntoOutput(@TempDir Path dir) throws Exception {
        Path src = Paths.get(ReuseReportTest.class.getResource("/reuse/menu.xml").toURI()).getParent();
        // `menu.xml` is not copied here; it is given as bytes a few lines down.
        for (String n : new String[] { "report.xbrl", "ext.xsd", "ext_pre.xml", "ep.xsd", "core.xsd" })
            Files.copy(src.resolve(n), dir.resolve(n));
        ReuseReport report = new ReuseReport();
        report.setChangeMenu(true);
        report.setMenuBytes(Files.readAllBytes(src.resolve("menu.xml")));
        report.setReportBaseDir(dir.toString());
        convertBalanceSheet(report);

        String menu = new String(Files.readAllBytes(dir.resolve("output").resolve("menu.xml")), StandardCharsets.UTF_8);
        assertTrue(menu.contains("roleURI=\"http://example.com/role/cas/600010/610004\""), menu);
    }

    /** Renames the balance sheet role to [610000] and converts. */
    private static void convertBalanceSheet(ReuseReport report) throws Exception {
        // The callback discards progress text; it is set before `convert`, which reports through
        // it.
        report.setCallback(text -> { });
        RoleTypeRename rename = new RoleTypeRename();
        rename.setNewCode("[610000]");
        rename.setOldURI("http://example.com/role/110000");
        rename.setOldDefinition("[110000] Balance sheet");
        // The rename only takes effect once `convert` reads the ordered list.
        report.getOrderedRoleURIs().add(rename);
        report.convert();
    }
}
