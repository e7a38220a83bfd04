package net.obsavex.xbrl.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.messages.CalcDetail;

/**
 * The CAS rules on extensions in src/test/resources/filing: hz.xsd of a stand-in 2010 base (cas.xsd), hz15.xsd of a
 * stand-in 2015 base (cas15.xsd) with two roles of code 110000.
 */
class CasProcessorTest {

    /** The texts of the messages with the id that the rules of a disclosure system send on a schema. */
    static List<String> messages(DisclosureSystemType system, String schema, String id) throws Exception {
        String f = new File(CasProcessorTest.class.getResource("/filing/" + schema).toURI()).getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        List<String> found = new ArrayList<>();
        IFilingProcessor prc = system.createProcessor();
        prc.setHandlerContext(new HandlerContext() {
            @Override
            public void sendMessage(XbrlMessage message) {
                if (id.equals(message.getId()))
                    found.add(message.getMessage());
            }
        });
        prc.process(loader.getActiveDTS());
        return found;
    }

    @Test
    void rule1611NamesTheBaseConceptWithTheSameLabelAndNotTheExtensionConceptItself() throws Exception {
        List<String> found = messages(DisclosureSystemType.CAS, "hz.xsd", "16.1.1");
        assertEquals(1, found.size(), found.toString());
        assertTrue(found.get(0).endsWith("：1:礼品卡[cas:PrepaidGiftCards]"), found.get(0));
    }

    @Test
    void rule516FindsARootInTheSecondBaseRoleOfTheSameCode() throws Exception {
        // the root BankStatementAbstract of role 110000/610001 stands in the bnk role 110000 of the base
        List<String> found = messages(DisclosureSystemType.CAS2015, "hz15.xsd", "516");
        assertEquals(0, found.size(), found.toString());
    }

    @Test
    void rule2081ChecksTheCalculationRoleWithASuffixInThePresentationOfItsMainRole() throws Exception {
        // role 1100001 has no presentation set of its own; role 110000 of src/test/resources/cleaner has Cash under
        // Assets. Assets 90 is the sum -30 were Cash 60 added instead of subtracted.
        String f = new File(CasProcessorTest.class.getResource("/cleaner/test.xbrl").toURI()).getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(f));
        Map<String, Fact> facts = new HashMap<>();
        for (List<Fact> list : inst.getAllFacts(true).values())
            for (Fact fact : list)
                facts.put(fact.getName().getLocalPart(), fact);
        CalcDetail detail = new CalcDetail("http://example.com/role/1100001", facts.get("Assets"), new BigDecimal(-30));
        detail.addContribution(facts.get("Cash"), new BigDecimal(-1));
        List<String> ids = new ArrayList<>();
        CasProcessor prc = new CasProcessor(DisclosureSystemType.CAS);
        prc.setHandlerContext(new HandlerContext() {
            @Override
            public void sendMessage(XbrlMessage message) {
                ids.add(message.getId());
            }
        });
        prc.dts = inst.getOwnerDTS();
        new CalcNegationChecker(prc, Collections.singletonList(detail)).checkCalcContributions();
        assertEquals(List.of("20.8.1"), ids);
    }
}
