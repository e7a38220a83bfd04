/*
 * Converts a rectangular spreadsheet range into an HTML table and returns it as an HtmlResult. The
 * constructor sizes one HtmlRow per range row and one HtmlColumn per range column. buildCells then
 * trims the table to the last visible occupied cell and attaches a source Range to each slot.
 * applyMergesAndStyles turns merge areas into spans and records CSS properties per cell in the
 * FormatContext. extractCommonStyles lifts shared values to row and table classes, and
 * beforeRender sets row heights from border widths recorded while styling. toHtml writes the
 * document through a StAX writer, and if that throws it writes the same table again as plain text
 * lines into the shared outputBuffer.
 */
package net.obsavex.xbrl.excel.html;

import com.ctc.wstx.api.InvalidCharHandler;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.utils.BaseRange;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * Row and column counts start at the range size and shrink in buildCells, while the rows and
 * columns arrays keep their original length.
 */
public class HtmlTable {
	private static final Log LOG = LogFactory.getLog(HtmlTable.class);
	private String tableName;
	/**
	 * One entry per table row; slots covered by a merge hold the shared HtmlCell.spanedCell marker
	 * instead of their own cell.
	 */
	protected HtmlRow[] rows;
	/**
	 * Per-column border bookkeeping: applyCellStyle stores the widest left border level in
	 * colIndex and the widest right one in width, and both writers use half their difference to
	 * correct cell widths.
	 */
	private HtmlColumn[] columns;
	private final Range range;
	int rowCount;
	int columnCount;
	/**
	 * Offsets added by getRow and getCell before they reach the range; nothing in this class
	 * changes them from 0.
	 */
	int rowOffset;
	int columnOffset;
	int lastRow;
	int lastColumn;
	protected HtmlFactory factory;
	/**
	 * Copied into every HtmlResult produced by either writer, so entries placed here reach the
	 * caller.
	 */
	protected Map<String, Object> supportInfo = new HashMap<String, Object>();

	/**
	 * Evaluator that never calculates anything: evaluate and evaluateInCell return null, and the
	 * type queries return the formula's cached result type, so formula cells are shown with the
	 * value stored in the file.
	 */
	private static final FormulaEvaluator dummyevaluator = new FormulaEvaluator() {

		@Override
		public void clearAllCachedResultValues() {
		}

		@Override
		public void notifySetFormula(Cell cell) {
		}

		@Override
		public void notifyDeleteCell(Cell cell) {
		}

		@Override
		public void notifyUpdateCell(Cell cell) {
		}

		@Override
		public CellValue evaluate(Cell cell) {
			return null;
		}

		@Override
		public Cell evaluateInCell(Cell cell) {
			return null;
		}

		@Override
		public void evaluateAll() {

		}

		@Override
		public int evaluateFormulaCell(Cell cell) {
			return cell.getCachedFormulaResultType();
		}

		public void setDebugEvaluationOutputForNextEval(boolean value) {
		}

		public void setIgnoreMissingWorkbooks(boolean ignore) {
		}

		public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {
		}

		@Override
		public CellType evaluateFormulaCellEnum(Cell cell) {
			return cell.getCachedFormulaResultTypeEnum();
		}
	};

	/**
	 * Header strings for the plain-text fallback writer; the StAX writer builds the same elements
	 * itself.
	 */
	final static public String DTD = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";

	final static public String html = "<html lang=\"UTF-8\">";

	final static public String META = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">";
	final static public String vbTab = "	";
	final static public String TAB1 = "	";
	final static public String TAB2 = "		";
	final static public String TAB3 = "			";

	// 边框方向
	static final int BORDER_TOP = 8;
	/**
	 * Side codes that writeBorderSide uses to choose which border of a CellStyle to read; 0 is
	 * reserved there to mean "same side as the style argument".
	 */
	static final int BORDER_LEFT = 7;
	static final int BORDER_BOTTOM = 9;
	static final int BORDER_RIGHT = 10;

	public final HtmlRow getHtmlRow(int row) {
		return rows[row];
	}

	/**
	 * Copies the rows into a list, inserts, and rebuilds the array; index must be in
	 * 0..rows.length or ArrayList.add throws. The columns array is not grown, so the new row
	 * should already be as wide as the others.
	 */
	public void insertRow(int index, HtmlRow row) {
		List<HtmlRow> arry = new ArrayList<HtmlRow>(rows.length + 1);
		for (HtmlRow cvrow : rows) {
			arry.add(cvrow);
		}
		arry.add(index, row);
		rows = new HtmlRow[arry.size()];
		arry.toArray(rows);
		// Both counters move together so that rowCount stays lastRow + 1, which the render loops
		// rely on.
		rowCount++;
		lastRow++;
	}

	/**
	 * Allocates empty HtmlColumns and factory-made rows sized to the full range; cell contents are
	 * attached later by buildCells.
	 */
	public HtmlTable(HtmlFactory factory, Range range, String nm) {
		tableName = nm;
		this.factory = factory;
		this.range = range;
		rowCount = this.range.getRowCount();
		columnCount = this.range.getColumnCount();
		final int rowCount2 = rowCount;
		final int columnCount2 = columnCount;
		columns = new HtmlColumn[columnCount2];
		for (int i = 0; i < columnCount2; i++) {
			columns[i] = new HtmlColumn();
		}
		rows = new HtmlRow[rowCount2];
		for (int i = 0; i < rowCount2; i++) {
			rows[i] = factory.createRow(columnCount2);
		}
	}

	public final Range getRange() {
		return range;
	}

	public Row getRow(int row) {
		return range.getRow(row + rowOffset);
	}

	public Cell getCell(int row, int col) {
		return range.getCell(rowOffset + row, columnOffset + col);
	}

