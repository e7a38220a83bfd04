/*
 * Shared helpers for the storage tests. Connection settings come from /jxls-jdbc.properties on the
 * class path and are reread on each call. connection builds the XdbConnection handed to the code
 * under test, while jdbc, exec and rows use plain JDBC to set up and inspect tables.
 * mappingWorkbook writes an xlsx with POI, then reopens it as a package. It adds a db-mapping part
 * and a db-template part as custom XML parts, both related from the workbook part.
 */
package net.obsavex.xbrl.db.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** The database storage tests' connection (from /jxls-jdbc.properties) and a db-mapping workbook written with POI. */
final class DbTests {
	private DbTests() {
	}

	static Properties settings() throws Exception {
		Properties p = new Properties();
		// If the resource is missing the stream is null, and Properties.load throws.
		try (InputStream in = DbTests.class.getResourceAsStream("/jxls-jdbc.properties")) {
			p.load(in);
		}
		return p;
	}

	static XdbConnection connection() throws Exception {
		Properties p = settings();
		XdbConnection conn = new XdbConnection();
		conn.setDriverClass(p.getProperty("xdb.connection.driver_class"));
		conn.setUrl(p.getProperty("xdb.connection.url"));
		conn.setUserName(p.getProperty("xdb.connection.username"));
		conn.setPassword(p.getProperty("xdb.connection.password"));
		// xdb.schema is passed to the XdbConnection only; jdbc ignores it.
		conn.setXdbSchema(p.getProperty("xdb.schema"));
		return conn;
	}

	/**
	 * Each call opens a new connection, which the caller must close.
	 */
	static Connection jdbc() throws Exception {
		Properties p = settings();
		return DriverManager.getConnection(p.getProperty("xdb.connection.url"), p.getProperty("xdb.connection.username"),
				p.getProperty("xdb.connection.password"));
	}

	static void exec(String... sql) throws Exception {
		// All statements run in order on one connection, and the first one that fails stops the
		// rest.
		try (Connection c = jdbc(); Statement st = c.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	/** The rows of a query, each as a list of its column values as text. */
	static List<List<String>> rows(String sql) throws Exception {
		List<List<String>> result = new ArrayList<>();
		// JDBC columns are numbered from 1.
		try (Connection c = jdbc(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= n; i++)
					row.add(rs.getString(i));
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * A one-table db-mapping workbook: sheet "Sheet1" with the table name in A1 (defined name TBL),
	 * a header row, then one row per column (name, comment, type, value cell); a value cell named
	 * C_x is mapped to the concept given for it. columns: {name, comment, type, concept or null,
	 * cell text or null[, further attributes of the item]}.
	 */
	static File mappingWorkbook(File file, String table, String ns, String[][] columns) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder items = new StringBuilder();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Sheet1");
			Row r = sheet.createRow(0);
			// A1 holds the table name, which the TBL name points at; B1 holds the table comment.
			r.createCell(0).setCellValue(table);
			r.createCell(1).setCellValue(table + " comment");
			name(wb, "TBL", "Sheet1!$A$1");
			Row h = sheet.createRow(1);
			// The header is row 2; column rows start at row 3.
			String[] header = { "字段名", "说明", "数据类型", "取值", "确认" };
			for (int i = 0; i < header.length; i++)
				h.createCell(i).setCellValue(header[i]);
			for (int i = 0; i < columns.length; i++) {
				String[] c = columns[i];
				// Column i lands in spreadsheet row 3 + i, so its value cell is D(3 + i): D3 for
				// the first column.
				Row row = sheet.createRow(2 + i);
				row.createCell(0).setCellValue(c[0]);
				row.createCell(1).setCellValue(c[1]);
				row.createCell(2).setCellValue(c[2]);
				// c[4], for example "$REPORT_TYPE", is the value cell text; null gives an empty
				// cell.
				row.createCell(3).setCellValue(c[4] == null ? "" : c[4]);
				// Only columns with a concept get a C_ name and a mapping item; an optional c[5]
				// is appended as raw attribute text.
				if (c[3] != null) {
					name(wb, "C_" + c[0], "Sheet1!$D$" + (3 + i));
					items.append("<m:item xlName=\"C_").append(c[0]).append("\" concept=\"").append(c[3]).append("\" ")
							.append(c.length > 5 ? c[5] : "").append("/>");
				}
			}
			// The workbook goes to bytes first so the package can be reopened and extended.
			wb.write(bytes);
		}
		// Prefix t is bound to ns so that concepts such as t:Cash resolve.
		String mapping = "<m:mapping xmlns:m=\"http://mapping.excel.org/2013/db-mapping\">"
				+ "<m:namespaceDeclare prefix=\"t\" namespaceURI=\"" + ns + "\"/>"
				+ "<m:sheet name=\"Sheet1\"><m:table xlName=\"TBL\"/>" + items + "</m:sheet></m:mapping>";
		String template = "<t:template xmlns:t=\"http://mapping.excel.org/2013/db-template\" title=\"test\">"
				+ "<t:instance><t:contexts/></t:instance></t:template>";
		try (OPCPackage pkg = OPCPackage.open(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
			// The officeDocument relationship points at the workbook part, which becomes the
			// source of the custom XML relationships.
			PackageRelationship docRel = pkg.getRelationshipsByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getRelationship(0);
			PackagePart doc = pkg.getPart(docRel);
			String[] parts = { mapping, template };
			for (int i = 0; i < parts.length; i++) {
				// item1.xml holds the mapping and item2.xml the template.
				PackagePartName pn = PackagingURIHelper.createPartName("/customXml/item" + (i + 1) + ".xml");
				PackagePart part = pkg.createPart(pn, "application/xml");
				try (OutputStream out = part.getOutputStream()) {
					out.write(parts[i].getBytes(StandardCharsets.UTF_8));
				}
				doc.addRelationship(pn, TargetMode.INTERNAL,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
			}
			// An existing file is overwritten, which XdbSyncTest relies on when it rewrites
			// map.xlsx.
			try (OutputStream out = new FileOutputStream(file)) {
				pkg.save(out);
			}
		}
		return file;
	}

	private static void name(XSSFWorkbook wb, String name, String ref) {
		Name n = wb.createName();
		n.setNameName(name);
		n.setRefersToFormula(ref);
	}
}
