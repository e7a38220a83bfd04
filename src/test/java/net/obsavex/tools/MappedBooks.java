/*
 * Writes the workbook to memory, reopens the bytes as an OPC package and finds the workbook part
 * through the office-document relationship. Each XML string is added as /customXml/itemN.xml,
 * numbered from 1 in argument order, and linked from the workbook part by
 * FillCellSetValue.customXmlRelType. The package is then saved to the file.
 */
package net.obsavex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.Workbook;

/** Test helper: saves a workbook with mapping/template XML as customXml parts, as the Excel add-in stores them. */
public class MappedBooks {
	public static final String M = "http://mapping.excel.org/2012/mapping";

	public static void save(Workbook wb, File file, String... xmlParts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		wb.write(bytes);
		try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(bytes.toByteArray()))) {
			PackagePart main = pkg.getPart(pkg.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT).getRelationship(0));
			for (int i = 0; i < xmlParts.length; i++) {
				// In the tests the mapping goes first and becomes item1.xml, the template
				// item2.xml.
				PackagePartName name = PackagingURIHelper.createPartName("/customXml/item" + (i + 1) + ".xml");
				PackagePart part = pkg.createPart(name, "application/xml");
				try (OutputStream out = part.getOutputStream()) {
					out.write(xmlParts[i].getBytes(StandardCharsets.UTF_8));
				}
				main.addRelationship(name, TargetMode.INTERNAL, FillCellSetValue.customXmlRelType);
			}
			pkg.save(file);
		}
	}

	/** A mapping document with one sheet holding the given m:item (or other) elements. */
	public static String mapping(String sheet, String items) {
		// The sheet name and items are inserted unescaped, so together they must already form
		// valid XML under the m prefix bound here.
		return "<m:mapping xmlns:m='" + M + "'><m:sheet name='" + sheet + "'>" + items + "</m:sheet></m:mapping>";
	}
}
