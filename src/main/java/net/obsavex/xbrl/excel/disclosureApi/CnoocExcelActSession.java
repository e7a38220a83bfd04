/*
 * Per-file import runs an ExcelGatherer pass and then the inherited importer pass. Each pass logs
 * its own item count, but only the inherited pass's count is returned and added to the run total.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.excel.report.ILogTrace;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import system.qizx.api.DataModelException;

/**
 * 先直接导入，再执行默认导入；两次导入共用已加载的工作簿，结束后释放。
 *
 */
public class CnoocExcelActSession extends ExcelActSession implements Session, ILogTrace {
	public CnoocExcelActSession(ExcelChannel ch) {
		super(ch);
	}

	@Override
	int importFile(ExcelFile excelFile) {
		// The finally block runs even if either pass throws. Nulling the fields keeps closed
		// workbooks from being handed to a later import of the same ExcelFile.
		try {
			importFileDirect(excelFile);
			return super.importFile(excelFile);
		} finally {
			closeWorkbook(excelFile.getWorkbook());
			closeWorkbook(excelFile.getTemplateWorkbook());
			excelFile.setWorkbook(null);
			excelFile.setTemplateWorkbook(null);
		}
	}

	private int importFileDirect(ExcelFile excelFile) {
		setting.setLogTrace(this);
		// A report scale other than 1 is copied into the default scale while the default is still
		// 1; for example, default 1 and report 1000 give a default of 1000.
		if (setting.getDefaultScale() == 1 && setting.getReportScale() != 1) { // 兼容处理！
			setting.setDefaultScale(setting.getReportScale());
		}
		ExcelGatherer gatherer = new ExcelGatherer(setting, this.channel);
		try {
			String fullName = excelFile.getFullName();
			// Without a full name, each configured data path is tried in order and the first that
			// holds the file wins; if none does, the last candidate path is still used.
			if (StringUtils.isEmpty(fullName)) {
				for (LevelPath p : channel.getDataPaths().getPaths()) {
					fullName = String.valueOf(p.getPath()).concat(File.separator).concat(excelFile.getFileName());
					if (new File(fullName).exists())
						break;
				}
			}

			Workbook wb = excelFile.getWorkbook();
			if (wb == null) {
				wb = WorkbookFactory.create(new File(fullName), null, true);
				excelFile.setWorkbook(wb); // 避免 2 次导入方法重复构建实例，节省内存时间。
			}
			Workbook wbTemplate = excelFile.getTemplateWorkbook();
			if (wbTemplate == null) {
				wbTemplate = WorkbookFactory.create(new File(excelFile.getTemplateFullName()), null, true);
				excelFile.setTemplateWorkbook(wbTemplate); // 避免 2 次导入方法重复构建实例，节省内存时间。
			}

			gatherer.gather(wb, wbTemplate);
			StringBuilder b = new StringBuilder("成功导入").append(excelFile.getFileName());
			b.append(", 计").append(gatherer.count).append("个数据项.");
			this.message(b.toString());
			return gatherer.count;
		} catch (DataModelException e) {
			e.printStackTrace();
			error("导入" + excelFile.getFileName() + " " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			error("导入" + excelFile.getFileName() + " " + e.getMessage());
		} catch (XMLStreamException e) {
			e.printStackTrace();
			error("导入" + excelFile.getFileName() + " " + e.getMessage());
		} catch (OpenXML4JException e) {
			e.printStackTrace();
			error("导入" + excelFile.getFileName() + " " + e.getMessage());
		}
		return 0;
	}
}
