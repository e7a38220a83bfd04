package net.obsavex.xbrl.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import net.obsavex.tools.MappedBooks;

/**
 * Test data: the smallest tagged workbook for the basic fixture taxonomy (fixtures/basic/test.xsd). Sheet "BS" holds
 * Cash, Receivables and Assets in B1:B3 under the defined names t_Cash, t_Receivables, t_Assets, and the company name
 * in B4 (t_Name, picked as the key "Name"); Cash carries a simple rule (not negative) and Assets a complex rule
 * (Cash + Receivables); the mapping and template travel as customXml parts, as the program reads them.
 */
public final class MappedWorkbooks {
	public static final String MAPPING_NS = "http://mapping.excel.org/2012/mapping";
	public static final String TEMPLATE_NS = "http://mapping.excel.org/2012/template";

	private MappedWorkbooks() {
	}

	public static String taxonomyUrl() {
		return MappedWorkbooks.class.getResource("/fixtures/basic/test.xsd").toString();
	}

	public static String mappingXml() {
		return "<m:mapping xmlns:m='" + MAPPING_NS + "'>"
				+ "<m:namespaceDeclare prefix='t' namespaceURI='http://example.com/test'/>"
				+ "<m:sheet name='BS'>"
				+ "<m:item xlName='t_Cash' concept='t:Cash'><m:simpleRule dataType='Decimal' comparator='GtEq' minValue='0'/></m:item>"
				+ "<m:item xlName='t_Receivables' concept='t:Receivables'/>"
				+ "<m:item xlName='t_Assets' concept='t:Assets'><m:complexRule id='R1' comparator='Eq' test='$t_Cash + $t_Receivables' em='Assets differ'/></m:item>"
				+ "<m:item xlName='t_Name' concept='t:Name' pickName='Name'/>"
				+ "</m:sheet></m:mapping>";
	}

	public static String templateXml() {
		return "<t:template xmlns:t='" + TEMPLATE_NS + "' reportType='BS'><t:instance>"
				+ "<t:dts active='true' id='basic'><t:file localFile='' prefix='t' namespaceURI='http://example.com/test'>" + taxonomyUrl()
				+ "</t:file></t:dts>"
				+ "<t:contexts><t:scheme>http://example.com/id</t:scheme><t:company>123</t:company>"
				+ "<t:reportStartDate>2015-01-01</t:reportStartDate><t:reportEndDate>2015-12-31</t:reportEndDate></t:contexts>"
				+ "</t:instance></t:template>";
	}

	/** Writes the workbook with the values given (null leaves the cell empty) and, if tagged, its names and customXml parts. */
	public static File write(File file, Object cash, Object receivables, Object assets, String name, boolean tagged) throws Exception {
		return write(file, cash, receivables, assets, name, tagged ? mappingXml() : null);
	}

	/** As above, tagged with the mapping given; a null mapping leaves the workbook untagged. */
	public static File write(File file, Object cash, Object receivables, Object assets, String name, String mapping) throws Exception {
		boolean tagged = mapping != null;
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("BS");
			Object[][] rows = { { "Cash", cash, "t_Cash" }, { "Receivables", receivables, "t_Receivables" },
					{ "Assets", assets, "t_Assets" }, { "Name", name, "t_Name" } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue((String) rows[i][0]);
				if (rows[i][1] instanceof Number)
					row.createCell(1).setCellValue(((Number) rows[i][1]).doubleValue());
				else if (rows[i][1] != null)
					row.createCell(1).setCellValue((String) rows[i][1]);
				else
					row.createCell(1);
				if (!tagged)
					continue;
				Name n = wb.createName();
				n.setNameName((String) rows[i][2]);
				n.setRefersToFormula("BS!$B$" + (i + 1));
			}
			if (tagged) {
				MappedBooks.save(wb, file, mapping, templateXml());
			} else {
				try (OutputStream out = new FileOutputStream(file)) {
					wb.write(out);
				}
			}
		}
		return file;
	}
}