	/**
	 * First pass finds the bottom-right visible cell that exists; a slot counts only if its row
	 * exists, its column has a style, neither the row style nor the column style is hidden, and
	 * row.getCell returns a cell.
	 */
	void buildCells() {
		lastRow = -1;
		lastColumn = -1;
		for (int rw = 0; rw < rowCount; rw++) {
			for (int cl = 0; cl < columnCount; cl++) {
				Row row2 = getRange().getRow(rw);
				CellStyle colsty = getRange().getColumnStyle(cl);
				if (row2 != null && colsty != null) {
					if (row2.getRowStyle() == null || !row2.getRowStyle().getHidden()) {
						if (!colsty.getHidden()) {
							if (row2.getCell(cl) != null) {
								if (rw > lastRow) {
									lastRow = rw;
								}
								if (cl > lastColumn) {
									lastColumn = cl;
								}
							}
						}
					}
				}
			}
		}

		// An empty or fully hidden range still yields a 1 x 1 table rather than zero rows or
		// columns.
		if (lastRow == -1) {
			lastRow = 0;
		}

		if (lastColumn == -1) {
			lastColumn = 0;
		}
		// Trims the table to the occupied area, e.g. if the last such cell is at row 4, column 2,
		// the table becomes 5 rows by 3 columns.
		this.rowCount = this.lastRow + 1;
		this.columnCount = this.lastColumn + 1;

		int iRow = 0;
		for (int rw = 0; rw <= lastRow; rw++) {
			Row row2 = getRange().getRow(rw);
			HtmlRow htmlRow = getHtmlRow(rw);
			int tcol = 0;
			// tcol advances for hidden columns as well, so HTML slot indexes stay equal to range
			// column indexes and hidden slots keep whatever the factory row held.
			for (int cl = 0; cl <= lastColumn; cl++) {
				CellStyle colStyle2 = getRange().getColumnStyle(cl);
				if (row2 != null && colStyle2 != null) {
					if (row2.getRowStyle() == null || !row2.getRowStyle().getHidden()) {
						if (!colStyle2.getHidden()) {
							Object r2 = getRange().cells(rw, cl);
							HtmlCell htmlCell = factory.createCell();
							// Only Range results from cells are kept; any other value leaves range
							// null, which the writers render as an empty width-only cell.
							htmlCell.range = r2 instanceof Range ? (Range) r2 : null;
							htmlRow.setHtmlCell(tcol, htmlCell);
						}
					}
				}
				tcol++;
			}
			iRow++;
		}
		this.lastRow = this.rowCount - 1;
		this.lastColumn = this.columnCount - 1;
	}

	/**
	 * Must run after buildCells. Cells are visited row by row, left to right, so a merge's
	 * top-left cell is reached before the slots it covers, and those slots are skipped once
	 * marked.
	 */
	void applyMergesAndStyles(FormatContext context) {
		for (int rw = 0; rw < rowCount; rw++) {
			HtmlRow htmlRow = getHtmlRow(rw);
			for (int cl = 0; cl < columnCount; cl++) {
				HtmlCell htmlCell = htmlRow.getHtmlCell(cl);
				if (htmlCell != null && htmlCell != HtmlCell.spanedCell) {
					Range crg = htmlCell.range;
					if (crg != null) {
						Range mergeRange = crg.getMergeArea();
						// A 2 x 3 merge starting here sets rowSpan 2 and colSpan 3, and marks the
						// other five slots in those two rows and three columns as spanedCell.
						if (mergeRange.getColumnCount() > 1 || mergeRange.getRowCount() > 1) {
							htmlCell.rowSpan = mergeRange.getRowCount();
							htmlCell.colSpan = mergeRange.getColumnCount();
							for (int row = 0; row < htmlCell.rowSpan; row++) {
								HtmlRow row3 = getHtmlRow(rw + row);
								for (int c = 0; c < htmlCell.colSpan; c++) {
									if (row != 0 || c != 0) {
										row3.setHtmlCell(cl + c, HtmlCell.spanedCell);
									}
								}
							}
						}
						// Styling runs for every cell that has a range, merged or not, filling the
						// FormatContext style maps and border bookkeeping.
						applyCellStyle(context, rw, cl, htmlCell);
					}
				}
			}
		}
	}

	public Map<String, Object> getSupportInfo() {
		return supportInfo;
	}

	DataFormatter formatter = new DataFormatter();

	private FastByteArrayOutputStream outputBuffer;

