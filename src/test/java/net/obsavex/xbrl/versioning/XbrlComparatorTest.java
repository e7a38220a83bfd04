/*
 * Runs XbrlComparator.compare on pairs of instances set in a CompareContext, then reads the counts
 * and change list of the CompareResult and the SpreadJS JSON it writes. The v1 and v2 resources
 * are used as they are. Other variants are made by editing v1's text into a temp folder next to a
 * copy of v.xsd, so the relative schema reference still resolves. The cases cover item and tuple
 * changes, the summary counts, failures, one-to-one pairing of rows in a group, minPrecision with
 * an amount that is not a number, and the copy's hidden V1 values.
 */
package net.obsavex.xbrl.versioning;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlPreprocessor;
import net.obsavex.xbrl.excel.spreadjs.SpreadSheet;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

/** Two instances that differ in one item and one tuple row compare into a SpreadJS workbook. */
class XbrlComparatorTest {

	/**
	 * Each file is loaded with a fresh XbrlLoader, and the instance comes from that loader's
	 * document for the path.
	 */
	private static XbrlInstance load(String name) throws Exception {
		String path = new File(XbrlComparatorTest.class.getResource("/versioning/" + name).toURI()).getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		return XbrlHelper.getXbrlInstance(loader.getDocument(path));
	}

	/**
	 * The written file resolves its schema relative to its own folder, so callers place v.xsd in
	 * the same folder first.
	 */
	private static XbrlInstance write(Path file, String text) throws Exception {
		Files.writeString(file, text);
		XbrlLoader loader = new XbrlLoader();
		loader.load(file.toString());
		return XbrlHelper.getXbrlInstance(loader.getDocument(file.toString()));
	}

	@Test
	void compareReportsOneItemAndOneTupleRow(@TempDir Path dir) throws Exception {
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		ctx.setV2Xbrl(load("v2.xbrl"));
		ctx.setCmpKeyType(CmpKeyType.SpecifiedAndNo); // tuples are paired by their obsavex:pk item
		// The result is written to one file and the copy to another. Both are read back at the end
		// of this test.
		String out = dir.resolve("result.json").toString();
		ctx.setOutputFileName(out);
		String copy = dir.resolve("copy.json").toString();
		ctx.setCopyPathOutPutFileName(copy);

		CompareResult result = XbrlComparator.compare(ctx);

		assertNull(result.getErrorMessage());
		assertFalse(result.isIdentical());
		assertEquals(1, result.getChangeItemCount());
		assertEquals(1, result.getChangeTupleCount());
		// Zero added items and zero added tuples together; the only differences are changes.
		assertEquals(0, result.getAddItemCount() + result.getAddTupleCount());
		List<ChangeFact> changes = result.getChangeFacts();
		assertEquals(2, changes.size(), changes.toString());
		// The two changes come in no fixed order, so the item and the tuple row are told apart by
		// isItem.
		ChangeFact item = changes.get(0).isItem() ? changes.get(0) : changes.get(1);
		ChangeFact row = changes.get(0).isItem() ? changes.get(1) : changes.get(0);
		assertEquals("Cash", item.getConcept().getQName().getLocalPart());
		assertEquals("60", item.getV1Fact().getInnerText());
		assertEquals("70", item.getV2Fact().getInnerText());
		assertEquals("Row", row.getConcept().getQName().getLocalPart());
		// In v1, the first child of the changed row reads B.
		assertEquals("B", row.getV1Fact().getFacts().get(0).getInnerText());
		// Only one child fact of the row differs between the versions.
		long changedChildren = row.getChildren().stream().filter(ChangeFact::isChanged).count();
		assertEquals(1, changedChildren);

		SpreadWorkbook wb = SpreadWorkbook.fromJson(new String(Files.readAllBytes(Path.of(out)), StandardCharsets.UTF_8));
		// Three sheets: single items (单科目), tuple rows (表格行) and the summary (比对结果).
		assertEquals(3, wb.getNumberOfSheets());
		SpreadSheet items = wb.getSheet("单科目");
		assertEquals("t:Cash", items.getCell(0, 0).getValue());
		assertEquals("2015-12-31", items.getCell(0, 1).getValue()); // an instant shows its date alone
		// On the item sheet, column 0 holds the concept and column 3 holds the V2 value, 70
		// against V1's 60.
		assertEquals("70", items.getCell(0, 3).getValue());
		SpreadSheet rows = wb.getSheet("表格行"); // the row, then its key and its changed amount
		assertEquals("t:Row", rows.getCell(0, 0).getValue());
		assertEquals("t:RowAmount", rows.getCell(2, 0).getValue());
		// Columns 2 and 3 of the amount line hold the two versions' values, 20 and 25.
		assertEquals("20", rows.getCell(2, 2).getValue());
		assertEquals("25", rows.getCell(2, 3).getValue());
		// The summary sheet marks the comparison as differing (有差异).
		assertEquals("有差异", wb.getSheet("比对结果").getCell(2, 1).getValue());

		// the copy has the same sheets and sums the counts with formulas
		SpreadWorkbook wc = SpreadWorkbook.fromJson(new String(Files.readAllBytes(Path.of(copy)), StandardCharsets.UTF_8));
		assertEquals(3, wc.getNumberOfSheets());
		// Cell (9, 4) is E10, the total of the three count cells B10:D10 on the 单科目 row. In the
		// main workbook, the same cell holds the value 1, the single changed item.
		assertEquals("sum(B10:D10)", wc.getSheet("比对结果").getCell(9, 4).getFormula());
		assertEquals(1, ((Number) wb.getSheet("比对结果").getCell(9, 4).getValue()).intValue());
	}

