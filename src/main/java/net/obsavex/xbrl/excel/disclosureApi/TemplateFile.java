/*
 * Plain pair of a template workbook file name and a sheet name, with no behavior of its own.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public class TemplateFile {

	private String fileName;
	
	private String sheetName;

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
	
}