	/**
	 * Tries the StAX writer first; on any Throwable the stack trace is printed and the whole table
	 * is written again with writeLine into a fresh buffer, so partial XML output is dropped.
	 */
	HtmlResult toHtml(FormatContext context) {
		try {
			return new XmlWriter().render(context);
		} catch (Throwable e) {
			e.printStackTrace();
			outputBuffer = null;
		}
		// =====旧流程开始====

		if (outputBuffer == null) {
			// writeLine writes into this buffer, so it must exist before the first header line.
			outputBuffer = new FastByteArrayOutputStream();
		}
		writeLine(DTD);
		writeLine(html);
		writeLine("<head>");
		writeLine("	<title>" + escapeHtml(context.factory.getTitle()) + "</title>");
		writeLine("	<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");

		writeHead(context);

		writeLine("</head>");
		writeLine("<body>");
		// WH_FORMATTED switches on class names, row styles and widths; without it only structure,
		// spans, links and text are written.
		if (context.writeOptions.contains(WriteOption.WH_FORMATTED)) {
			writeLine("<table class='" + context.tableName + "' style='width:1px'> ");
		} else {
			writeLine("<table>");
		}

		String rowStyleAttr, rowClassAttr, classAttr, tdOpen, cellText, styleAttr, colspanAttr = "", rowspanAttr = "";
		String linkOpen, linkClose, widthStyle;
		styleAttr = "";
		boolean contains = context.writeOptions.contains(WriteOption.WH_FORMATTED);
		for (int rw = 0; rw < rowCount; rw++) {
			Row row2 = getRow(rw);
			HtmlRow htmlRow = getHtmlRow(rw);
			if (contains == false) {
				writeLine("	<tr>");
			} else {
				rowClassAttr = "";
				if (!StringUtils.isEmpty(htmlRow.styleClass)) {
					rowClassAttr = " class='" + htmlRow.styleClass + "'";
				}
				rowStyleAttr = "";
				if (!StringUtils.isEmpty(htmlRow.styleText)) {
					rowStyleAttr = " style='" + htmlRow.styleText + "'";
				}
				writeLine("	<tr" + rowStyleAttr + rowClassAttr + ">");
			}
			for (int cl = 0; cl < columnCount; cl++) {
				Range range = getHtmlRow(rw).getRange(cl);
				HtmlCell htmlCell = getHtmlRow(rw).getHtmlCell(cl);
				// Slots covered by a merge produce no td at all; the colspan or rowspan on the
				// top-left cell fills their place.
				if (htmlCell != HtmlCell.spanedCell) {
					if (range != null) {
						BaseRange range2 = (BaseRange) range;
						colspanAttr = "";
						rowspanAttr = "";
						classAttr = "";
						widthStyle = "";
						styleAttr = "";
						Cell cell = range.getCell(0, 0);
						Hyperlink link = cell == null ? null : cell.getHyperlink();
						String href = "";
						if (link == null) {
							linkOpen = linkClose = href = "";
						} else {
							href = link.getAddress();
							linkOpen = "<a href='" + escapeHtml(href) + "' target='_blank'>";
							linkClose = "</a>";
						}
						// A cell's width is the column's pixel width minus half of (left border
						// level minus right border level), e.g. 64 px with a 3-level left border
						// and a 1-level right border gives width:63px.
						if (contains) {
							if (cell != null) {
								int widthPx = getColumnWidthInPixels(context.sheet, cell.getColumnIndex());
								int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
								widthStyle = "width:" + (widthPx - wadj2) + "px";
							}
							String styleText = htmlCell.styleText;
							String styleClass = htmlCell.styleClass;
							if (!StringUtils.isEmpty(styleText) || !StringUtils.isEmpty(styleClass)) {
								// styleText carries the generated cell class name from
								// extractCommonStyles, so it is put into the class attribute next
								// to styleClass.
								classAttr = " class='" + (styleText == null ? "" : styleText) + " " + (styleClass == null ? "" : styleClass) + "'";
							}
						}

						if (htmlCell.colSpan > 1) {
							colspanAttr = " colspan='" + htmlCell.colSpan + "'";
							widthStyle = "";
							// Merged cells get a width only on the first row, summed over every
							// spanned column; on other rows the width is cleared.
							if (rw == 0) {
								int widthPx = sumColumnWidths(context.sheet, cl, htmlCell.colSpan);
								int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
								widthStyle = "width:" + (widthPx - wadj2) + "px";
							}
						}
						if (htmlCell.rowSpan > 1) {
							rowspanAttr = " rowspan='" + htmlCell.rowSpan + "'";
						}

						if (contains) {
							if (!StringUtils.isEmpty(widthStyle)) {
								styleAttr = " style='" + widthStyle + "'";
							}
							String cpAttribute = rowspanAttr + colspanAttr + classAttr + styleAttr;
							if (StringUtils.isEmpty(cpAttribute)) {
								tdOpen = "<td>";
							} else {
								tdOpen = "<td" + (cpAttribute) + ">";
							}
							// Text comes from BaseRange.getText with the shared DataFormatter and
							// the non-calculating evaluator, is passed through the cell's
							// formatValue, and is escaped before the link markup is wrapped around
							// it.
							cellText = htmlCell.formatValue(range2.getText(formatter, dummyevaluator), context);
							if (cellText == null) {
								cellText = "";
							}
							cellText = linkOpen + escapeHtml(cellText) + linkClose;
							if (StringUtils.isEmpty(cellText)) {
								writeLine("		" + tdOpen + "</td>");
							} else {
								writeLine("		" + tdOpen);
								writeLine("			" + cellText);
								writeLine("		</td>");
							}
						} else {
							String cpAttribute = rowspanAttr + colspanAttr;
							if (StringUtils.isEmpty(cpAttribute)) {
								tdOpen = "<td>";
							} else {
								tdOpen = "<td " + (cpAttribute) + ">";
							}
							// Unformatted output uses range.text() instead of the DataFormatter
							// path and writes the whole cell on a single line.
							cellText = escapeHtml(htmlCell.formatValue(range.text(),context));
							writeLine("			" + tdOpen + linkOpen + cellText + linkClose + "</td>");
						}
					} else {
						// A slot with no range becomes a width-only cell; a non-breaking space is
						// written only when the column is wider than 5 pixels.
						colspanAttr = "";
						rowspanAttr = "";
						classAttr = "";
						int widthPx = getColumnWidthInPixels(context.sheet, cl);
						int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
						widthStyle = "width:" + (widthPx - wadj2) + "px";
						if (!StringUtils.isEmpty(widthStyle)) {
							styleAttr = " style='" + widthStyle + "'";
						}
						if (StringUtils.isEmpty(styleAttr)) {
							tdOpen = "<td>";
						} else {
							tdOpen = "<td " + styleAttr + ">";
						}
						cellText = widthPx > 5 ? "&nbsp;" : "";
						cellText = StringUtils.replace(cellText, "\n", "\n<br />");
						writeLine("			" + tdOpen + colspanAttr + cellText + rowspanAttr + "</td>");
					}
				}
			}
			writeLine("	</tr>");
		}
		// writeEmbedded currently writes nothing, so WH_EMBEDDED does not change this output.
		writeLine("</table>&nbsp;");

		if (context.writeOptions.contains(WriteOption.WH_EMBEDDED)) {
			writeEmbedded();
		}
		writeLine("</body></html>");
		// The buffer now belongs to the result, and clearing the field makes the next render start
		// with a new buffer.
		HtmlResult result = new HtmlResult(outputBuffer);
		this.outputBuffer = null;
		result.getSupportInfo().putAll(supportInfo);
		return result;
	}

	/**
	 * Returns the sheet's default column width in characters, falling back to the base column
	 * width when the default is not positive, and to 8.0 when the sheet has no format properties.
	 */
	public double getDefaultColumnWidth(XSSFSheet sheet) {
		CTSheetFormatPr pr = sheet.getCTWorksheet().getSheetFormatPr();
		if (pr != null) {
			double baseWidth = pr.getDefaultColWidth();
			if (Double.compare(baseWidth, 0) > 0) {
				return baseWidth;
			}
			return pr.getBaseColWidth();
		} else {
			return 8.0;
		}
	}

	/**
	 * For XLSX sheets the width in characters is taken from the column definition or the sheet
	 * default and converted as round((width - 1) * 7.75 + 12 - 5), e.g. 8.43 gives 57.58 + 7 =
	 * 64.58, returned as 65. Other sheets divide the width in 1/256 characters by 32 when it
	 * equals the default width, otherwise by 36.56.
	 */
	public int getColumnWidthInPixels(Sheet sheet, int columnIndex) {
		double excelWidth = 0;
		final double excelPixel = 32.0;
		final double customPixel = 36.56;
		double pixelAdjust = 0;
		if (sheet instanceof XSSFSheet) {
			XSSFSheet xssfsheet = (XSSFSheet) sheet;
			CTCol cellsXfs1 = xssfsheet.getColumnHelper().getColumn(columnIndex, false);
			double width = 0;
			if (cellsXfs1 != null && cellsXfs1.isSetWidth()) {
				width = cellsXfs1.getWidth();
			} else {
				width = getDefaultColumnWidth(xssfsheet);
			}
			excelWidth = width * 256;
			pixelAdjust = -5;
			return (int) Math.round((width - 1) * 7.75 + 12 + pixelAdjust);
		} else {
			excelWidth = sheet.getColumnWidth(columnIndex);
			// Example for a non-XLSX sheet: with a default of 8 characters, a default-width column
			// of 2048 units gives 2048 / 32 = 64 px, and a 2560-unit column gives 2560 / 36.56,
			// returned as 70 px.
			pixelAdjust = excelWidth == (sheet.getDefaultColumnWidth() * 256) ? excelPixel : customPixel;
		}
		return Math.round((float) (excelWidth / pixelAdjust));
	}

