/*
 * Checks that XmtTemplate and WorkbookMapping survive a write and a reread. Template XML is made
 * by string replacements on MappedWorkbooks.templateXml, loaded with loadXml, saved to a byte
 * stream and loaded again from its UTF-8 text. Mapping XML is loaded through an XdmDocument,
 * written with a StAX writer and reloaded. Period dates are only read after calculateDates has run
 * on the loaded template.
 */
package net.obsavex.xbrl.excel.template;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.excel.MappedWorkbooks;
import net.obsavex.xbrl.excel.template.mapping.BooleanEnum;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;
import net.obsavex.xbrl.excel.template.mapping.PickType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import system.qizx.xdm.XdmDocument;

class XmtTemplateTest {

	/** Template and mapping read, compute their dates, and write back to what reads the same. */
	@Test
	void templateAndMappingRoundTrip() throws Exception {
		// no scheme in the contexts; a period with its id, a default scheme and a default option
		String xml = MappedWorkbooks.templateXml().replace("<t:scheme>http://example.com/id</t:scheme>", "")
				.replace("</t:contexts>", "<t:periodDate name='PY' method='MinusP1Y1231'/><t:period name='CY' id='P1'><t:instant>2015-12-31</t:instant></t:period></t:contexts>")
				.replace("<t:contexts>", "<t:schemes><t:scheme code='SS' scheme='http://www.sse.com.cn' default='true'/></t:schemes><t:contexts>")
				.replace("</t:template>", "<t:options><t:select id='S1'><t:option text='Yes' value='Y'/><t:option text='No' value='N' default='true'/></t:select></t:options></t:template>");
		// With the 2015-12-31 date in the contexts, the MinusP1Y1231 period date that
		// calculateDates derives is 2014-12-31.
		XmtTemplate template = new XmtTemplate();
		template.loadXml(xml);
		template.calculateDates();
		assertEquals("2014-12-31", template.getPeriodDate("PY").value);

		// Calculating the dates again on the reloaded copy shows that the saved text still holds
		// the period date's method.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		XmtTemplate again = new XmtTemplate();
		again.loadXml(new String(out.toByteArray(), StandardCharsets.UTF_8));
		again.calculateDates();
		assertEquals("2014-12-31", again.getPeriodDate("PY").value);
		// The company value comes from the base template text; none of the replacements above
		// touch it.
		assertEquals("123", again.getInstance().getContexts().company);
		assertEquals("P1", again.getPeriod("CY").getId());
		// The first entry is the only scheme the replacement adds, the one marked default='true'.
		assertTrue(again.getInstance().getSchemes().getSchemes().get(0).isDefault());
		// Index 1 is the "No" option, the one given default='true'; "Yes" at index 0 has no such
		// flag.
		assertTrue(again.getOptions().getSelectById("S1").getOptions().get(1).isDefault());

		XdmDocument doc = new XdmDocument();
		doc.loadXml(MappedWorkbooks.mappingXml());
		WorkbookMapping mapping = new WorkbookMapping();
		mapping.load(doc);
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		mapping.save(w);
		XdmDocument doc2 = new XdmDocument();
		// Removes a leading XML declaration, if the writer emitted one, before the written text is
		// loaded again.
		doc2.loadXml(sw.toString().replaceFirst("^<\\?xml[^>]*\\?>", ""));
		WorkbookMapping mapping2 = new WorkbookMapping();
		mapping2.load(doc2);
		// The item is found by its xlName t_Cash; its concept, simple rules and the four items of
		// sheet BS come from MappedWorkbooks.mappingXml.
		MapItemType cash = mapping2.getItem("t_Cash");
		assertEquals("t:Cash", cash.getConcept());
		assertTrue(cash.hasSimpleRules());
		assertEquals(4, mapping2.getSheetMapping("BS").getMapItems().size());
	}

