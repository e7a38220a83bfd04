/*
 * Runs the filing rules of a disclosure system over the sample report and checks which rule ids
 * they raise. The two-argument `run` does the work. It loads the instance, makes a processor from
 * the system name and records the id of every message sent to its handler context. Then it sets
 * the extend mode from the instance and processes. The last test subclasses `BaseFilingProcessor`
 * directly to see how a rule that throws is reported.
 */
package net.obsavex.xbrl.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;

/** Filing rules by disclosure system, run as ConformanceRunner does, on src/test/resources/cleaner. */
class DisclosureSystemTypeTest {

    static List<String> run(String system) throws Exception {
        // The resource URL becomes an absolute file path, because the loader takes a path string
        // and is later asked for the document under that same string.
        return run(system, new File(DisclosureSystemTypeTest.class.getResource("/cleaner/test.xbrl").toURI()).getAbsolutePath());
    }

    static List<String> run(String system, String f) throws Exception {
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        // `getDocument` is given exactly the string passed to `load`, so the lookup matches what
        // was loaded.
        XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(f));
        List<String> ids = new ArrayList<>();
        IFilingProcessor prc = DisclosureSystemType.tryParse(system).createProcessor();
        // Only ids are kept; levels and texts are dropped, so the assertions compare rule ids
        // alone.
        prc.setHandlerContext(new HandlerContext() {
            @Override
            public void sendMessage(XbrlMessage message) {
                ids.add(message.getId());
            }
        });
        // The extend mode is worked out from the loaded instance and must be set before `process`
        // runs the rules.
        prc.setExtendMode(prc.checkExtendMode(instance));
        prc.process(instance, true);
        return ids;
    }

    @Test
    void casAndSasacRulesReportTheFaultsOfTheReport() throws Exception {
        List<String> cas = run("cas");
        assertTrue(cas.contains("26.4.1.1"), cas.toString()); // role URI not in the CAS form
        assertTrue(cas.contains("11.2"), cas.toString()); // no balance sheet presentation
        assertTrue(cas.contains("14.5"), cas.toString()); // entity identifier "123" is not 9 long
        // The CAS2015 name raises the same role URI rule as "cas".
        assertTrue(run("CAS2015").contains("26.4.1.1"));

        List<String> sasac = run("SASAC");
        assertTrue(sasac.contains("30.1.1"), sasac.toString()); // context I2015b is a dateTime
        // The CAS role URI rule is not part of what SASAC raises.
        assertFalse(sasac.contains("26.4.1.1"));
    }

    @Test
    void ifrsRulesTakeTheDigitsThatDecimalsAllows(@TempDir Path dir) throws Exception {
        // Cash 60.50 with decimals 1: only the 0 after the one decimal allowed must be zero
        Path src = Paths.get(DisclosureSystemTypeTest.class.getResource("/cleaner/test.xbrl").toURI()).getParent();
        // All six files of the report are copied, so the instance's relative references still
        // resolve in the temp directory. Each literal match of the cash fact is rewritten as it
        // passes through.
        for (String n : new String[] { "test.xbrl", "test.xsd", "test_pre.xml", "test_cal.xml", "test_lab_cn.xml", "test_lab_en.xml" })
            Files.write(dir.resolve(n), new String(Files.readAllBytes(src.resolve(n)), StandardCharsets.UTF_8)
                    .replace("decimals=\"0\">60<", "decimals=\"1\">60.50<").getBytes(StandardCharsets.UTF_8));
        List<String> ifrs = run("IFRS", dir.resolve("test.xbrl").toString());
        // With decimals 1, the value 60.50 must not raise rule 10226.
        assertFalse(ifrs.contains("10226"), ifrs.toString());
    }

    @Test
    void aRuleThatThrowsIsReportedAsAnError() {
        // the id is the processor's catalog: ConformanceRunner's collector reads the id of every message
        List<String> sent = new ArrayList<>();
        // `processInstance` throws at once, so the null instance passed below is never read and
        // only the processor's handling of the exception is exercised.
        IFilingProcessor prc = new BaseFilingProcessor(DisclosureSystemType.CAS) {
            @Override
            protected void processInstance(XbrlInstance inst) {
                throw new NullPointerException();
            }
        };
        prc.setHandlerContext(new HandlerContext() {
            @Override
            public void sendMessage(XbrlMessage message) {
                // Id and level are joined with a space, so a message with id FILING and level
                // Error is recorded as "FILING Error".
                sent.add(message.getId() + " " + message.getLevel());
            }
        });
        prc.process((XbrlInstance) null, false);
        // Exactly one message is expected: the thrown exception turns into a single FILING error.
        assertEquals(List.of("FILING Error"), sent);
    }
}
