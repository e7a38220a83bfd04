/*
 * Builds sheet metadata for the Excel workbooks in one directory, all from the constructor. The
 * index meta_index.json is loaded into a TemplateMetaCenter. Each .xlsx or .xls file whose .json
 * sidecar is missing or older than the workbook is then read. A TemplateMeta naming that file's
 * non-empty sheets is added to the center and written as the sidecar. The index file is rewritten
 * only when the center reports a change.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.IOException;

import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class CnoocDataMeta {
	private String path;
	private TemplateMetaCenter metaCenter;

	TemplateMetaCenter getMetaCenter() {
		return metaCenter;
	}

	public CnoocDataMeta(String path) {
		this.path = path;
		scanDirectory();
	}

	/**
	 * Opens the workbook read-only and records a sheet name only when some cell has non-blank
	 * trimmed text; the scan of a sheet stops at the first such cell. The old output file is
	 * deleted first, so a failed read leaves no stale sidecar behind. Format and I/O errors are
	 * printed and swallowed.
	 */
	private boolean buildMeta(File excel, File out, TemplateMetaCenter metaCenter) {
		try {
			if (out.exists())
				out.delete();
			try (Workbook wb = WorkbookFactory.create(excel, null, true)) {
			TemplateMeta meta = new TemplateMeta();
			meta.setFileName(excel.getName());
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				Sheet sheet = wb.getSheetAt(i);
				int rows = sheet.getLastRowNum();
				// A last row index of 1 or less, meaning at most two rows, skips the sheet without
				// reading it.
				if (rows > 1) {
					boolean hasValue = false;
					for (int r = 0; r <= rows; r++) {
						Row row = sheet.getRow(r);
						if (row != null) {
							for (int c = 0; c <= row.getLastCellNum(); c++) {
								Cell cell = row.getCell(c);
								if (cell != null && !StringUtils.isEmpty(RangeUtils.getText(cell).trim())) {
									hasValue = true;
									break;
								}
							}
						}
						if (hasValue) {
							break;
						}
					}
					if (hasValue) {
						meta.addSheetName(sheet.getSheetName());
					}
				}

			}
			metaCenter.addMeta(meta);
			meta.toFile(out.getAbsolutePath());
			}
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static final String XLSX_SUFFIX = ".xlsx";

	private void scanDirectory() {
		File folder = new File(path);
		// A missing directory returns before the index is loaded, so getMetaCenter gives null.
		if (!folder.exists())
			return;
		String indexFilePath = folder.getAbsolutePath().concat(File.separator).concat("meta_index.json");
		metaCenter = TemplateMetaCenter.fromFile(indexFilePath);
		for (File file : folder.listFiles()) {
			String filePath = file.getAbsolutePath();
			if (StringUtils.endsWithIgnoreCase(filePath, XLSX_SUFFIX)) {
				// Example: reports/a.xlsx gets the sidecar reports/a.json, which is rebuilt only
				// when it is missing or older than the workbook.
				String jsonFilePath = filePath.substring(0, filePath.length() - XLSX_SUFFIX.length()).concat(".json");
				File jsonFile = new File(jsonFilePath);
				if (!jsonFile.exists() || jsonFile.lastModified() < file.lastModified()) {
					buildMeta(file, jsonFile, metaCenter);
				}
			}
			else if (StringUtils.endsWithIgnoreCase(filePath, ".xls")) {
				String jsonFilePath = filePath.substring(0, filePath.length() - 4).concat(".json");
				File jsonFile = new File(jsonFilePath);
				if (!jsonFile.exists() || jsonFile.lastModified() < file.lastModified()) {
					buildMeta(file, jsonFile, metaCenter);
				}
			}
		}
		if (metaCenter != null && metaCenter.isChanged()) {
			metaCenter.toFile(indexFilePath);
		}
	}
}
