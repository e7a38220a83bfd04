/*
 * Describes a repeating table (tuple) in an Excel template mapping, owning child mapping nodes and
 * complex rules plus layout settings such as expand direction, tuple type, default rows and
 * minimum rows. readContent and writeContent move these to and from an m:tuple XML element,
 * keeping unrecognised attributes aside and writing them back. The computeXY methods locate the
 * table on a sheet by walking rows downward, or column blocks rightward, from the tuple's range.
 * The walk stops at a cell name known to the sheet mapping, a stop word or a layout change, and
 * the end is then recorded. The context-based entry point chooses between the regular-template row
 * scan, the general row scan and the column scan.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.IXLRange;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.SheetInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class MapTuple extends MapConcept implements ITuple, MapLoop {
	public MapTuple(WorkbookMapping workbook) {
		super(workbook);
	}

	@Override
	public MapType getMapType() {
		return MapType.Tuple;
	}

	/**
	 * Null means unset; in that case the getter reports Auto and writeContent omits the attribute.
	 */
	private ExpandDirection expandDirection;

	@Override
	public ExpandDirection getExpandDirection() {
		return expandDirection == null ? ExpandDirection.Auto : expandDirection;
	}

	@Override
	public void setExpandDirection(ExpandDirection value) {
		this.expandDirection = value;
	}

	/**
	 * Resolves Auto from the range shape: a single row wins first, then a single column, then the
	 * longer side picks the opposite direction. For example, 3 rows by 5 columns gives Row and 5
	 * rows by 3 columns gives Column. A square range of several rows and columns is reported on
	 * standard output and falls back to Row.
	 */
	@Override
	public ExpandDirection getActiveDirection(Range cellRange) {
		ExpandDirection dir = getExpandDirection();
		if (dir == ExpandDirection.Auto) {
			if (cellRange.getRowCount() == 1)
				return ExpandDirection.Row;

			if (cellRange.getColumnCount() == 1)
				return ExpandDirection.Column;

			if (cellRange.getRowCount() > cellRange.getColumnCount())
				return ExpandDirection.Column;

			if (cellRange.getColumnCount() > cellRange.getRowCount())
				return ExpandDirection.Row;

			System.out.println("MUST set tuple.expandDirection: " + toString());
			return ExpandDirection.Row;
		}

		return dir;
	}

	/**
	 * Created on the first add, so getComplexRules returns null until a rule is added or read from
	 * XML.
	 */
	private List<ComplexRule> complexRules;

	public void addComplexRule(ComplexRule complexRule) {
		if (this.complexRules == null)
			this.complexRules = new ArrayList<ComplexRule>();

		this.complexRules.add(complexRule);
	}

	public void removeComplexRule() {
		if (this.complexRules != null)
			this.complexRules.clear();
	}

	public List<ComplexRule> getComplexRules() {
		return complexRules;
	}

	/**
	 * Attributes equal to their defaults (Auto direction, Default tuple type, one default row,
	 * zero minimum rows, empty text) are omitted. readContent starts from those same defaults, so
	 * the round trip keeps the values.
	 */
	@Override
	public void writeContent(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("m", "tuple", "http://mapping.excel.org/2012/mapping");
		w.writeAttribute("xlName", name);
		if (!StringUtils.isEmpty(getConcept())) {
			w.writeAttribute("concept", getConcept());
		}
		if (!StringUtils.isEmpty(getCaption())) {
			w.writeAttribute("caption", getCaption());
		}
		if (getExpandDirection() != ExpandDirection.Auto) {
			w.writeAttribute("expandDirection", getExpandDirection().toString());
		}
		if (getTupleType() != TupleType.Default)
			w.writeAttribute("tupleType", Integer.toString(getTupleType().value()));

		if (getStopWords() != null && getStopWords().length > 0)
			w.writeAttribute("stopWords", StringUtils.join(getStopWords(), '|'));

		if (!StringUtils.isEmpty(getPrimaryConcept()))
			w.writeAttribute("primaryConcept", getPrimaryConcept());

		if (getDefaultRows() != 1)
			w.writeAttribute("default_row", Integer.toString(getDefaultRows()));

		if (getMinRows() != 0)
			w.writeAttribute("minRows", Integer.toString(getMinRows()));

		if (!StringUtils.isEmpty(getPickName()))
			this.writeAttribute(w, "pickName", getPickName());

		// Attributes readContent could not place, plus pagination and tableComment, are written
		// here so they survive a load and save.
		super.writeUnhandledAttributes(w);
		// Complex rules are written before the child mappings; readContent tells them apart by
		// element name, not by position.
		if (complexRules != null) {
			for (ComplexRule complexRule : complexRules) {
				complexRule.writeContent(w);
			}
		}

		if (getChildren() != null) {
			for (IMapInfo child : getChildren()) {
				child.writeContent(w);
			}
		}
		w.writeEndElement();
	}

	/**
	 * Integer.valueOf on default_row or minRows throws NumberFormatException for non-numeric text,
	 * which aborts the read.
	 */
	@Override
	void readContent(XdmNode node) throws DataModelException {
		for (Node attr : node.getAttributes()) {
			String localName = attr.getLocalName();
			String value = attr.getStringValue();
			if ("xlName".equals(localName)) {
				name = value;
			} else if ("concept".equals(localName)) {
				super.concept = value;
			} else if ("expandDirection".equals(localName)) {
				this.expandDirection = ExpandDirection.tryParse(value);
			} else if ("stopWords".equals(localName)) {
				this.setStopWords(value);
			} else if ("tupleType".equals(localName)) {
				this.setTupleType(value);
			} else if ("primaryConcept".equals(localName)) {
				this.setPrimaryConcept(value);
			} else if ("default_row".equals(localName)) {
				this.setDefaultRows(Integer.valueOf(value));
			} else if ("minRows".equals(localName)) {
				this.setMinRows(Integer.valueOf(value));
			} else if ("caption".equals(localName)) {
				this.setCaption(value);
			} else if ("pickName".equals(localName)) {
				this.pickName = value;
			} else {
				// Anything unrecognised is kept so that writeUnhandledAttributes can emit it
				// again.
				super.setUnhandlerAttribute(localName, value);
			}
		}

		for (XdmNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// 只处理元素节点
			if (child.getNodeNature() != Node.ELEMENT)
				continue;

			if ("complexRule".equals(child.getLocalName())) {
				ComplexRule r = new ComplexRule();
				r.readContent((XdmElement) child);
				if (this.complexRules == null)
					this.complexRules = new ArrayList<ComplexRule>();

				this.complexRules.add(r);
			} else {
				// Other elements are turned into mapping nodes by the owner document, and a null
				// result is dropped without notice.
				MapInfo info = getOwnerDocument().createMapInfo(child);
				if (info != null)
					this.appendChild(info);
			}
		}
	}

	/**
	 * Creates the list on first use, so this getter never returns null and callers can iterate it
	 * directly.
	 */
	@Override
	public List<IMapInfo> getChildren() {
		if (children == null) {
			children = new ArrayList<IMapInfo>();
		}
		return children;
	}

	// 表格实际结束位置。
	private int lastIndex;

	public @JsonIgnore int getLastIndex() {
		return lastIndex;
	}

	@Override
	public boolean computeXY(IBuilder builder, XlRange currRange) {
		boolean pass = super.computeXY(builder, currRange);
		// Starts one past the tuple's row, so a table with no filled data rows still has an end.
		this.lastIndex = currRange.getRowIndex() + 1;

		// 计算动态最后行
		for (int i = 1; true; ++i) {
			// ＝ 表达式计算结果返回 org.apache.poi.ss.formula.eval.ErrorEval 对象可能不符合预期。
			Object cell = _xyRange.getCellRange().cells(i + 1, 1);
			// Probes column 1 of the inherited _xyRange at positions 2, 3 and so on, and stops at
			// the first probe that is not a Range or whose trimmed text is blank. lastIndex is
			// left at the row of the last filled probe.
			if (!(cell instanceof Range)) {
				break;
			}
			Range r = (Range) cell;
			String text = r.text().trim();
			if (StringUtils.isEmpty(text)) {
				break;
			} else {
				this.lastIndex = r.getRowIndex();
			}
		}
		return pass;
	}

	/**
	 * Column-direction scan, in which the table grows rightward in blocks as wide as the tuple's
	 * range. Each block is tested only by its first column, across every row of the range, and the
	 * scan stops at a cell name known to the sheet mapping, a stop word for that row, or a block
	 * with no text. The exclusive end column is then stored with ctx.setLastIndex. Example:
	 * colIndex 2 and width 3 start with end 5 and test column 5; if column 5 has text, the end
	 * becomes 8 and column 8 is tested next.
	 */
	private boolean computeXYWithContext(IBuilder builder, XlRangeContext ctx) {
		XlRange currRange = ctx.getXlRange(this);
		// The range is made current on ctx before ctx is handed to the superclass.
		ctx.currRange = currRange;
		Range cellRange = currRange.getCellRange();
		boolean pass = super.computeXY(builder, ctx);

		// 计算动态最后列
		int columnCount = cellRange.getColumnCount();
		int colIndex = currRange.getColIndex();
		int offset = columnCount;
		int endRow = colIndex + columnCount;
		int rows = cellRange.getRowCount();
		StopWordIndex swIndex = StopWordIndex.forMapInfo(this, ctx);
		while (true) {
			boolean hasMulti = false;
			boolean hasContent = false;
			int rowIndex;
			_rows: for (rowIndex = 0; rowIndex < rows; ++rowIndex) {
				Row row = currRange.getCellRange().getRow(rowIndex);
				if (row == null)
					continue;

				Cell cell = row.getCell(currRange.getColIndex() + offset);
				if (cell == null)
					continue;

				String text;
				Range r = RangeUtils.create(cell);
				text = r.text();
				// hasContent latches: once any row in the block has text, it stays true for that
				// block.
				if (!hasContent && StringUtils.isEmpty(text)) {
					hasContent = false;
				} else {
					hasContent = true;
				}
				String[] names = builder.getCellNames(cell);
				if (names != null && names.length != 0) {
					for (String name : names) {
						if (getSheetMapping().getMapInfo(name) != null) {
							hasMulti = true;
							break _rows;
						}
					}
				}
				if (swIndex != null) {
					if (text != null)
						text = text.trim();

					if (swIndex.containsStopWord(r.getRowIndex(), text)) {
						hasMulti = true;
						break;
					}
					continue;
				}
				continue;
			}
			// A mapped name or a stop word ends the table before this block, and so does a block
			// with no text.
			if (hasMulti || !hasContent) {
				ctx.setLastIndex(this, endRow);
				break;
			}
			endRow = colIndex + offset + columnCount;
			offset += columnCount;
		}
		return pass;
	}

	/**
	 * Uses a stricter Auto rule than getActiveDirection: only a range of several rows and exactly
	 * one column means Column. Every other shape, including 1 by 1 or 3 by 5, means Row.
	 */
	public ExpandDirection getEffectiveExpandDirection(IXLRange range) {
		ExpandDirection ret;
		if (getExpandDirection() == ExpandDirection.Auto) {
			// 根据当前的指定范围的大小判断移动方向。
			if (range.getRows() > 1 && range.getColumns() == 1)
				ret = ExpandDirection.Column;
			else
				ret = ExpandDirection.Row;
		} else {
			ret = getExpandDirection();
		}
		return ret;
	}

	/**
	 * Row scan for regular templates, starting at the first row below the tuple's header rows and
	 * checking only the first two columns of each row. The table ends before the first missing
	 * row, a cell name known to the sheet mapping, or a stop word in that cell's column. When
	 * there is no stop-word index, a cell whose text starts with the fixed marker in the code also
	 * ends it. Example: a header at row 10 with one header row gives end 11; if row 11 passes and
	 * row 12 stops, the stored exclusive end is 12.
	 */
	private boolean computeXYByRow(IBuilder builder, XlRangeContext ctx) {
		XlRange currRange = ctx.currRange;
		// Registers this tuple's range in ctx before the superclass call.
		ctx.putXY(this, currRange);
		Range cellRange = currRange.getCellRange();

		boolean pass = super.computeXY(builder, ctx);

		// 计算动态最后行
		int beginRow = cellRange.getRowCount();
		int rowIndex = currRange.getRowIndex();
		int endRow = beginRow + rowIndex;
		int columns = cellRange.getColumnCount();

		boolean intable = RangeUtils.inTable(cellRange);

		ExpandDirection dir = getEffectiveExpandDirection(currRange);
		// Tables that expand by column are handed to computeXYWithContext instead of the row walk.
		if (dir == ExpandDirection.Column) {
			return computeXYWithContext(builder, ctx);
		}
		SheetMapping sheetMapping = getSheetMapping();

		StopWordIndex swIndex = StopWordIndex.forMapInfo(this, ctx);
		for (int i = 0; true; ++i) {
			Row row = currRange.getCellRange().getRow(beginRow + i);
			if (row == null)
				break;

			boolean stop = false;

			_cells: {
				for (int j = 0; j < 2; ++j) {
					Cell cell = row.getCell(currRange.getColIndex() + j);
					if (cell == null)
						continue;

					String text;
					Range r = RangeUtils.create(cell);
					text = r.text();
					String[] names = builder.getCellNames(cell);
					if (names != null && names.length != 0) {
						for (String name : names) {
							if (sheetMapping.getMapInfo(name) != null) {
								stop = true;
								break _cells;
							}
						}
					}

					if (swIndex != null) {
						if (text != null)
							text = text.trim();

						if (swIndex.containsStopWord(r.getColumnIndex(), text)) {
							stop = true;
							break _cells;
						}
					} else {
						if (text.startsWith("填写说明")) {
							stop = true;
							break;
						}
					}
				}
			}
			if (stop) {
				break;
			}
			// Each accepted row moves the exclusive end to one past that row.
			endRow = rowIndex + beginRow + i + 1;
		}

		ctx.setLastIndex(this, endRow);
		return pass;
	}

	/**
	 * Context entry point: regular templates, where every child has a column name, go to
	 * computeXYByRow. Other tuples use the same row walk but check every column of the range. When
	 * a SheetInfo is given, they also compare each row's count of left cells with the count
	 * expected from the header.
	 */
	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext ctx, SheetInfo trend) {
		if (isRegularTemplate(true)) {
			return this.computeXYByRow(builder, ctx);
		}
		XlRange currRange = ctx.currRange;
		ctx.putXY(this, currRange);
		Range cellRange = currRange.getCellRange();

		boolean pass = super.computeXY(builder, ctx, trend);

		// 计算动态最后行
		int beginRow = cellRange.getRowCount();
		int rowIndex = currRange.getRowIndex();
		int endRow = beginRow + rowIndex;
		int columns = cellRange.getColumnCount();

		boolean intable = RangeUtils.inTable(cellRange);

		ExpandDirection dir = getEffectiveExpandDirection(currRange);
		if (dir == ExpandDirection.Column) {
			return computeXYWithContext(builder, ctx);
		}

		// The expected number of left cells per row is the child count. The exception is a one-row
		// header whose width differs from the child count, where the header's own left cells are
		// counted instead. Example: 4 columns, 3 children and two header cells classed as left
		// give 2.
		int estimateRows = getChildren().size();
		if (trend != null && beginRow == 1 && estimateRows != columns) {
			estimateRows = 0;
			Row row = currRange.getCellRange().getRow(0);
			for (int i = 0; i < columns; ++i) {
				Cell cell = row.getCell(i + currRange.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (cell != null) {
					if (trend.isLeftCell(cell))
						++estimateRows;
				}
			}
		}

		SheetMapping sheetMapping = getSheetMapping();
		StopWordIndex swIndex = StopWordIndex.forMapInfo(this, ctx);
		for (int i = 0; true; ++i) {
			Row row = currRange.getCellRange().getRow(beginRow + i);
			if (row == null)
				break;

			int actualLeftRows = 0;
			boolean stop = false;

			_cells: {
				for (int j = 0; j < columns; ++j) {
					Cell cell = row.getCell(j + currRange.getColIndex());
					if (cell == null)
						continue;

					if (trend != null && trend.isLeftCell(cell))
						++actualLeftRows;

					String text;
					Range r = RangeUtils.create(cell);
					// Without stop words, a header inside a table ends the tuple at the first cell
					// that lies outside that table.
					if (swIndex == null && intable && !RangeUtils.inTable(r)) {
						stop = true;
						break;
					}
					text = r.text();
					String[] names = builder.getCellNames(cell);
					if (names != null && names.length != 0) {
						for (String name : names) {
							if (sheetMapping.getMapInfo(name) != null) {
								stop = true;
								break _cells;
							}
						}
					}

					if (swIndex != null) {
						if (text != null)
							text = text.trim();

						if (swIndex.containsStopWord(r.getColumnIndex(), text)) {
							stop = true;
							break _cells;
						}
					}
				}
			}
			// A row whose left-cell count differs from the expectation, such as 3 against 2, ends
			// the table before that row.
			if (trend != null) {
				if (actualLeftRows != estimateRows) {
					stop = true;
				}
			}
			if (stop) {
				break;
			}
			endRow = rowIndex + beginRow + i + 1;
		}

		ctx.setLastIndex(this, endRow);
		return pass;
	}

	@Override
	public void removeTraceFunction() {
		for (IMapInfo child : getChildren()) {
			child.removeTraceFunction();
		}
	}

	/**
	 * The TupleType setter maps null to Default; the string setter's result depends on
	 * TupleType.parse.
	 */
	private TupleType tupleType = TupleType.Default;

	public TupleType getTupleType() {
		return tupleType;
	}

	public void setTupleType(String value) {
		tupleType = TupleType.parse(value);
	}

	public void setTupleType(TupleType value) {
		this.tupleType = value == null ? TupleType.Default : value;
	}

	/**
	 * Kept separate from the inherited primaryConcept attribute and not written to XML.
	 */
	private String primaryConcept2;

	public String getPrimaryConceptValue() {
		return primaryConcept2;
	}

	public void setPrimaryConceptValue(String catalogConceptValue) {
		this.primaryConcept2 = catalogConceptValue;
	}

	/**
	 * Returns true when every sub-fact's concept name equals the segment after the first colon of
	 * some MapItem child's concept in mt; for example "cn:Amount" is compared as "Amount".
	 * Reaching a child that is not a MapItem before a match returns true at once, and an empty
	 * sub-fact list also gives true.
	 */
	public boolean isFromFact(Fact fact, MapTuple mt) {
		@SuppressWarnings("unchecked")
		List<Fact> list = fact.getFacts();
		for (Fact sub : list) {
			String name = sub.getConcept().getName();
			boolean found = false;
			for (IMapInfo info : mt.getChildren()) {
				if (info instanceof MapItem) {
					String conName = ((MapItem) info).getConcept();
					if (conName.contains(":")) {
						conName = conName.split(":")[1];
					}
					if (name.equals(conName)) {
						found = true;
						break;
					}
				} else {
					return true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only defaultRows and minRows are written to XML; column, from, to and rowCount live only in
	 * memory.
	 */
	private int defaultRows = 1;
	private boolean column = false;
	private int from;
	private int to;
	private int rowCount = 1;
	private int minRows = 0;

	@Override
	public int getDefaultRows() {
		return defaultRows;
	}

	public void setDefaultRows(int defaultRows) {
		this.defaultRows = defaultRows;
	}

	public boolean getColumn() {
		return column;
	}

	public void setColumn(boolean column) {
		this.column = column;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	/**
	 * A tuple carries no catalog concept, catalog value or check type, so these three getters
	 * always return null.
	 */
	@Override
	public String getCatalogConcept() {
		return null;
	}

	@Override
	public String getCatalogConceptValue() {
		return null;
	}

	@Override
	public TupleCheckType getCheckType() {
		return null;
	}

	/**
	 * True only when there is at least one child and each child is a MapItemType with a non-empty
	 * column name. A MapItemType without a column name returns false at once, while any other kind
	 * of child is not counted, so the count falls short of the size. Example: three items with
	 * column names give true; two such items plus a nested tuple give 2 against 3, which is false.
	 */
	public boolean isRegularTemplate(boolean has) {
		MapTuple mt = this;
		if (mt.getChildren() != null) {
			int size = mt.getChildren().size();
			int count = 0;
			for (IMapInfo info : mt.getChildren()) {
				if (info instanceof MapItemType) {
					if (!StringUtils.isEmpty(((MapItemType) info).getColumnName())) {
						++count;
					} else {
						return false;
					}
				}
			}
			if (count > 0 && count == size) {
				return true;
			}
		}
		return false;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getMinRows() {
		return minRows;
	}

	public void setMinRows(int minRows) {
		this.minRows = minRows;
	}

	/**
	 * Stored as an unhandled attribute so that it is written along with the others; only the exact
	 * text "true" counts, and setting false removes the attribute.
	 */
	public boolean isPagination() {
		return "true".equals(getUnhandlerAttribute("pagination"));
	}

	public void setPagination(boolean pagination) {
		setUnhandlerAttribute("pagination", pagination ? "true" : null);
	}

	public @JsonIgnore String getTableComment() {
		return getUnhandlerAttribute("tableComment");
	}

	public void setTableComment(String value) {
		// Empty text removes the attribute rather than storing an empty value.
		setUnhandlerAttribute("tableComment", StringUtils.isEmpty(value) ? null : value);
	}

	/**
	 * Written only when non-empty, and read back from the pickName attribute.
	 */
	private String pickName;

	public String getPickName() {
		return pickName;
	}

	public void setPickName(String pickName) {
		this.pickName = pickName;
	}
}
