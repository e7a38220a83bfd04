package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlInstance;

class ExcelBridgeTest {

	@TempDir
	File dir;

	/** J1: a tagged workbook becomes an instance with one fact per mapped cell, in the template's contexts. */
	@Test
	void fromExcelBuildsFacts() throws Exception {
		File xlsx = MappedWorkbooks.write(new File(dir, "bs.xlsx"), 60, 30, 90, "Example Ltd", true);
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		XbrlInstance instance = bridge.fromExcel(null, xlsx.getPath());
		assertNotNull(instance);
		Map<String, Fact> facts = new HashMap<>();
		for (Fact f : instance.getAllFactList())
			facts.put(f.getConcept().getName(), f);
		assertEquals(4, facts.size(), facts.keySet().toString());
		assertEquals(60, Double.parseDouble(facts.get("Cash").getInnerText()));
		assertEquals(90, Double.parseDouble(facts.get("Assets").getInnerText()));
		assertEquals("Example Ltd", facts.get("Name").getInnerText());
		assertEquals("2015-12-31", facts.get("Cash").getContext().getInstant());
		assertNotNull(facts.get("Cash").getUnit());
	}
}
