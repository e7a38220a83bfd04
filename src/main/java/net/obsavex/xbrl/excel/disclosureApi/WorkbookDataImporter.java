package net.obsavex.xbrl.excel.disclosureApi;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.ReportSetting;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.DataModelException;

/**
 * 按模板的映射把数据工作簿导入到报表设置的 XBRL 实例中。
 * The data workbook's own mapping is used when it has one; otherwise it is tagged from the
 * template workbook first (see {@link ExcelBridge#fromExcel(net.obsavex.xbrl.core.XbrlInstance, Workbook, Workbook)}).
 */
class WorkbookDataImporter {
	private final ReportSetting setting;

	/**
	 * 最近一次导入的数据项数。
	 */
	int count;

	WorkbookDataImporter(ReportSetting setting) {
		this.setting = setting;
	}

	void importData(Workbook data, Workbook template)
			throws DataModelException, IOException, XMLStreamException, OpenXML4JException {
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(setting);
		// Reset before the call so that a count left in the setting by an earlier import is never
		// reported for this one.
		setting.setInt32(ReportSetting.FACT_COUNT, 0);
		// If this throws, count keeps its value from the previous import.
		bridge.fromExcel(setting.getXbrlInstance(), data, template);
		// The builder leaves the number of facts it wrote under FACT_COUNT.
		count = Math.max(0, setting.getInt32(ReportSetting.FACT_COUNT));
	}
}
