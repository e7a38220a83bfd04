/*
 * Builds a Normal.xlsx template with a template.ini and an alias.xml beside it, plus an untagged
 * data workbook. Importing the data workbook against that template path must tag it, produce its
 * facts, and load the folder's parameters and alias labels into the ReportSetting.
 */
package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.XbrlInstance;

class ReportConfigTest {

	@TempDir
	File dir;

	/**
	 * An untagged workbook is tagged from Normal.xlsx and takes the report
	 * configuration of the template's folder (template.ini parameters, alias.xml labels).
	 */
	@Test
	void templateFolderConfiguresReport() throws Exception {
		File template = MappedWorkbooks.write(new File(dir, "Normal.xlsx"), null, null, null, null, true);
		Files.write(new File(dir, "template.ini").toPath(), "[param]\r\nunit=yuan\r\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "alias.xml").toPath(),
				"<aliases><alias name='Cash'><aliasText>Cash {yyyy}</aliasText></alias></aliases>".getBytes(StandardCharsets.UTF_8));
		File data = MappedWorkbooks.write(new File(dir, "data.xlsx"), 60, 30, 90, "Example Ltd", false);

		ExcelBridge bridge = new ExcelBridge();
		ReportSetting setting = new ReportSetting();
		// With an end date in 2015, the alias text "Cash {yyyy}" resolves to "Cash 2015", which is
		// the key checked below.
		setting.setReportEndDate("2015-12-31");
		bridge.setReportSetting(setting);
		bridge.setDefaultRelocate(true);
		XbrlInstance instance = bridge.fromExcel(null, data.getPath(), template.getPath());
		// Four facts are expected because Cash, Receivables, Assets and Name are all filled in the
		// data workbook.
		assertEquals(4, instance.getAllFactList().size());
		// The [param] section of template.ini supplies unit=yuan.
		assertEquals("yuan", setting.getParameter("unit"));
		assertEquals("Cash", setting.getAliasLabels().get("Cash 2015"));
	}
}
