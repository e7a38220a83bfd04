/*
 * Import session for one batch of Excel data files. run matches each file to a template workbook
 * and imports every matched file with WorkbookDataImporter. When the formula package asks for it,
 * run also executes a FormulaExecutor and merges that session's summary and logs. The class is
 * also the ILogTrace given to the setting, so importer messages land in its logs list as CommonLog
 * entries. The setting is stored by run or exec, and importFile relies on it and on the channel.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.formula.FormulaExecutor;
import net.obsavex.xbrl.excel.report.ILogTrace;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import system.qizx.api.DataModelException;

public class ExcelActSession implements Session, ILogTrace {
	protected ExcelChannel channel;
	private List<ExcelFile> files;
	private String sessionId;
	private List<LogMessage> logs = new ArrayList<LogMessage>();
	private String summary;
	protected ReportSetting setting;
	
	/**
	 * Appends non-empty text, while null or empty input replaces the summary with that input.
	 * Example: "A" then "B" gives "AB", and a following "" gives "".
	 */
	@Override
	public void addSummary(String value) {
		if (!StringUtils.isEmpty(value)) {
			this.summary = this.summary == null ? value : this.summary + value;
		} else {
			this.summary = value;
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public ExcelActSession() {
	}

	protected ExcelActSession(ExcelChannel channel) {
		this.channel = channel;
	}

	/**
	 * 为每个数据文件匹配模板文件，找不到模板时记录错误。
	 */
	private void resolveTemplates() {
		// Without an explicit template, the template name is the part before the first underscore
		// plus .xlsx. For example, data file sales_q1.xls maps to sales.xlsx in the channel's
		// template path. Files left without templateFullName are skipped by run.
		for (ExcelFile excel : files) {
			if (StringUtils.isEmpty(excel.getTemplateFile())) {
				String fileName = excel.getFileName();
				int i = fileName.indexOf("_");
				if (i != -1) {
					String tplFileName = fileName.substring(0, i).concat(".xlsx");
					String tplPath = String.valueOf(channel.getTemplatePath()).concat(File.separator).concat(tplFileName);
					if (new File(tplPath).exists()) {
						excel.setTemplateFile(tplFileName);
						excel.setTemplateFullName(tplPath);
					} else {
						error("Excel文件：" + excel.getFileName() + "，对应模板文件未找到！");
					}
				} else {
					error("Excel文件：" + excel.getFileName() + "，文件名命名不合法，文件名中无下划线。");
				}
			} else {
				String tplPath = String.valueOf(channel.getTemplatePath()).concat(File.separator).concat(excel.getTemplateFile());
				if (!new File(tplPath).exists()) {
					error("Excel文件：" + excel.getFileName() + "，对应模板文件" + excel.getTemplateFile() + "未找到！");
				} else {
					excel.setTemplateFullName(tplPath);
				}
			}
		}
	}

	/**
	 * 导入单个 Excel 文件，返回导入的数据项数。
	 * 
	 * @param excelFile
	 *            excel文件数据
	 */
	int importFile(ExcelFile excelFile) {
		// Workbooks already on the ExcelFile are used and left open for their owner; only
		// workbooks opened here are closed in finally. Checked import failures are logged as
		// errors and yield 0, while other exceptions propagate after the closing.
		setting.setLogTrace(this);
		WorkbookDataImporter imp = new WorkbookDataImporter(setting);
		Workbook openedWb = null;
		Workbook openedTpl = null;
		try {
			String fullName = excelFile.getFullName();
			if (StringUtils.isEmpty(fullName)) {
				// Data paths are tried in order and the first existing file wins; otherwise the
				// last candidate is kept.
				for (LevelPath p : channel.getDataPaths().getPaths()) {
					fullName = String.valueOf(p.getPath()).concat(File.separator).concat(excelFile.getFileName());
					if (new File(fullName).exists())
						break;
				}
			}

			Workbook wb = excelFile.getWorkbook();
			if (wb == null) {
				wb = openedWb = WorkbookFactory.create(new File(fullName), null, true);
			}
			Workbook wbTemplate = excelFile.getTemplateWorkbook();
			if (wbTemplate == null) {
				wbTemplate = openedTpl = WorkbookFactory.create(new File(excelFile.getTemplateFullName()), null, true);
			}

			imp.importData(wb, wbTemplate);
			StringBuilder b = new StringBuilder("成功导入").append(excelFile.getFileName());
			b.append(", 计").append(imp.count).append("个数据项.");
			this.message(b.toString());
			return imp.count;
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
		} finally {
			closeWorkbook(openedWb);
			closeWorkbook(openedTpl);
		}
		return 0;
	}

	/**
	 * A close failure is printed, not rethrown, so it does not replace the import result.
	 */
	static void closeWorkbook(Workbook wb) {
		if (wb == null)
			return;
		try {
			wb.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 匹配模板并导入全部文件，需要时执行公式计算。
	 */
	void run(ReportSetting setting, List<ExcelFile> files) {
		// Templates are resolved first because the import loop skips files without
		// templateFullName. The summary counts every file passed in, skipped ones included. For
		// example, three files, one of them without a template, plus imports of 10 and 5 items
		// give a total of 15 items over 3 files.
		this.setting = setting;
		this.files = files;
		this.resolveTemplates();

		boolean formulaCalc = setting.getFormulaPackage() != null
				&& setting.getFormulaPackage().isFormulaCalculation();
		List<String> calculationFiles = null;
		if (formulaCalc) {
			calculationFiles = new ArrayList<String>();
			// 模板中搜索公式包内的 calculation_for_
			Paths templatePaths = channel.getTemplatePaths();
			if (templatePaths != null && !templatePaths.isEmpty()) {
				for (LevelPath p : templatePaths.getPaths()) {
					String tplFileName = p.getPath();
					File dir = new File(tplFileName);
					if (!dir.exists())
						continue;
					for (File f : dir.listFiles()) {
						if (f.isDirectory())
							continue;

						String name = f.getName();
						if (name.startsWith("calculation_for_") && name.endsWith(".xml")) {
							if (calculationFiles == null)
								calculationFiles = new ArrayList<String>();
							calculationFiles.add(f.getAbsolutePath());
						}
					}
				}
			}
		}

		int count = 0;
		for (ExcelFile excelFile : files) {
			if (StringUtils.isEmpty(excelFile.getTemplateFullName()))
				continue;

			count += this.importFile(excelFile);
		}
		String summary = "导入" + files.size() + "个文件, 计" + count + "个数据项";
		String fullSummary = summary + "。";
		this.message(fullSummary);
		this.setSummary(fullSummary);
		
		if (formulaCalc) {
			FormulaExecutor fe = new FormulaExecutor();
			Session ss = fe.calculate(setting);
			String summaryOfSession = ss.getSummary();
			// The formula session's summary is joined to the import summary without that summary's
			// final full stop.
			if (!StringUtils.isEmpty(summaryOfSession)) {
				this.message(summaryOfSession);
				this.setSummary(summary + "；" + summaryOfSession);
			}
			if (ss.getLogs() != null && ss.getLogs().size() > 0) {
				this.logs.addAll(ss.getLogs());
			}
		}
	}

	/**
	 * Only stores the setting and registers this session as its log trace; files stay unset.
	 */
	public void exec(ReportSetting setting) {
		this.setting = setting;
		setting.setLogTrace(this);
	}

	/**
	 * CommonLog(String) gives ERROR level, which countErrors counts.
	 */
	@Override
	public void error(String message) {
		LogMessage msg = new CommonLog(message);
		logs.add(msg);
	}

	@Override
	public void message(String message) {
		LogMessage msg = new CommonLog(message, LogMessage.INFO);
		logs.add(msg);
	}

	/**
	 * Debug output goes only to standard output and is not kept in logs.
	 */
	@Override
	public void debug(String message) {
		System.out.println(message);
	}

	@Override
	public void warn(String message) {
		LogMessage msg = new CommonLog(message, LogMessage.WARNING);
		logs.add(msg);
	}
	
	@Override
	public String getSummary() {
		return this.summary;
	}
	
	@Override
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * JSON deserialization builds CommonLog instances for the list entries, since LogMessage is an
	 * interface.
	 */
	@Override
	@JsonDeserialize(contentAs=CommonLog.class)
	public List<LogMessage> getLogs() {
		return logs;
	}

	public void setLogs(List<LogMessage> logs) {
		this.logs = logs;
	}

	/**
	 * Counts entries at or above ERROR level, including entries merged from the formula session.
	 */
	int countErrors() {
		int count = 0;
		for (LogMessage log : this.getLogs()) {
			if (log.getLevel() >= LogMessage.ERROR)
				count++;
		}
		return count;
	}
}