	/** One changed, one added and one removed fact read 1 / 1 / 1 on the summary sheet's 单科目 row. */
	@Test
	void countsAddedChangedAndRemovedItems(@TempDir Path dir) throws Exception {
		Path v1 = Path.of(XbrlComparatorTest.class.getResource("/versioning/v1.xbrl").toURI());
		// The edited v2 is written into this folder, so the schema it references must be copied
		// beside it.
		Files.copy(v1.resolveSibling("v.xsd"), dir.resolve("v.xsd"));
		// Changing 60 to 70 alters Cash. Replacing the t:Name fact with a top-level RowAmount item
		// removes one item and adds another, which gives the 1 / 1 / 1 counts.
		String v2 = Files.readString(v1).replace(">60<", ">70<").replace("<t:Name contextRef=\"D\">Example Ltd</t:Name>",
				"<t:RowAmount contextRef=\"I\" unitRef=\"CNY\" decimals=\"0\">5</t:RowAmount>");
		Files.writeString(dir.resolve("v2.xbrl"), v2);
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		XbrlLoader loader = new XbrlLoader();
		loader.load(dir.resolve("v2.xbrl").toString());
		ctx.setV2Xbrl(XbrlHelper.getXbrlInstance(loader.getDocument(dir.resolve("v2.xbrl").toString())));
		ctx.setCmpKeyType(CmpKeyType.SpecifiedAndNo);
		ctx.setOutputFileName(dir.resolve("result.json").toString());

		CompareResult result = XbrlComparator.compare(ctx);

		assertEquals(1, result.getRemoveItemCount());
		SpreadSheet summary = SpreadWorkbook.fromJson(Files.readString(dir.resolve("result.json"))).getSheet("比对结果");
		assertEquals("单科目", summary.getCell(9, 0).getValue());
		assertEquals("1/1/1", summary.getCell(9, 1).getValue() + "/" + summary.getCell(9, 2).getValue() + "/"
				+ summary.getCell(9, 3).getValue());
	}

	/** A compare that failed for want of the second instance is not identical. */
	@Test
	void failedCompareIsNotIdentical() throws Exception {
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		CompareResult result = XbrlComparator.compare(ctx);
		// With no V2 instance, the compare returns this message ("two instance documents must be
		// provided for comparison") instead of a result.
		assertEquals("必须提供两个实例文档进行比较。", result.getErrorMessage());
		assertFalse(result.isIdentical());
	}

	/** An error inside the compare (here a preprocessor's) comes back as the result's message. */
	@Test
	void errorDuringCompareIsReported() throws Exception {
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		ctx.setV2Xbrl(load("v2.xbrl"));
		// The preprocessor throws on v1, and the compare returns the exception's message rather
		// than propagating it.
		ctx.setV1Preprocessor(new XbrlPreprocessor() {
			@Override
			public void preprocessor(XbrlInstance instance) {
				throw new IllegalStateException("cannot prepare v1");
			}
		});
		CompareResult result = XbrlComparator.compare(ctx);
		assertEquals("cannot prepare v1", result.getErrorMessage());
		assertFalse(result.isIdentical());
	}

