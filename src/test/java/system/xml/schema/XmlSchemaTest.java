/*
 * Exercises the schema model from end to end: it parses an XSD, then queries its elements, types
 * and derivation through a schema set. It adds an element and an import in memory, writes the
 * schema and parses the output again to check that the additions and an extension attribute
 * survive. A second case parses a schema whose DOCTYPE declares an internal entity, which is used
 * in the target namespace.
 */
package system.xml.schema;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/** A schema reads, its elements and types answer, an added element and import are written. */
class XmlSchemaTest {
	/**
	 * Target namespace of the schema in the first test.
	 */
	static final String T = "urn:t";

	@Test
	void readAnswerEditWrite() throws Exception {
		String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' xmlns:x='urn:x'"
				+ " targetNamespace='urn:t' elementFormDefault='qualified'>"
				+ "<xs:simpleType name='Amount'><xs:restriction base='xs:decimal'/></xs:simpleType>"
				+ "<xs:simpleType name='Money'><xs:restriction base='t:Amount'/></xs:simpleType>"
				+ "<xs:element name='Cash' id='t_Cash' type='t:Money' nillable='true' x:periodType='instant'/>"
				+ "</xs:schema>";
		XmlSchema s = new XmlSchema();
		s.read(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8)), "file:/tmp/t.xsd");
		XmlSchemaSet set = new XmlSchemaSet();
		set.add(s);

		XmlSchemaElement cash = s.getElementByName("Cash");
		assertEquals(IQName.get(T, "Money"), cash.getSchemaTypeName());
		assertTrue(cash.isNillable());
		assertEquals("instant", cash.getOtherAttribute("urn:x", "periodType"));
		assertEquals(IQName.get(T, "Amount"), s.getTypeByName(IQName.get(T, "Money")).getBaseTypeName());
		// Money restricts Amount, which restricts xs:decimal, so the type code is found by
		// following the base chain two steps.
		assertEquals(XmlTypeCode.Decimal, set.getTypeCode(cash.getSchemaTypeName()));
		assertTrue(set.isDerivedFrom(IQName.get(T, "Money"), IQName.get(T, "Amount")));

		XmlSchemaElement debt = new XmlSchemaElement(s, true);
		debt.setName("Debt");
		debt.setSchemaTypeName("t:Amount");
		debt.setAbstract(true);
		s.getItems().add(debt);
		// Adding the element to getItems makes it findable by qualified name in the target
		// namespace at once, without another read.
		assertSame(debt, s.getElements().get(IQName.get(T, "Debt")));
		XmlSchemaImport imp = new XmlSchemaImport(s);
		imp.setNamespace("urn:x");
		imp.setSchemaLocation("x.xsd");
		s.getExternals().add(imp);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.write(out);
		XmlSchema back = new XmlSchema();
		back.read(new ByteArrayInputStream(out.toByteArray()), "file:/tmp/t2.xsd");
		XmlSchemaElement d2 = back.getElementByName("Debt");
		assertNotNull(d2, out.toString());
		assertTrue(d2.isAbstract());
		assertEquals(IQName.get(T, "Amount"), d2.getSchemaTypeName());
		// The x:periodType attribute on Cash must be written out again with its namespace for this
		// lookup to find it.
		assertEquals("instant", back.getElementByName("Cash").getOtherAttribute("urn:x", "periodType"));
		XmlSchemaImport i2 = (XmlSchemaImport) back.getExternals().get(0);
		assertEquals("urn:x", i2.getNamespace());
		assertEquals("x.xsd", i2.getSchemaLocation());
		// Four items: the two simple types, Cash and Debt; the import is held among the externals
		// instead.
		assertEquals(4, back.getItems().size());
	}

	@Test
	void readsSchemaWithDoctype(@TempDir Path dir) throws Exception {
		String xsd = "<!DOCTYPE xs:schema PUBLIC '-//W3C//DTD XMLSCHEMA 200102//EN' 'XMLSchema.dtd' ["
				+ "<!ENTITY tns 'urn:t'>]>"
				+ "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='&tns;'>"
				+ "<xs:element name='Cash' type='xs:decimal'/></xs:schema>";
		XmlSchema s = new XmlSchema();
		s.read(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8)), dir.resolve("t.xsd").toUri().toString());
		// The target namespace reads as urn:t only if the &tns; entity from the internal subset is
		// expanded.
		assertEquals("urn:t", s.getTargetNamespace());
		assertNotNull(s.getElementByName("Cash"));
	}
}
