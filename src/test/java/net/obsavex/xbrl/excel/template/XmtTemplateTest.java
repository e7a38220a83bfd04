package net.obsavex.xbrl.excel.template;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.excel.MappedWorkbooks;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import system.qizx.xdm.XdmDocument;

class XmtTemplateTest {

	/** J7: template and mapping read, compute their dates, and write back to what reads the same. */
	@Test
	void templateAndMappingRoundTrip() throws Exception {
		String xml = MappedWorkbooks.templateXml().replace("</t:contexts>",
				"<t:periodDate name='PY' method='MinusP1Y1231'/></t:contexts>");
		XmtTemplate template = new XmtTemplate();
		template.loadXml(xml);
		template.calculateDates();
		assertEquals("2014-12-31", template.getPeriodDate("PY").value);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		XmtTemplate again = new XmtTemplate();
		again.loadXml(new String(out.toByteArray(), StandardCharsets.UTF_8));
		again.calculateDates();
		assertEquals("2014-12-31", again.getPeriodDate("PY").value);
		assertEquals("123", again.getInstance().getContexts().company);

		XdmDocument doc = new XdmDocument();
		doc.loadXml(MappedWorkbooks.mappingXml());
		WorkbookMapping mapping = new WorkbookMapping();
		mapping.load(doc);
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		mapping.save(w);
		XdmDocument doc2 = new XdmDocument();
		doc2.loadXml(sw.toString().replaceFirst("^<\\?xml[^>]*\\?>", ""));
		WorkbookMapping mapping2 = new WorkbookMapping();
		mapping2.load(doc2);
		MapItemType cash = mapping2.getItem("t_Cash");
		assertEquals("t:Cash", cash.getConcept());
		assertTrue(cash.hasSimpleRules());
		assertEquals(4, mapping2.getSheetMapping("BS").getMapItems().size());
	}
}
