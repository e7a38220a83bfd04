/*
 * Builds small workbooks carrying a mapping customXml part through MappedBooks and runs
 * FillCellSetValue over their directory. It then opens the copy written next to the workbook,
 * under the original name plus " - 取数配置确认版", to check cell contents and package parts.
 */
package net.obsavex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --dir fills each name whose mapping item has a SetValue key code and strips the mapping parts. */
class FillCellSetValueTest {
	@Test
	void fillsSetValueCodes(@TempDir Path dir) throws Exception {
		Workbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("S1");
		Row row = sheet.createRow(1);
		// Row 1, cells 1 and 2 are B2 and C2, the cells the names Cash and Other refer to.
		row.createCell(1).setCellValue(1);
		row.createCell(2).setCellValue(2);
		for (String[] n : new String[][] { { "Cash", "S1!$B$2" }, { "Other", "S1!$C$2" } }) {
			Name name = wb.createName();
			name.setNameName(n[0]);
			name.setRefersToFormula(n[1]);
		}
		// Only Cash carries a keyCode (with keyAction 5); Other has none, so B2 should be
		// overwritten with CODE_CASH while C2 keeps its number 2.
		MappedBooks.save(wb, new File(dir.toFile(), "a.xlsx"),
				MappedBooks.mapping("S1", "<m:item xlName='Cash' concept='t:Cash' keyAction='5' keyCode='CODE_CASH'/>"
						+ "<m:item xlName='Other' concept='t:Other'/>"),
				"<template title='t'/>");

		FillCellSetValue.main(new String[] { "--dir", dir.toString() });

		File out = new File(dir.toFile(), "a - 取数配置确认版.xlsx");
		try (OPCPackage pkg = OPCPackage.open(out.getPath(), org.apache.poi.openxml4j.opc.PackageAccess.READ); XSSFWorkbook result = new XSSFWorkbook(pkg)) {
			Row r = result.getSheet("S1").getRow(1);
			assertEquals("CODE_CASH", r.getCell(1).getStringCellValue());
			assertEquals(2, r.getCell(2).getNumericCellValue());
			// The mapping and template parts that MappedBooks added as customXml items must both
			// be gone from the copy.
			assertTrue(pkg.getPartsByName(java.util.regex.Pattern.compile("/customXml/.*")).isEmpty());
		}
	}

	/** The copy keeps no relationship to the stripped mapping parts, which Excel would report as damaged content. */
	@Test
	void copyKeepsNoCustomXmlRelationship(@TempDir Path dir) throws Exception {
		Workbook wb = new XSSFWorkbook();
		wb.createSheet("S1");
		MappedBooks.save(wb, new File(dir.toFile(), "a.xlsx"), MappedBooks.mapping("S1", "<m:item xlName='Cash' concept='t:Cash'/>"), "<template title='t'/>");

		FillCellSetValue.main(new String[] { "--dir", dir.toString() });

		try (OPCPackage pkg = OPCPackage.open(new File(dir.toFile(), "a - 取数配置确认版.xlsx").getPath(), org.apache.poi.openxml4j.opc.PackageAccess.READ)) {
			// The workbook part is reached through the package's office-document relationship, the
			// same way MappedBooks attached the parts.
			assertEquals(0, pkg.getPart(pkg.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT).getRelationship(0))
					.getRelationshipsByType(FillCellSetValue.customXmlRelType).size());
		}
	}
}
