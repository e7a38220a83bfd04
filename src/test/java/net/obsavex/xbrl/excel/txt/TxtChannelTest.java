package net.obsavex.xbrl.excel.txt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.Session;

/** "|"-separated lines (date|org|index code|unit|amount) become facts through the mapping and dictionary XML. */
class TxtChannelTest {
	@Test
	void importsDatFile(@TempDir File home) throws Exception {
		ReportSetting setting = new ReportSetting();
		Session session = importTxt(home, "<mapping><m z='1001' c='t:Cash' a='1'/><m z='1002' c='t:Receivables' a='1'/></mapping>",
				"<dic><orgcode i='ORG1' s='ORG2'/><u o='RMB' t='CNY'/></dic>", "20161231|ORG1|1001|RMB|1,234.5\n20151231|ORG1|9999|RMB|1\n", setting);

		assertEquals("信息 ：  插入: 1, 未导入：1,  更新: 0,  删除: 0,  计 2个数据项.", session.getSummary());
		Fact cash = null;
		for (Object o : setting.getXbrlInstance().getAllFactList())
			if (((Fact) o).getConcept().getName().equals("Cash") && "2016-12-31".equals(((Fact) o).getContext().getInstant()))
				cash = (Fact) o;
		assertEquals("1234.5", cash.getInnerText());
		assertEquals("123", cash.getContext().getEntity().getIdentifier().getIdentifierValue());
		assertEquals("CNY", cash.getUnitRef());
	}

	/** A line for a text concept is imported as text, and the lines after it are still imported. */
	@Test
	void importsTextLine(@TempDir File home) throws Exception {
		Session session = importTxt(home, "<mapping><m z='1001' c='t:Cash' a='1'/><m z='1003' c='t:Name' a='1'/></mapping>",
				"<dic><orgcode i='ORG1' s='ORG2'/></dic>", "20161231|ORG1|1003|RMB|Example Ltd\n20161231|ORG1|1001|RMB|5\n", new ReportSetting());

		assertEquals("信息 ：  插入: 2, 未导入：0,  更新: 0,  删除: 0,  计 2个数据项.", session.getSummary());
	}

	/** A line with an empty unit field keeps its columns: it is imported (Patinum) or reaches the (here empty) mapping (default type). */
	@Test
	void readsLineWithEmptyField(@TempDir File home) throws Exception {
		Session session = importTxt(home, "<mapping><m z='1001' c='t:Cash' a='1'/><m z='1002' c='t:Receivables' a='1'/></mapping>",
				"<dic><orgcode i='ORG1' s='ORG2'/><u o='RMB' t='CNY'/></dic>", "20161231|ORG1|1001|RMB|5\n20161231|ORG1|1002||7\n", new ReportSetting());
		assertEquals("信息 ：  插入: 2, 未导入：0,  更新: 0,  删除: 0,  计 2个数据项.", session.getSummary());

		session = importTxt(new File(home, "default"), "<mapping/>", "<dic/>",
				"1001\u0003t:Cash\u0003\u00031\u0003a\u000312 31 2016 00:00\u0003ORG1\u00035\n", new ReportSetting(), TxtProcessType.Default);
		assertEquals("1001 在映射文件中未找到对应元素.", session.getLogs().get(0).getMessage());
	}

	/** Lays out the taxonomy, mapping, dictionary and one data file under home, and imports it as Patinum TXT or as the given type. */
	private static Session importTxt(File home, String mapping, String dictionary, String lines, ReportSetting setting) throws Exception {
		return importTxt(home, mapping, dictionary, lines, setting, TxtProcessType.Patinum);
	}

	private static Session importTxt(File home, String mapping, String dictionary, String lines, ReportSetting setting, TxtProcessType type) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), new File(home, "tax"));
		File tpl = new File(home, "template"), data = new File(home, "data");
		FileUtils.write(new File(tpl, "mapping.xml"), mapping, StandardCharsets.UTF_8);
		FileUtils.write(new File(tpl, "dictionary.xml"), dictionary, StandardCharsets.UTF_8);
		FileUtils.write(new File(data, "a.dat"), lines, StandardCharsets.UTF_8);
		String path = new File(home, "tax/test.xbrl").getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		setting.setXbrlInstance(XbrlHelper.getXbrlInstance(loader.getDocument(path)));
		setting.setTxtProcessType(type);
		setting.setDefaultScheme("http://example.com/id");
		setting.setDefaultIdentifier("123");
		TxtChannel channel = new TxtChannel();
		channel.setTxtShareHome(home.getPath());
		channel.setTemplatePath(tpl.getPath());
		channel.setDataPath(data.getPath());

		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		return channel.importTxtFiles(setting);
	}
}
