/*
 * Carries one workbook through reporting. It holds the workbook after data is filled in, the
 * unprocessed template workbook, the file name, the mapping and the template, plus package-visible
 * counters for mapped, error, warning, skipped and ignored items.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 保存了一个workbook的相关信息。
 * 
 */
public class WorkbookFile {
	Workbook workbook; //模板格式，饲喂数据后。
	private Workbook templateWorkbook; //未经处理及饲喂数据的workbook。
	private String fileName;
	int mappedCount;
	int errorCount;
	int warningCount;
	int skippedCount;
	int ignoredCount;
	WorkbookMapping mapping;
	private XmtTemplate template;
	
	/**
	 * Sums only the mapped, error and warning counts; skipped and ignored are not included.
	 */
	int totalCount(){
		return mappedCount+errorCount+warningCount;
	}
	
	void resetCounts(){
		ignoredCount=0;
		warningCount=0;
		errorCount=0;
		mappedCount=0;
	}

	public Workbook getWorkbook() {
		return workbook;
	}
	
	public Workbook getTemplateWorkbook(){
		return templateWorkbook;
	}

	public void setTemplateWorkbook(Workbook workbook){
		this.templateWorkbook = workbook;
	}

	public String getFileName() {
		if(workbook==null){
			return fileName;
		}
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Once a workbook is set, only the same object or null may be passed. A different non-null
	 * workbook throws IllegalArgumentException, and null clears the field.
	 */
	public void setWorkbook(Workbook workbook) {
		if(this.workbook!=null&&workbook!=null){
			if(this.workbook!=workbook){
				throw new IllegalArgumentException("不能设置两个不同的Workbook对象！");
			}
		}
		this.workbook = workbook;
	}
	
	public WorkbookMapping getMapping() {
		return mapping;
	}
	
	public void setMapping(WorkbookMapping mapping) {
		this.mapping = mapping;
	}

	public XmtTemplate getTemplate() {
		return template;
	}

	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}
}
