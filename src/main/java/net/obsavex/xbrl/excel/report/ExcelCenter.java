/*
 * Holds the workbooks and reports of one Excel report set, and splits "sheet@file" keys into sheet
 * and file names.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.template.XmtTemplate;

public class ExcelCenter {
	private String name;// 名称
	private String identifier;// 识别符
	private List<WorkbookFile> workbooks;// 电子表格文件
	private XmtTemplate template;// 模版
	
	public List<ExcelReport> getReports() {
		return reports;
	}

	public void setReports(List<ExcelReport> reports) {
		this.reports = reports;
	}

	private List<ExcelReport> reports = new ArrayList<ExcelReport>();// 报表
    
    

	public List<WorkbookFile> getWorkbooks() {
		// The workbook list is created on first access and reused after that.
		if (workbooks == null)
			workbooks = new ArrayList<WorkbookFile>();
		return workbooks;
		
	}
  	
  	public ExcelCenter getTemplate(){
  		return this;
  	}
  	
  	public static String getSheetNameWithSheetAndFile(String sheetAndFile){
  		return sheetAndFile.split("@")[0];
  	}
  	
	public static String getFileNameWithSheetAndFile(String sheetAndFile) {
		return sheetAndFile.split("@")[1];
	}    
    
  	public static String getfileWithSheetAndFile(String extractCurrentFile, String sheetAndFile) {
		String fileName = getFileNameWithSheetAndFile(sheetAndFile);
		fileName = extractCurrentFile + fileName;
		return fileName;
	}
}
