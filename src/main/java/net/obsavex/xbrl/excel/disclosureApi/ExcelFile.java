/*
 * Describes one Excel file offered for generation: its names, sheet, identifier, template and
 * selection flag, plus the loaded workbook and template workbook. The workbook accessors are
 * package-private, so Jackson's default public-getter detection leaves them out of JSON. The
 * @JsonIgnore getter keeps templateFullName out of serialized output.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.web.HttpUtility;

public class ExcelFile {
	private String fileName;
	private String fullName;
	private String sheetName;
	private String identifier;
	private String templateFile;
	private String templateFullName;

	private Workbook workbook;
	private Workbook templateWorkbook;
	
	private boolean selected;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	@JsonIgnore 
	public String getTemplateFullName() {
		return templateFullName;
	}

	/**
	 * This also sets templateFile from the full name through HttpUtility.getFileName. A later
	 * setTemplateFile call therefore overrides that value, and a later call here overrides
	 * setTemplateFile.
	 */
	public void setTemplateFullName(String templateFullName) {
		this.templateFullName = templateFullName;
		
		this.templateFile = HttpUtility.getFileName(this.templateFullName );
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	Workbook getWorkbook() {
		return workbook;
	}

	void setWorkbook(Workbook workbook) {
		this.workbook = workbook;
	}

	Workbook getTemplateWorkbook() {
		return templateWorkbook;
	}

	void setTemplateWorkbook(Workbook templateWorkbook) {
		this.templateWorkbook = templateWorkbook;
	}
	
}
