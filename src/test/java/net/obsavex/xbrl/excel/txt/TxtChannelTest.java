package net.obsavex.xbrl.excel.txt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.Session;

/** J11: "|"-separated lines (date|org|index code|unit|amount) become facts through the mapping and dictionary XML. */
class TxtChannelTest {
	@Test
	void importsDatFile(@TempDir File home) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), new File(home, "tax"));
		File tpl = new File(home, "template"), data = new File(home, "data");
		FileUtils.write(new File(tpl, "mapping.xml"), "<mapping><m z='1001' c='t:Cash'/><m z='1002' c='t:Receivables'/></mapping>", StandardCharsets.UTF_8);
		FileUtils.write(new File(tpl, "dictionary.xml"), "<dic><u o='RMB' t='CNY'/></dic>", StandardCharsets.UTF_8);
		FileUtils.write(new File(data, "a.dat"), "20151231|ORG1|1001|RMB|1,234.5\n20151231|ORG1|9999|RMB|1\n", StandardCharsets.UTF_8);
		String path = new File(home, "tax/test.xbrl").getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setTxtProcessType(TxtProcessType.Patinum);
		TxtChannel channel = new TxtChannel();
		channel.setTxtShareHome(home.getPath());
		channel.setTemplatePath(tpl.getPath());
		channel.setDataPath(data.getPath());

		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		Session session = channel.importTxtFiles(setting);

		System.out.println(session.getSummary());
		Map<String, String> facts = new HashMap<>();
		for (Object o : instance.getAllFactList())
			facts.put(((Fact) o).getConcept().getName(), ((Fact) o).getInnerText() + "@" + ((Fact) o).getContext().getInstant());
		System.out.println(facts);
		for (Object c : instance.getContexts()) System.out.println("CONTEXT " + ((net.obsavex.xbrl.core.Context) c).getOuterXml());
		for (Object o : instance.getAllFactList()) { Fact f = (Fact) o; if (f.getConcept().getName().equals("Cash")) System.out.println("CASH " + f.getInnerText() + " " + f.getContext().getId() + " unit=" + f.getUnitRef()+" dec="+f.getDecimals()); }
	}
}
