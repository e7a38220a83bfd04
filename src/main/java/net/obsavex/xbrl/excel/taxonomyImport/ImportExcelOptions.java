/*
 * Carries the import options: the template file, an import type flag and an output stream; isEmpty
 * reports that no file is set.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import java.io.File;

import system.io.FastByteArrayOutputStream;

/**
 * 导入命令参数
 * 
 */
public class ImportExcelOptions {
	// excel模板文件路径
	private File file;
	private boolean importType;
	/**
	 * Public, yet also reachable through getOut and setOut.
	 */
	public FastByteArrayOutputStream out;
	public ImportExcelOptions() {
	}

	public boolean isEmpty() {
		if (this.file == null) {
			return true;
		}
		return false;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public FastByteArrayOutputStream getOut() {
		return out;
	}

	public void setOut(FastByteArrayOutputStream out) {
		this.out = out;
	}

	public boolean isImportType() {
		return importType;
	}

	public void setImportType(boolean importType) {
		this.importType = importType;
	}

}