	/** Two rows of a group pair one to one, so one changed row reads as one change and none as removed. */
	@Test
	void childRowsOfATuplePairOneToOne(@TempDir Path dir) throws Exception {
		Path v1 = Path.of(XbrlComparatorTest.class.getResource("/versioning/v1.xbrl").toURI());
		// Adds a Group tuple to the schema, holding a Name followed by any number of Row tuples.
		Files.writeString(dir.resolve("v.xsd"), Files.readString(v1.resolveSibling("v.xsd")).replace("</xs:schema>",
				"<xs:element id=\"t_Group\" name=\"Group\" substitutionGroup=\"xbrli:tuple\"><xs:complexType><xs:complexContent>"
						+ "<xs:restriction base=\"xs:anyType\"><xs:sequence><xs:element ref=\"t:Name\"/>"
						+ "<xs:element ref=\"t:Row\" maxOccurs=\"unbounded\"/></xs:sequence></xs:restriction>"
						+ "</xs:complexContent></xs:complexType></xs:element></xs:schema>"));
		// The rows lose their obsavex:pk key. A Group keyed by t:Name with value G is opened
		// before row A and closed at the end of the instance, so everything from row A onward sits
		// inside the group.
		String group = Files.readString(v1).replace(" obsavex:pk=\"t:RowName\"", "")
				.replace("<t:Row><t:RowName contextRef=\"D\">A",
						"<t:Group obsavex:pk=\"t:Name\"><t:Name contextRef=\"D\">G</t:Name><t:Row><t:RowName contextRef=\"D\">A")
				.replace("</xbrli:xbrl>", "</t:Group></xbrli:xbrl>");
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(write(dir.resolve("v1.xbrl"), group));
		// v2 differs only where 10 becomes 15, which the counts below attribute to row A.
		ctx.setV2Xbrl(write(dir.resolve("v2.xbrl"), group.replace(">10<", ">15<")));
		ctx.setCmpKeyType(CmpKeyType.SpecifiedAndNo);

		CompareResult result = XbrlComparator.compare(ctx);

		assertNull(result.getErrorMessage());
		assertEquals(2, result.getChangeTupleCount(), result.getChangeFacts().toString()); // the group and row A
		// If the rows were not paired one to one, the changed row could also show up as one
		// removed and one added row.
		assertEquals(0, result.getAddTupleCount() + result.getRemoveTupleCount());
	}

	/** With minPrecision, an amount that is no number marks its pair changed instead of failing the compare. */
	@Test
	void minPrecisionMarksAnUnreadableAmountChanged(@TempDir Path dir) throws Exception {
		Path v1 = Path.of(XbrlComparatorTest.class.getResource("/versioning/v1.xbrl").toURI());
		Files.copy(v1.resolveSibling("v.xsd"), dir.resolve("v.xsd"));
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		// V2's Cash reads n/a, which cannot be read as a number.
		ctx.setV2Xbrl(write(dir.resolve("v2.xbrl"), Files.readString(v1).replace(">60<", ">n/a<")));
		ctx.setMinPrecision(true);

		CompareResult result = XbrlComparator.compare(ctx);

		assertNull(result.getErrorMessage());
		// The unreadable amount counts as one changed item, and the compare reports no error.
		assertEquals(1, result.getChangeItemCount());
	}

	/** The copy leaves out the V1 values when the context hides them, as it does by default. */
	@Test
	void copyHidesV1Values(@TempDir Path dir) throws Exception {
		CompareContext ctx = new CompareContext();
		ctx.setV1Xbrl(load("v1.xbrl"));
		ctx.setV2Xbrl(load("v2.xbrl"));
		// Only the copy path is set, and the test reads the workbook from the result rather than
		// from a file.
		ctx.setCopyPathOutPutFileName(dir.resolve("copy.json").toString());

		SpreadSheet items = XbrlComparator.compare(ctx).getSpreadWorkbook().getSheet("单科目");

		// Column 2, the V1 value, is left empty, while column 3 still shows V2's 70.
		assertNull(items.getCell(0, 2).getValue());
		assertEquals("70", items.getCell(0, 3).getValue());
	}
}