	/**
	 * Applies the 1/256-unit rule to both sheet kinds; an XLSX width of 10 characters becomes 2560
	 * units, differs from the default 8 * 256, and so gives 2560 / 36.56, returned as 70.
	 */
	public int getColumnWidthInPixelsO(Sheet sheet, int columnIndex) {
		int width = 0;
		final double excelPixel = 32.0;
		final double customPixel = 36.56;
		double pixelAdjust = 0;
		if (sheet instanceof XSSFSheet) {
			XSSFSheet xssfsheet = (XSSFSheet) sheet;
			CTCol cellsXfs1 = xssfsheet.getColumnHelper().getColumn(columnIndex, false);
			double w = 0;
			if (cellsXfs1 != null && cellsXfs1.isSetWidth()) {
				w = cellsXfs1.getWidth();
			} else {
				w = sheet.getDefaultColumnWidth();
			}
			width = (int) (w * 256);
			pixelAdjust = width == (sheet.getDefaultColumnWidth() * 256) ? excelPixel : customPixel;
		} else {
			width = sheet.getColumnWidth(columnIndex);
			pixelAdjust = width == (sheet.getDefaultColumnWidth() * 256) ? excelPixel : customPixel;
		}
		return Math.round((float) (width / pixelAdjust));
	}

	/**
	 * Converts points to pixels at a fixed 96 dpi, e.g. a 15 pt row height becomes 20 px; the cast
	 * truncates fractions.
	 */
	private int toPixels(double pt) {
		return (int) ((pt / 72.0) * getDpi());
	}

	private long getDpi() {
		return 96;
	}

	/**
	 * Only valid while outputBuffer is non-null, which holds during the fallback branch of toHtml.
	 */
	private void writeLine(String line) {
		IOHelper.writeMessage(outputBuffer, line);
	}

