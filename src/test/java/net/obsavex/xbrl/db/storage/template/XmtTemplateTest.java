package net.obsavex.xbrl.db.storage.template;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class XmtTemplateTest {

	/** Every identifier of the entities block is read; one without an active attribute reads as inactive. */
	@Test
	void entitiesReadEveryIdentifier() {
		XmtTemplate template = new XmtTemplate();
		template.loadXml("<t:template xmlns:t=\"http://mapping.excel.org/2013/db-template\"><t:instance><t:entities>"
				+ "<t:identifier id=\"a\" value=\"1\" active=\"true\"/><t:identifier id=\"b\" value=\"2\"/></t:entities></t:instance></t:template>");
		List<XmtIdentifier> ids = template.getInstance().getEntities().getIdentifiers();
		assertEquals(2, ids.size());
		assertEquals("2", ids.get(1).identifierValue);
		assertFalse(ids.get(1).active);
	}
}
