package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbrl.word.common.ServerContext;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.formula.ValueAssertion;

class ExcelValidateTest {

	@TempDir
	File dir;

	/**
	 * Validating a tagged workbook reports the cell that breaks its simple rule, the complex rule (run as an XBRL
	 * value assertion) and, from the template folder's config.ini, a company code that differs from the report's.
	 */
	@Test
	void validateReportsRuleViolations() throws Exception {
		File tpl = new File(dir, "tpl");
		tpl.mkdirs();
		Files.write(new File(tpl, "config.ini").toPath(), "[common]\r\nidentifier=t:Name\r\n".getBytes(StandardCharsets.UTF_8));
		Properties settings = new Properties();
		settings.setProperty("report.home", dir.getPath());
		File xlsx = MappedWorkbooks.write(new File(dir, "bad.xlsx"), -5, 30, 30, "Example Ltd", true);

		ExcelProcessContext ctx = new ExcelProcessContext();
		ctx.setServerContext(new ServerContext(settings));
		ctx.setTemplateRelativePath("tpl");
		ctx = new ExcelBridge().fromExcel(new InputSource(xlsx.getPath()), ctx);
		String text = ctx.getValidateResult().toText();
		assertTrue(text.contains("t:Cash = -5"), text);
		assertTrue(text.contains("Assets differ"), text);
		assertTrue(text.contains("计算值 = 25"), text);
		assertTrue(text.contains("Example Ltd"), text);
		assertNotNull(ctx.getInstance());
		// the fatal company-code mismatch counts once in the JSON total, as in its description
		String json = ctx.getValidateResult().toJson();
		assertTrue(json.contains("\"errorCount\":3"), json);
		assertTrue(json.contains("发现：3个错误"), json);
	}

	/**
	 * An untagged workbook is tagged from the template folder's Normal.xlsx and validated like a tagged one; a
	 * missing template folder is reported.
	 */
	@Test
	void validateUntaggedWorkbookThroughTemplateFolder() throws Exception {
		File tpl = new File(dir, "tpl");
		tpl.mkdirs();
		Files.write(new File(tpl, "config.ini").toPath(), "[common]\r\nidentifier=t:Name\r\n".getBytes(StandardCharsets.UTF_8));
		MappedWorkbooks.write(new File(tpl, "Normal.xlsx"), null, null, null, null, true);
		Properties settings = new Properties();
		settings.setProperty("report.home", dir.getPath());
		File xlsx = MappedWorkbooks.write(new File(dir, "data.xlsx"), -5, 30, 30, "Example Ltd", false);

		ExcelProcessContext ctx = new ExcelProcessContext();
		ctx.setServerContext(new ServerContext(settings));
		ctx.setTemplateRelativePath("tpl");
		ExcelBridge bridge = new ExcelBridge();
		bridge.getReportSetting().setReportEndDate("2015-12-31");
		bridge.setDefaultRelocate(true);
		ctx = bridge.fromExcel(new InputSource(xlsx.getPath()), ctx);
		String text = ctx.getValidateResult().toText();
		assertTrue(text.contains("Assets differ"), text);
		assertTrue(text.contains("计算值 = 25"), text);
		assertTrue(text.contains("Example Ltd"), text);

		ctx = new ExcelProcessContext();
		ctx.setServerContext(new ServerContext(settings));
		ctx.setTemplateRelativePath("missing");
		ctx = new ExcelBridge().fromExcel(new InputSource(xlsx.getPath()), ctx);
		assertTrue(ctx.getValidateResult().toText().contains("未找到Excel文件的导入模块"), ctx.getValidateResult().toText());
	}

	/** An always-check complex rule becomes a value assertion although its main item (Assets) is left empty and so has no fact. */
	@Test
	void alwaysCheckRuleIsBuiltWithoutMainFact() throws Exception {
		File xlsx = MappedWorkbooks.write(new File(dir, "always.xlsx"), 5, 30, null, "Example Ltd",
				MappedWorkbooks.mappingXml().replace("id='R1'", "id='R1' alwaysCheck='1'"));
		Properties settings = new Properties();
		settings.setProperty("report.home", dir.getPath());

		ExcelProcessContext ctx = new ExcelProcessContext();
		ctx.setServerContext(new ServerContext(settings));
		ctx = new ExcelBridge().fromExcel(new InputSource(xlsx.getPath()), ctx);
		int found = 0;
		for (RelationshipSet rs : ctx.getInstance().getOwnerDTS().getRelationshipSets(QNameConstants.genericLink))
			for (Object target : rs.getFromTargets())
				found += target instanceof ValueAssertion && "R1".equals(((ValueAssertion) target).getId()) ? 1 : 0;
		assertEquals(1, found);
	}
}
