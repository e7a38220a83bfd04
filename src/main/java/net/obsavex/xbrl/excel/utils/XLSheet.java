/*
 * Jackson bean pairing a file name with a sheet name; the sheet name is written under the JSON key
 * "text" and the file name under "fileName".
 */
package net.obsavex.xbrl.excel.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class XLSheet {
	private String fileName;
	private String sheetName;

	@JsonProperty("fileName")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonProperty("text")
	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

}