	/** A for-each, a parameter and a multiple are written under their own names in the mapping namespace and read back. */
	@Test
	void loopParameterAndMultipleRoundTrip() throws Exception {
		XdmDocument doc = new XdmDocument();
		// Adds, before the sheet's closing tag, a for-each holding one item, a parameter and a
		// multiple.
		doc.loadXml(MappedWorkbooks.mappingXml().replace("</m:sheet>", "<m:for-each xlName='t_Loop'><m:item xlName='t_Row' concept='t:Cash'/></m:for-each>"
				+ "<m:parameter xlName='t_Param' paramId='P1'/><m:multiple xlName='t_Mul' mulName='Unit'/></m:sheet>"));
		WorkbookMapping mapping = new WorkbookMapping();
		mapping.load(doc);
		StringWriter sw = new StringWriter();
		mapping.save(XMLOutputFactory.newInstance().createXMLStreamWriter(sw));
		XdmDocument doc2 = new XdmDocument();
		doc2.loadXml(sw.toString().replaceFirst("^<\\?xml[^>]*\\?>", ""));
		WorkbookMapping mapping2 = new WorkbookMapping();
		mapping2.load(doc2);
		// Compares exact classes, so the for-each must come back as ForEach itself and not as
		// another mapping type.
		assertEquals(ForEach.class, mapping2.getMapping("t_Loop").getClass());
		assertEquals("t:Cash", mapping2.getItem("t_Row").getConcept());
		assertEquals("P1", ((MapParameter) mapping2.getMapping("t_Param")).getParamId());
		assertEquals("Unit", ((MapMultiple) mapping2.getMapping("t_Mul")).MulName);
	}

	/** Every identifier of the entities block, one without title or scheme too, and the template's own settings and unknown attributes survive a save. */
	@Test
	void identifiersAndSettingsSurviveSave() throws Exception {
		XmtTemplate template = new XmtTemplate();
		// The root element, found by reportType='BS', gains known settings, an unknown plain
		// attribute and a namespaced one; an entities block with two identifiers is added, the
		// second without title or scheme.
		template.loadXml(MappedWorkbooks.templateXml().replace("reportType='BS'", "reportType='BS' industry='I' degradeCheck='true' pickType='2'"
				+ " cryptoType='SM4' entityRole='R' reportNo='N1' underlineText='true' custom='c' xmlns:x='urn:x' x:foo='f'")
				.replace("<t:contexts>", "<t:entities><t:identifier id='a' title='A' value='1' scheme='s'/><t:identifier id='b' value='2'/></t:entities><t:contexts>"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		XmtTemplate again = new XmtTemplate();
		again.loadXml(new String(out.toByteArray(), StandardCharsets.UTF_8));
		assertEquals(2, again.getInstance().getEntities().getIdentifiers().size());
		// Index 1 is identifier b, whose value "2" must come back even though it has no title or
		// scheme.
		assertEquals("2", again.getInstance().getEntities().getIdentifiers().get(1).identifierValue);
		assertEquals("I", again.getIndustry());
		assertEquals(BooleanEnum.True, again.getDegradeCheck());
		// The attribute pickType='2' reads back as PickType.DataResponse.
		assertEquals(PickType.DataResponse, again.getPickType());
		assertEquals("SM4", again.getCryptoType());
		assertEquals("R", again.getEntityRole());
		assertEquals("N1", again.getReportNo());
		assertTrue(again.isUnderlineText());
		assertEquals("c", again.getUnhandlerAttribute("custom"));
		// An unknown attribute is looked up by its bare name when it has no namespace, and by
		// namespace URI, colon and local name when it has one: urn:x plus foo gives "urn:x:foo".
		assertEquals("f", again.getUnhandlerAttribute("urn:x:foo"));
	}

	/** A month-end report date shifted by a year stays a month end, also from a leap day. */
	@Test
	void yearShiftKeepsMonthEnd() {
		XmtTemplate template = new XmtTemplate();
		// With the report date set to 2024-02-29, MinusP1Y lands in 2023, which has no 29
		// February, so 2023-02-28 is expected.
		template.loadXml(MappedWorkbooks.templateXml().replace("2015-12-31", "2024-02-29")
				.replace("</t:contexts>", "<t:periodDate name='PY' method='MinusP1Y'/></t:contexts>"));
		template.calculateDates();
		assertEquals("2023-02-28", template.getPeriodDate("PY").value);
	}
}