	/**
	 * replaceEach substitutes all five characters in one pass, so the ampersands it inserts are
	 * not escaped again; a null input yields null.
	 */
	private static String escapeHtml(String text) {
		return StringUtils.replaceEach(text, new String[] { "&", "<", ">", "\"", "'" },
				new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;" });
	}

	private void writeEmbedded() {
	}

	/**
	 * Emits stylesheet and script references, then a style block with fixed base rules followed by
	 * one class rule per entry in styleClassNames and cssCache, where each map key is the CSS text
	 * and each value is the class name.
	 */
	private void writeHead(FormatContext context) {
		if (context.factory.getCssStyles().size() > 0) {
			for (String styleFile : context.factory.getCssStyles()) {
				writeLine("	<link rel=\"stylesheet\" " + "href=\"" + styleFile + "\" type=\"text/css\">");
			}
		}
		if (context.factory.getJavaScripts().size() > 0) {
			for (String js : context.factory.getJavaScripts()) {
				writeLine("	<script src=\"" + js + "\" type=\"text/javascript\"></script>");
			}
		}
		writeLine("	<style type='text/css'>");
		writeLine("		body {font-family:arial;font-size:11pt;padding:8px;margin:8px;}");
		writeLine("		form {padding:0;margin:0;}");
		writeLine("		a {color: #0000FF}");
		writeLine("		a:hover {text-decoration:underline}");
		writeLine("		table {border-collapse:collapse;table-layout:fixed}");
		for (Map.Entry<String, String> style : context.styleClassNames.entrySet()) {
			writeLine("		." + style.getValue() + " {" + style.getKey() + "}");
		}
		for (Map.Entry<String, String> style : context.cssCache.entrySet()) {
			writeLine("		." + style.getValue() + " {" + style.getKey() + "}");
		}
		writeLine("	</style>");
	}

	/**
	 * Must run after every cell has been styled. Each style property of each row is set to its
	 * most frequent cell value, and that value is removed from the matching cells; the same vote
	 * over rows then moves shared values to the table class. Border and filter properties stay on
	 * the cells.
	 */
	void extractCommonStyles(FormatContext context) {

		for (int row = 0; row < rowCount; row++) {
			for (String name : context.styleKeys.keySet()) {
				Map<String, Integer> counts = new HashMap<String, Integer>();
				for (int col = 0; col < columnCount; col++) {
					if (context.cellStyles[row][col] == null) {

					} else if (StringUtils.startsWith(name, "border")
							|| name.equals("filter")) {
						
					} else {
						// Cells without the property add a null key, so if most cells lack it,
						// maxValue becomes null and the row is left unchanged for that property.
						String value = context.cellStyles[row][col].get(name);
						if (counts.containsKey(value)) {
							counts.put(value, counts.get(value) + 1);
						} else {
							counts.put(value, 1);
						}
					}
				}
				int maxTime = -1;
				String maxValue = "";
				// Ties are settled by HashMap iteration order. Example: font-size values 11pt,
				// 11pt, 9pt make 11pt the row value and strip it from the first two cells, while
				// the third keeps 9pt.
				for (String value : counts.keySet()) {
					if (counts.get(value) > maxTime) {
						maxValue = value;
						maxTime = counts.get(value);
					}
				}
				// When counts is empty, as for border properties, maxTime stays -1 and nothing is
				// moved.
				if (maxTime >= 0 && maxValue != null) {
					context.putRowStyle(row, name, maxValue);
					for (int col = 0; col < columnCount; col++) {
						if (context.cellStyles[row][col] != null) {
							try {
								if (maxValue.equals(context.cellStyles[row][col].get(name))) {
									context.cellStyles[row][col].remove(name);
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		for (String name : context.styleKeys.keySet()) {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (int row = 0; row < rowCount; row++) {
				if (context.rowStyles[row] == null) {

				} else {
					String value = context.rowStyles[row].get(name);
					if (counts.containsKey(value)) {
						counts.put(value, counts.get(value) + 1);
					} else {
						counts.put(value, 1);
					}
				}
			}
			int maxTime = -1;
			String maxValue = "";
			for (String value : counts.keySet()) {
				if (counts.get(value) > maxTime) {
					maxValue = value;
					maxTime = counts.get(value);
				}
			}
			if (maxTime >= 0 && maxValue != null) {
				// A table-level value equal to the context default is not written to
				// pendingStyles, but it is still removed from the rows, so those rows fall back to
				// the default.
				if (maxValue.equals(context.defaultStyle.get(name))) {
				} else {
					context.pendingStyles.put(name, maxValue);
				}
				for (int row = 0; row < rowCount; row++) {
					if (context.rowStyles[row] == null) {

					} else if (maxValue.equals(context.rowStyles[row].get(name))) {
						context.rowStyles[row].remove(name);
					}
				}
			}
		}
		// Class prefixes are t for the table, r plus the 1-based row number for rows, and c plus
		// row_col for cells; the cell class goes into styleText, which the writers place in the
		// class attribute.
		context.tableName = context.getStyleClass("t", context.pendingStyles, "");
		for (int row = 0; row < rowCount; row++) {
			HtmlRow htmlRow = getHtmlRow(row);
			if (context.rowStyles[row] != null && context.rowStyles[row].size() > 0) {
				htmlRow.styleClass = context.getStyleClass("r", context.rowStyles[row], Integer.toString(row + 1));
			}
			for (int col = 0; col < columnCount; col++) {
				if (context.cellStyles[row][col] != null && context.cellStyles[row][col].size() > 0) {
					htmlRow.getHtmlCell(col).styleText = context.getStyleClass("c", context.cellStyles[row][col], Integer.toString(row + 1) + "_" + (col + 1));
				}
			}
		}
	}

	/**
	 * Formula cells report their cached result, so nothing is recalculated; a cached blank or
	 * error result gives "", and other cell types fall through to getStringCellValue.
	 */
	public String getCellText(Cell cell) {
		if (cell == null) {
			return "";
		}
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC: // 数值
			return BaseRange.toString(cell.getNumericCellValue());
		case Cell.CELL_TYPE_STRING: // 字符串
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN: // 布尔
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_FORMULA: // 公式
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return BaseRange.toString(cell.getNumericCellValue());
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_BLANK:
			default:
				return "";
			}
		default:
			return cell == null ? "" : cell.getStringCellValue();
		}
	}

	/**
	 * Records CSS properties for one cell into the FormatContext, then keeps the widest border
	 * levels on its HtmlRow and HtmlColumn. Cells without an underlying POI cell get no styles and
	 * no border bookkeeping.
	 */
	private void applyCellStyle(FormatContext context, int row, int col, HtmlCell htmlCell) {
		Range range = htmlCell.range;

		Cell cell = range.getCell(0, 0);
		if (cell == null) {
			return;
		}
		CellStyle style = cell.getCellStyle();
		Font font;
		short fontIndex = style.getFontIndex();
		font = context.Workbook_.getFontAt(fontIndex);

		if (font != null) {
			ExcelColor foreColor = ExcelColor.getColor(context.Workbook_, font);
			if (foreColor != null) {
				// White font colour is not written, so such cells inherit the inherited text
				// colour instead of an explicit #ffffff.
				if (!"#ffffff".equals(foreColor.toHtmlColor())) {
					context.putCellStyle(row, col, "color", foreColor.toHtmlColor());
				} else {
					int white = 2;
				}
			}
			String fontFamily = font.getFontName();
			if (!StringUtils.isEmpty(fontFamily)) {
				context.putCellStyle(row, col, "font-family", fontFamily);
			}
			int fontSize = font.getFontHeightInPoints();
			if (fontSize > 0) {
				context.putCellStyle(row, col, "font-size", fontSize + "pt");
			}
			context.putCellStyle(row, col, "font-weight", font.getBold() ? "bold" : "normal");
			context.putCellStyle(row, col, "font-style", font.getItalic() ? "italic" : "normal");
			// Every underline kind other than U_NONE, single or double, maps to plain underline.
			switch (font.getUnderline()) {
			case Font.U_NONE:
				context.putCellStyle(row, col, "text-decoration", "none");
				break;
			default:
				context.putCellStyle(row, col, "text-decoration", "underline");
				break;
			}
		}
		ExcelColor backColor;
		Color vbColor = style.getFillBackgroundColorColor();
		short bcIndex = style.getFillBackgroundColor();
		backColor = ExcelColor.getColor(context.Workbook_, vbColor, bcIndex);
		if (backColor != null) {
			context.putCellStyle(row, col, "background-color", backColor.toHtmlColor());
		}

		String align = "left";
		// Unknown and JUSTIFY alignments keep the left default.
		switch (style.getAlignmentEnum()) {
		case CENTER:
			align = "center";
			break;
		case RIGHT:
			align = "right";
			break;
		case JUSTIFY:
			break;
		case GENERAL:
			// 常规对齐时数值（含公式数值结果）右对齐
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC || cell.getCellType() == Cell.CELL_TYPE_FORMULA && cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
				align = "right";
			}
			break;
		default:
			break;
		}
		context.putCellStyle(row, col, "text-align", align);

		String valign = "middle";
		switch (style.getVerticalAlignmentEnum()) {
		case TOP:
			valign = "top";
			break;
		case CENTER:
			valign = "middle";
			break;
		case BOTTOM:
			valign = "bottom";
			break;
		case JUSTIFY:
			valign = "middle";
			break;
		default:
			break;
		}
		context.putCellStyle(row, col, "vertical-align", valign);

		addBorderSide(context, BORDER_TOP, "top", cell, row, col);

		addBorderSide(context, BORDER_LEFT, "left", cell, row, col);

		addBorderSide(context, BORDER_RIGHT, "right", cell, row, col);

		addBorderSide(context, BORDER_BOTTOM, "bottom", cell, row, col);
		// The last column and last row write their right and bottom borders again, through the
		// same addBorderSide call as above.
		if (col == lastColumn) {
			addBorderSide(context, BORDER_RIGHT, "right", cell, row, col);
		}
		if (row == lastRow) {
			addBorderSide(context, BORDER_BOTTOM, "bottom", cell, row, col);
		}

		// For a range wider than one column, the right border comes from the range's last cell in
		// the first row; if that cell does not exist, the left border of the cell just past the
		// range is used, and failing that this cell's own left border.
		if (range.getColumnCount() > 1) {
			Cell right = range.getRow(0).getCell(range.getColumnIndex() + range.getColumnCount() - 1);
			Cell rightRight = range.getRow(0).getCell(range.getColumnIndex() + range.getColumnCount());
			if (right != null) {
				writeBorderSide(context, BORDER_RIGHT, "right", cell, row, col, right, BORDER_RIGHT);
			} else if (rightRight != null) {
				writeBorderSide(context, BORDER_RIGHT, "right", cell, row, col, rightRight, BORDER_LEFT);
			} else {
				writeBorderSide(context, BORDER_RIGHT, "right", cell, row, col, cell, BORDER_LEFT);
			}
		}
		if (range.getRowCount() > 1) {
			// For a range taller than one row, the bottom border comes from the table cell in the
			// range's last row and this column; if getCell returns null, writeBorderSide uses this
			// cell instead.
			writeBorderSide(context, BORDER_BOTTOM, "bottom", cell, row, col, getCell(row + range.getRowCount() - 1, col), BORDER_BOTTOM);
		}

		// HtmlRow.height collects the widest top border level and rowIndex the widest bottom one;
		// beforeRender subtracts their sum from the row height.
		HtmlRow htmlRow = getHtmlRow(row);
		int t = 0;
		t = borderWidthLevel(style.getBorderTopEnum());
		if (t > htmlRow.height) {
			htmlRow.height = t;
		}
		t = borderWidthLevel(style.getBorderBottomEnum());
		if (t > htmlRow.rowIndex) {
			htmlRow.rowIndex = t;
		}

		t = borderWidthLevel(style.getBorderLeftEnum());
		HtmlColumn htmlColumn = columns[col];
		if (t > htmlColumn.colIndex) {
			htmlColumn.colIndex = t;
		}
		t = borderWidthLevel(style.getBorderRightEnum());
		if (t > htmlColumn.width) {
			htmlColumn.width = t;
		}
		onCellStyled(row, col, cell);
	}

	private void onCellStyled(int row, int col, Cell cell) {
	}

	/*----边框控制说明
	 1）单元格样式设置四边边框；
	 2）最后一列单元格右边框单独处理；
	 3）最后一行单元格下边框单独处理；
				 */
	private void addBorderSide(FormatContext context, int BorderCode, String side, Cell cell, int row, int col) {
		writeBorderSide(context, BorderCode, side, cell, row, col, null, BorderCode);
	}

	/**
	 * Maps a POI border to a CSS line style: NONE gives "", every dash or dash-dot variant gives
	 * dashed, dotted and hair give dotted, double gives double, and the rest give solid.
	 */
	private String borderStyleCss(BorderStyle style) {
		String result = "";
		switch (style) {
		case NONE:
			return result;
		case THIN:
			result = "solid";
			break;
		case MEDIUM:
			result = "solid";
			break;
		case THICK:
			result = "solid";
			break;
		case DASHED:
		case MEDIUM_DASHED:
		case DASH_DOT:
		case MEDIUM_DASH_DOT:
		case DASH_DOT_DOT:
		case MEDIUM_DASH_DOT_DOT:
		case SLANTED_DASH_DOT:
			result = "dashed";
			break;
		case DOTTED:
			result = "dotted";
			break;
		case DOUBLE:
			result = "double";
			break;
		case HAIR:
			result = "dotted";
			break;
		default:
			result = "solid";
			break;
		}
		return result;
	}

	/**
	 * Pixel width used for XLSX styles; unlike borderWidthLevel, any style not listed here gives
	 * 0.
	 */
	private int borderPixelWidth(BorderStyle style) {
		int result = 0;
		switch (style) {
		case NONE:
			result = 0;
			break;
		case THIN:
			result = 1;
			break;
		case MEDIUM:
			result = 2;
			break;
		case DASHED:
			result = 1;
			break;
		case DOTTED:
			result = 1;
			break;
		case THICK:
			result = 3;
			break;
		case DOUBLE:
			result = 3;
			break;
		case HAIR:
			result = 1;
			break;
		case MEDIUM_DASHED:
			result = 2;
			break;
		case DASH_DOT:
			result = 1;
			break;
		case MEDIUM_DASH_DOT:
			result = 2;
			break;
		case DASH_DOT_DOT:
			result = 1;
			break;
		case MEDIUM_DASH_DOT_DOT:
			result = 2;
			break;
		case SLANTED_DASH_DOT:
			result = 2;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * style and side name the side being written, while adjusttype picks which side of rightCell's
	 * style to read, e.g. BORDER_RIGHT with adjusttype BORDER_LEFT writes border-right from the
	 * neighbour's left border. A null rightCell means this cell.
	 */
	private void writeBorderSide(FormatContext context, int style, String side, Cell cell, int row, int col, Cell rightCell, int adjusttype) {
		if (adjusttype == 0) {
			adjusttype = style;
		}
		if (rightCell == null) {
			rightCell = cell;
		}
		CellStyle cellStyle = rightCell.getCellStyle();
		BorderStyle borderstyle = BorderStyle.NONE;
		switch (adjusttype) {
		case BORDER_LEFT:
			borderstyle = cellStyle.getBorderLeftEnum();
			break;
		case BORDER_TOP:
			borderstyle = cellStyle.getBorderTopEnum();
			break;
		case BORDER_BOTTOM:
			borderstyle = cellStyle.getBorderBottomEnum();
			break;
		case BORDER_RIGHT:
			borderstyle = cellStyle.getBorderRightEnum();
			break;
		default:
			break;
		}
		String lineStyle = "";
		lineStyle = borderStyleCss(borderstyle);
		int border = borderWidthLevel(borderstyle);
		XSSFColor bordercolor = null;

		// XLSX styles are read again to get the border colour, and their width is taken from
		// borderPixelWidth instead of borderWidthLevel.
		if (cellStyle instanceof XSSFCellStyle) {
			XSSFCellStyle xssfcellStyle = (XSSFCellStyle) cellStyle;
			borderstyle = BorderStyle.THIN;
			switch (adjusttype) {
			case BORDER_LEFT:
				borderstyle = xssfcellStyle.getBorderLeftEnum();
				bordercolor = xssfcellStyle.getBorderColor(XSSFCellBorder.BorderSide.LEFT);
				break;
			case BORDER_TOP:
				borderstyle = xssfcellStyle.getBorderTopEnum();
				bordercolor = xssfcellStyle.getBorderColor(XSSFCellBorder.BorderSide.TOP);
				break;
			case BORDER_BOTTOM:
				borderstyle = xssfcellStyle.getBorderBottomEnum();
				bordercolor = xssfcellStyle.getBorderColor(XSSFCellBorder.BorderSide.BOTTOM);
				break;
			case BORDER_RIGHT:
				borderstyle = xssfcellStyle.getBorderRightEnum();
				bordercolor = xssfcellStyle.getBorderColor(XSSFCellBorder.BorderSide.RIGHT);
				break;
			default:
				break;
			}
			border = borderPixelWidth(borderstyle);
		}

		// A zero width writes nothing. Otherwise the value looks like "2px solid #rrggbb": an XLSX
		// colour is used when present, else the indexed colour for that side, else black.
		if (border > 0) {
			short bordercolorindex = 0;
			if (bordercolor == null) {
				switch (adjusttype) {
				case BORDER_LEFT:
					bordercolorindex = cellStyle.getLeftBorderColor();
					break;
				case BORDER_TOP:
					bordercolorindex = cellStyle.getTopBorderColor();
					break;
				case BORDER_BOTTOM:
					bordercolorindex = cellStyle.getBottomBorderColor();
					break;
				case BORDER_RIGHT:
					bordercolorindex = cellStyle.getRightBorderColor();
					break;
				default:
					break;
				}
			}
			ExcelColor borderColor = ExcelColor.getColor(context.Workbook_, bordercolor, bordercolorindex);
			String bcolor = borderColor == null ? "#000000" : borderColor.toHtmlColor();
			context.putCellStyle(row, col, "border-" + side, border + "px " + lineStyle + " " + bcolor);
		}
	}

	/**
	 * Width level used both for non-XLSX border widths and for the row and column adjustments;
	 * NONE gives 0 and unknown styles count as 1.
	 */
	private int borderWidthLevel(BorderStyle style) {
		int t = 1;
		switch (style) {
		case DASH_DOT:
			t = 1;
			break;
		case DASH_DOT_DOT:
			t = 1;
			break;
		case DASHED:
			t = 1;
			break;
		case DOTTED:
			t = 1;
			break;
		case DOUBLE:
			t = 3;
			break;
		case HAIR:
			t = 1;
			break;
		case MEDIUM:
			t = 2;
			break;
		case MEDIUM_DASH_DOT:
			t = 2;
			break;
		case MEDIUM_DASH_DOT_DOT:
			t = 2;
			break;
		case MEDIUM_DASHED:
			t = 2;
			break;
		case NONE:
			return 0;
		case SLANTED_DASH_DOT:
			t = 2;
			break;
		case THICK:
			t = 3;
			break;
		case THIN:
			t = 1;
			break;
		default:
			t = 1;
			break;
		}
		return t;
	}

	protected void afterRender() {
	}

	/**
	 * Must run after applyCellStyle. Each row's styleText becomes its height in pixels minus its
	 * top and bottom border levels, e.g. 15 pt = 20 px with a 1-level top and a 2-level bottom
	 * gives height:17px. Rows with no POI row keep their current styleText.
	 */
	protected void beforeRender() {
		for (int rw = 0; rw < rowCount; rw++) {
			Row row1 = getRow(rw);
			HtmlRow htmlRow = getHtmlRow(rw);
			String height = "";
			if (row1 != null) {
				int adj = htmlRow.height + htmlRow.rowIndex;
				height = "height:" + (toPixels(row1.getHeightInPoints()) - adj) + "px";
			}
			if (!StringUtils.isEmpty(height)) {
				htmlRow.styleText = height;
			}
		}
	}

	protected void beforeRender(FormatContext context) {

	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Sums the pixel widths of columnSpan columns starting at column; these are sheet column
	 * indexes, so any column offset is not added.
	 */
	private int sumColumnWidths(Sheet sheet, int column, int columnSpan) {
		int result = 0;
		for (int i = 0; i < columnSpan; i++) {
			result += getColumnWidthInPixels(sheet, column + i);

		}
		return result;
	}

	/**
	 * Woodstox handler for characters XML cannot carry: it logs why each one is rejected and
	 * always outputs the replacement character, which render sets to a space.
	 */
	static class InvalidCharReplacer implements InvalidCharHandler {
		final char replacement;
		public final static int HIGH_SURROGATE_START = 0xD800;
		public final static int HIGH_SURROGATE_END = 0xDBFF;
		public final static int LOW_SURROGATE_START = 0xDC00;
		public final static int LOW_SURROGATE_END = 0xDFFF;

		public InvalidCharReplacer(char replacement) {
			this.replacement = replacement;
		}

		@Override
		public char convertInvalidChar(int c) throws IOException {
			if (c == 0x0) {
				LOG.error("Invalid null(0x0) character in text to output");
			}
			if (c < 0x20 || (c >= 0x7F && c <= 0x9F)) {
				final String msg = "Invalid white space character (0x" + Integer.toHexString(c)
						+ ") in text to output (in xml 1.1, could output as a character entity)";
				LOG.error(msg);
			}
			if (c > 0x10FFFF) {
				LOG.error("Illegal unicode character point (0x" + Integer.toHexString(c) + ") to output; max is 0x10FFFF as per RFC 3629");
			}
			// This range covers both high and low surrogates, 0xD800 to 0xDFFF.
			if (c >= HIGH_SURROGATE_START && c <= LOW_SURROGATE_END) {
				LOG.error("Illegal surrogate pair -- can only be output via character entities, which are not allowed in this content");
			}
			return replacement;
		}
	}

	public DataFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(DataFormatter formatter) {
		this.formatter = formatter;
	}

	public static FormulaEvaluator getDummyevaluator() {
		return dummyevaluator;
	}

	/**
	 * StAX version of the fallback writer in toHtml; it shares the table's counters, columns,
	 * formatter and outputBuffer, and produces the same table structure as well-formed markup.
	 */
	class XmlWriter {
		HtmlTable table = HtmlTable.this;
		XMLStreamWriter writer;

		/**
		 * Same links, scripts and CSS rules as writeHead, written as elements; the rules are
		 * joined into one character block, so the style element's text is escaped by the writer.
		 */
		private void writeStyles(FormatContext context) throws XMLStreamException {
			if (context.factory.getCssStyles().size() > 0) {
				for (String styleFile : context.factory.getCssStyles()) {
					writer.writeStartElement("link");
					writer.writeAttribute("rel", "stylesheet");
					writer.writeAttribute("type", "text/css");
					writer.writeAttribute("href", styleFile);
					writer.writeEndElement();
				}
			}
			if (context.factory.getJavaScripts().size() > 0) {
				for (String js : context.factory.getJavaScripts()) {
					writer.writeStartElement("script");
					writer.writeAttribute("type", "text/javascript");
					writer.writeAttribute("src", js);
					writer.writeEndElement();
				}
			}
			writer.writeStartElement("style");
			writer.writeAttribute("type", "text/css");
			StringBuilder style = new StringBuilder();
			style.append("body {font-family:arial;font-size:11pt;padding:8px;margin:8px;}");
			style.append("form {padding:0;margin:0;}");
			style.append("a {color: #0000FF}");
			style.append("a:hover {text-decoration:underline}");
			style.append("table {border-collapse:collapse;table-layout:fixed}");
			for (Map.Entry<String, String> css : context.styleClassNames.entrySet()) {
				style.append("." + css.getValue() + " {" + css.getKey() + "}");
			}
			for (Map.Entry<String, String> css : context.cssCache.entrySet()) {
				style.append("." + css.getValue() + " {" + css.getKey() + "}");
			}
			writer.writeCharacters(style.toString());
			writer.writeEndElement();
		}

		/**
		 * With StAX, attributes must be written before any content of the open element, so class,
		 * colspan, rowspan and style are all written before the cell text.
		 */
		private void writeHtmlDocument(FormatContext context) throws XMLStreamException {
			String rowStyleAttr, rowClassAttr, classAttr, tdOpen, cellText, styleAttr, colspanAttr = "", rowspanAttr = "";
			String linkOpen, linkClose, widthStyle;
			writer.writeStartElement("html");
			writer.writeAttribute("lang", "UTF-8");
			writer.writeStartElement("head");
			writer.writeStartElement("title");
			writer.writeCharacters(context.factory.getTitle());
			writer.writeEndElement();
			writer.writeStartElement("meta");
			writer.writeAttribute("http-equiv", "Content-Type");
			writer.writeAttribute("content", "text/html;charset=utf-8");
			writer.writeEndElement();
			writeStyles(context);
			writer.writeEndElement();
			writer.writeStartElement("body");
			writer.writeStartElement("table");
			if (context.writeOptions.contains(WriteOption.WH_FORMATTED)) {
				// context.tableName is the table class from extractCommonStyles, so this assumes
				// that step has run whenever WH_FORMATTED is set.
				writer.writeAttribute("class", context.tableName);
				writer.writeAttribute("style", "width:1px");
			}
			styleAttr = "";
			boolean contains = context.writeOptions.contains(WriteOption.WH_FORMATTED);
			for (int rw = 0; rw < rowCount; rw++) {
				Row row2 = table.getRow(rw);
				HtmlRow htmlRow = table.getHtmlRow(rw);
				writer.writeStartElement("tr");
				if (contains) {
					rowClassAttr = "";
					if (!StringUtils.isEmpty(htmlRow.styleClass)) {
						writer.writeAttribute("class", htmlRow.styleClass);
					}
					rowStyleAttr = "";
					if (!StringUtils.isEmpty(htmlRow.styleText)) {
						writer.writeAttribute("style", htmlRow.styleText);
					}
				}
				for (int cl = 0; cl < columnCount; cl++) {
					Range range = table.getHtmlRow(rw).getRange(cl);
					HtmlCell htmlCell = table.getHtmlRow(rw).getHtmlCell(cl);
					if (htmlCell == HtmlCell.spanedCell) {
						continue;
					}
					if (range != null) {
						BaseRange range2 = (BaseRange) range;
						colspanAttr = "";
						rowspanAttr = "";
						classAttr = "";
						widthStyle = "";
						styleAttr = "";
						Cell cell = range.getCell(0, 0);
						Hyperlink link = cell == null ? null : cell.getHyperlink();
						String href = "";
						if (link == null) {
							linkOpen = linkClose = href = "";
						} else {
							href = link.getAddress();
							linkOpen = "<a href='" + escapeHtml(href) + "' target='_blank'>";
							linkClose = "</a>";
						}
						writer.writeStartElement("td");
						if (contains) {
							if (cell != null) {
								int widthPx = getColumnWidthInPixels(context.sheet, cell.getColumnIndex());
								int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
								widthStyle = "width:" + (widthPx - wadj2) + "px";
							}
							String styleText = htmlCell.styleText;
							String styleClass = htmlCell.styleClass;
							if (!StringUtils.isEmpty(styleText) || !StringUtils.isEmpty(styleClass)) {
								classAttr = " class='" + (styleText == null ? "" : styleText) + " "
										+ (styleClass == null ? "" : styleClass) + "'";
								writer.writeAttribute("class", (styleText == null ? "" : styleText) + " "
										+ (styleClass == null ? "" : styleClass));
							}
						}

						if (htmlCell.colSpan > 1) {
							colspanAttr = " colspan='" + htmlCell.colSpan + "'";
							writer.writeAttribute("colspan", String.valueOf(htmlCell.colSpan));
							widthStyle = "";
							if (rw == 0) {
								int widthPx = table.sumColumnWidths(context.sheet, cl, htmlCell.colSpan);
								int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
								widthStyle = "width:" + (widthPx - wadj2) + "px";
							}
						}
						if (htmlCell.rowSpan > 1) {
							writer.writeAttribute("rowspan", String.valueOf(htmlCell.rowSpan));
						}
						if (contains) {
							if (!StringUtils.isEmpty(widthStyle)) {
								styleAttr = " style='" + widthStyle + "'";
								writer.writeAttribute("style", widthStyle);
							}
							String cpAttribute = rowspanAttr + colspanAttr + classAttr + styleAttr;
							if (StringUtils.isEmpty(cpAttribute)) {
								tdOpen = "<td>";
							} else {
								tdOpen = "<td" + (cpAttribute) + ">";
							}
							// writeRaw outputs the text without escaping, so the link markup built
							// above appears as real anchor tags.
							cellText = htmlCell.formatValue(range2.getText(table.formatter, dummyevaluator), context);
							if (cellText == null) {
								cellText = "";
							}
							cellText = linkOpen + cellText + linkClose;
							if (StringUtils.isEmpty(href)) {
								((org.codehaus.stax2.XMLStreamWriter2) writer).writeRaw(cellText);
							} else {
								writer.writeStartElement("a");
								((org.codehaus.stax2.XMLStreamWriter2) writer).writeRaw(cellText);
								writer.writeEndElement();
							}
							writer.writeEndElement();
						} else {
							String cpAttribute = rowspanAttr + colspanAttr;
							if (StringUtils.isEmpty(cpAttribute)) {
								tdOpen = "<td>";
							} else {
								tdOpen = "<td " + (cpAttribute) + ">";
							}
							cellText = htmlCell.formatValue(range.text(), context);
							if (StringUtils.isEmpty(href)) {
								((org.codehaus.stax2.XMLStreamWriter2) writer).writeRaw(cellText);
							} else {
								writer.writeStartElement("a");
								((org.codehaus.stax2.XMLStreamWriter2) writer).writeRaw(cellText);
								writer.writeEndElement();
							}
							writer.writeEndElement();
						}
					} else {
						colspanAttr = "";
						rowspanAttr = "";
						classAttr = "";
						int widthPx = getColumnWidthInPixels(context.sheet, cl);
						int wadj2 = (columns[cl].colIndex - columns[cl].width) / 2;
						widthStyle = "width:" + (widthPx - wadj2) + "px";
						writer.writeStartElement("td");
						if (!StringUtils.isEmpty(widthStyle)) {
							writer.writeAttribute("style", widthStyle);
						}
						if (StringUtils.isEmpty(styleAttr)) {
							tdOpen = "<td>";
						} else {
							tdOpen = "<td " + styleAttr + ">";
						}
						// For slots with no range, a plain space is written where the fallback
						// writer writes &nbsp;, and only when the column is wider than 5 pixels.
						if (widthPx > 5) {
							writer.writeCharacters(" ");
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();

			context.writeOptions.contains(WriteOption.WH_EMBEDDED);
			// These two end tags close body and html; the one before them closes table.
			writer.writeEndElement();
			writer.writeEndElement();
		}

		/**
		 * Creates a Woodstox writer over the shared buffer with the space-replacing handler.
		 * XMLStreamException is rethrown as IOException, which makes toHtml switch to the
		 * fallback, and the writer is closed on every path.
		 */
		HtmlResult render(FormatContext context) throws IOException, XMLStreamException {
			if (table.outputBuffer == null) {
				table.outputBuffer = new FastByteArrayOutputStream();
			}
			WstxOutputFactory factory = new WstxOutputFactory();
			factory.setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharReplacer(' '));
			writer = factory.createXMLStreamWriter(table.outputBuffer, "UTF-8");
			try {
				writer.writeStartDocument();
				writeHtmlDocument(context);
				writer.writeEndDocument();
				writer.flush();
			} catch (XMLStreamException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			} finally {
				writer.close();
			}
			// The buffer is handed to the result and the field cleared, so the next render
			// allocates a new one; the result is marked as XHTML, unlike the fallback's result.
			HtmlResult result = new HtmlResult(table.outputBuffer);
			table.outputBuffer = null;
			result.getSupportInfo().putAll(table.supportInfo);
			result.setXhtml(true);
			return result;
		}
	}

}
