package net.obsavex.xbrl.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;

/** The CAS rules on an extension (src/test/resources/filing/hz.xsd) of a stand-in 2010 base (cas.xsd). */
class CasProcessorTest {

    @Test
    void rule1611NamesTheBaseConceptWithTheSameLabelAndNotTheExtensionConceptItself() throws Exception {
        String f = new File(CasProcessorTest.class.getResource("/filing/hz.xsd").toURI()).getAbsolutePath();
        XbrlLoader loader = new XbrlLoader();
        loader.load(f);
        List<String> found = new ArrayList<>();
        IFilingProcessor prc = DisclosureSystemType.CAS.createProcessor();
        prc.setHandlerContext(new HandlerContext() {
            @Override
            public void sendMessage(XbrlMessage message) {
                if ("16.1.1".equals(message.getId()))
                    found.add(message.getMessage());
            }
        });
        prc.process(loader.getActiveDTS());
        assertEquals(1, found.size(), found.toString());
        assertEquals(true, found.get(0).endsWith("：1:礼品卡[cas:PrepaidGiftCards]"), found.get(0));
    }
}
