/*
 * Holds the files a user may pick for generation, along with log messages. Both lists are created
 * up front and handed out directly for callers to fill.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选择生成的文件
 */
public class ExcelSelection {
	
	private List<ExcelFile> selectableFiles = new ArrayList<ExcelFile>();
	private List<LogMessage> messages = new ArrayList<LogMessage>();
	
	public List<LogMessage> getMessges() {
		return messages;
	}

	public List<ExcelFile> getSelectableFiles() {
		return selectableFiles;
	}
}
