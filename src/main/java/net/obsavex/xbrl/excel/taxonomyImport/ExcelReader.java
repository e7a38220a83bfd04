/*
 * Reads a taxonomy template workbook by fixed sheet position: sheet 0 holds concepts, sheet 1
 * presentation trees, sheet 2 labels and sheet 3 roles. Each reader skips header row 0 and stops
 * at the first row whose first cell is blank. Within a row it reads cells left to right until a
 * blank cell, mapping each column index to one setter. readRelationships also uses the first
 * cell's indentation to link rows into trees under role rows. All cell text comes through
 * readCellText, and every public reader returns null when no workbook is set.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取用户填写的Excel基本信息 Concept,roleRef, LabelLink,PresentationLink;
 */
public class ExcelReader {
	/**
	 * Shared by all readers; when null, isEmpty is true and each public reader returns null.
	 */
	private XSSFWorkbook workbook;

	public ExcelReader(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public boolean isEmpty() {
		if (workbook == null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads sheet 3, where column 0 is the definition and column 1 the role URI; later columns are
	 * read but ignored. Returns null rather than an empty list when there is no data row.
	 */
	public List<ImportRole> readRoles() {
		if (isEmpty()) {
			return null;
		}
		XSSFSheet sheet = this.workbook.getSheetAt(3);
		if (sheet == null) {
			return null;
		}
		Row row = null;
		Cell cell = null;
		List<ImportRole> items = new ArrayList<ImportRole>();
		int rowIndex = 1;
		int colIndex = 0;
		row = sheet.getRow(rowIndex);
		while (hasRowId(row)) {
			ImportRole item = new ImportRole();
			colIndex = 0;
			cell = row.getCell(colIndex);
			// A blank column 1 ends the row early and leaves roleURI null.
			while (this.hasCellText(cell)) {
				String txt = this.readCellText(cell);
				switch (colIndex) {
				case 0:
					item.setDefinition(txt);
					break;
				case 1:
					item.setRoleURI(txt);
					break;
				}
				cell = row.getCell(++colIndex);
			}
			items.add(item);
			row = sheet.getRow(++rowIndex);
		}
		if (items.isEmpty()) {
			return null;
		}
		return items;
	}

	/**
	 * 读取工作簿第三个Sheet的label信息, 并储存在ImportLabel的List里面
	 */
	public List<ImportLabel> readLabels() {
		if (isEmpty()) {
			return null;
		}
		XSSFSheet sheet = this.workbook.getSheetAt(2);
		if (sheet == null) {
			return null;
		}
		Row row = null;
		Cell cell = null;
		List<ImportLabel> items = new ArrayList<ImportLabel>();
		int rowIndex = 1;
		int colIndex = 0;
		row = sheet.getRow(rowIndex);
		while (hasRowId(row)) {
			ImportLabel item = new ImportLabel();
			colIndex = 0;
			cell = row.getCell(colIndex);
			while (this.hasCellText(cell)) {
				String txt = readCellText(cell);
				// Columns map to prefix, name, lang, value and role; a blank role cell leaves role
				// unset, so ImportLabel.getRole falls back to its default.
				switch (colIndex) {
				case 0:
					item.setPrefix(txt);
					break;
				case 1:
					item.setName(txt);
					break;
				case 2:
					item.setLang(txt);
					break;
				case 3:
					item.setValue(txt);
					break;
				case 4:
					item.setRole(txt);
					break;
				}
				cell = row.getCell(++colIndex);
			}
			items.add(item);
			row = sheet.getRow(++rowIndex);
		}
		if (items.isEmpty()) {
			return null;
		}
		return items;
	}

	/**
	 * Reads sheet 0 after taking row 0 as headers. Columns 0 to 6 fill the element attributes, and
	 * columns 7 and 8 each become a label whose language comes from that column's header.
	 */
	public List<ImportConcept> readConcepts() {
		if (isEmpty()) {
			return null;
		}
		XSSFSheet sheet = this.workbook.getSheetAt(0);
		if (sheet == null) {
			return null;
		}
		Row row = sheet.getRow(0);
		// Headers are used only for columns 7 and 8; a missing row 0 gives null headers, and those
		// labels then get a null lang.
		Map<Integer, String> headers = this.readHeaderRow(row);
		Cell cell = null;
		List<ImportConcept> items = new ArrayList<ImportConcept>();
		int rowIndex = 1;
		int colIndex = 0;
		row = sheet.getRow(rowIndex);
		while (hasRowId(row)) {
			ImportConcept item = new ImportConcept();
			colIndex = 0;
			cell = row.getCell(colIndex);
			// Columns must be filled without gaps: a blank cell, for example in column 3, leaves
			// columns 4 and up unread for this row.
			while (this.hasCellText(cell)) {
				String txt = readCellText(cell);
				switch (colIndex) {
				case 0:
					item.setPrefix(txt);
					break;
				case 1:
					item.setName(txt);
					break;
				case 2:
					item.setPeriodType(txt);
					break;
				case 3:
					item.setBalance(txt);
					break;
				case 4:
					item.setSubstitutionGroup(txt);
					break;
				case 5:
					item.setType(txt);
					break;
				case 6:
					// Parsed by ImportConcept.setAbstract, so only the text true, in any letter
					// case, sets the flag.
					item.setAbstract(txt);
					break;
				// A header such as Label(zh) gives this label the lang zh.
				case 7: {
					ImportLabel labelZH = new ImportLabel();
					labelZH.setLang(parseLangFromHeader(headers, colIndex));
					labelZH.setValue(txt);
					item.getLabels().add(labelZH);
				}
					break;
				case 8: {
					ImportLabel labelEN = new ImportLabel();
					labelEN.setLang(parseLangFromHeader(headers, colIndex));
					labelEN.setValue(txt);
					item.getLabels().add(labelEN);
				}
					break;
				}
				cell = row.getCell(++colIndex);
			}
			items.add(item);
			row = sheet.getRow(++rowIndex);
		}
		if (items.isEmpty()) {
			return null;
		}
		return items;
	}

	/**
	 * 读取单元格信息
	 * 
	 * @param cell
	 */
	private String readCellText(Cell cell) {
		// Text comes from the Range built for the cell. A null cell, or a range that is not a
		// BaseRange, yields null, which hasCellText and hasRowId treat as blank.
		if (cell != null) {
			Range range = RangeUtils.create(cell);
			if (range != null && range instanceof BaseRange)
				return ((BaseRange) range).getCellText(cell);
		}
		return null;
	}

	/**
	 * 从标题行中解析出每个语言的标识
	 * 
	 * @param headers
	 * @param colIndex
	 */
	private String parseLangFromHeader(Map<Integer, String> headers, int colIndex) {
		// Returns the text between the first opening and the first closing parenthesis of the
		// column's header. Returns null when the headers, the header or either parenthesis is
		// missing.
		if (headers == null || headers.isEmpty()) {
			return null;
		}
		int start = 0;
		int end = 0;
		String header = headers.get(colIndex);
		if (header == null) {
			return null;
		}
		start = header.indexOf("(");
		if (start > -1) {
			end = header.indexOf(")");
			if (end > -1) {
				return header.substring(start + 1, end);
			}
		}
		return null;
	}

	/**
	 * 读取第二个Sheet的presentation信息，并根据不同的角色分组
	 */
	public Map<String, ImportConcept> readRelationships() {
		if (isEmpty()) {
			return null;
		}
		// Returns a map from role URI to role node; concept nodes are reachable only through each
		// role's childNodes. Unlike the other readers, it returns an empty map rather than null
		// when there are no rows.
		XSSFSheet sheet = this.workbook.getSheetAt(1);
		if (sheet == null) {
			return null;
		}
		Row row = null;
		Cell cell = null;
		Map<String, ImportConcept> items = new HashMap<String, ImportConcept>();
		int rowIndex = 1;
		int colIndex = 0;
		row = sheet.getRow(rowIndex);
		// pre is the node linked last, and the next row's parent is found from it. It stays null
		// until the first role row, so concept rows above any role row are built and then dropped.
		ImportConcept pre = null;
		ImportConcept current = null;
		// 这些列序号即使单元格为空也继续读取。
		int[] includeCellIndex = { 2, 3, 7 };
		// Columns 2, 3 and 7 are passed even when blank, so an empty preferred label, abstract or
		// balance cell does not stop the columns after it from being read. A blank in any other
		// column still ends the row.
		while (hasRowId(row)) {
			short level = 0; // 当前的节点层级
			boolean isRoleItem = false; // 当前节点是否为角色定义
			colIndex = 0;
			cell = row.getCell(colIndex);
			while (isCellIncluded(cell, includeCellIndex, colIndex)) {
				String txt = this.readCellText(cell);
				switch (colIndex) {
				case 0: {
					current = new ImportConcept();
					// The cell exists because hasRowId found text in column 0. Indentation 0 marks
					// a role row, and any deeper indentation is a concept at that depth.
					CellStyle style = cell.getCellStyle();
					short indent = style.getIndention();
					level = indent;
					current.setLevel(level);
					if (level == 0) {
						isRoleItem = true;
						current.setDefinition(txt);
					} else if (level > 0) {
						// 此处临时保存节点的标签Label
						ImportLabel labelZH = new ImportLabel();
						labelZH.setLang("zh");
						labelZH.setValue(txt);
						current.getLabels().add(labelZH);
					}
				}
					break;
				case 1:
					// In a role row, column 1 is the role URI and columns 2 to 8 are skipped; in a
					// concept row, it is the concept name.
					if (!isRoleItem) {
						current.setName(txt);
					} else {
						current.setRoleURI(txt);
					}
					break;
				case 2:
					if (!isRoleItem) {
						current.setPreferedLabel(txt);
					}
					break;
				case 3:
					if (!isRoleItem) {
						current.setAbstract(txt);
					}
					break;
				case 4:
					if (!isRoleItem) {
						current.setPrefix(txt);
					}
					break;
				case 5:
					if (!isRoleItem) {
						current.setType(txt);
					}
					break;
				case 6:
					if (!isRoleItem) {
						current.setPeriodType(txt);
					}
					break;
				case 7:
					if (!isRoleItem) {
						current.setBalance(txt);
					}
					break;
				case 8:
					if (!isRoleItem) {
						current.setSubstitutionGroup(txt);
					}
					break;
				}
				cell = row.getCell(++colIndex);
			}
			// Links the row into the tree, finding its parent from the previous node and this
			// row's level. order records the 1-based position among the parent's children, so a
			// third child gets 3. For a role row after a consistent tree, the search climbs past
			// the previous role and yields null, so the role gets no parent.
			if (pre != null) {
				ImportConcept parentNode = this.findAncestorByLevel(pre, level);
				if (parentNode != null) {
					current.setParentNode(parentNode);
					parentNode.getChildNodes().add(current);
					current.setOrder(parentNode.getChildNodes().size());
				}
				pre = current;
			}
			// Role rows are keyed by role URI, and a later row with the same URI replaces the
			// earlier entry. The role row also becomes pre, which is how linking starts after the
			// first role row.
			if (isRoleItem) {
				items.put(current.getRoleURI(), current);
				pre = current;
			}
			row = sheet.getRow(++rowIndex);
		}
		return items;
	}

	/**
	 * 根据指定的层级查询指定的节点的祖先节点
	 * 
	 * @param node
	 * @param level
	 * @return 如果指定的层级和当前节点的层级相等，返回为当前节点的父级节点。如果指定的层级比当前节点的层级少，就查找相对应的层次的父级节点。
	 */
	private ImportConcept findAncestorByLevel(ImportConcept node, int level) {
		// Finds the parent for a new row at the given level, starting from the previous node. One
		// level deeper returns the node itself. A shallower level climbs one more step than the
		// difference: a node at level 3 and level 1 climbs three times, to the level-0 node.
		// Returns null when node is null.
		ImportConcept ancestor = null;
		if (node != null) {
			// 由于节点的层级一个接一个延申上去， 那么理论上level值的范围介于[0, currentLevel + 1]之间
			int distance = level - node.getLevel();
			if (distance < 0) { // 向上查找几个层次，就遍历几次
				while (distance <= 0) {
					if (ancestor != null) {
						ancestor = ancestor.getParentNode();
					} else {
						ancestor = node.getParentNode();
					}
					++distance;
				}
			} else if (distance != 1) { // 不应该超过1个层次的距离。
				while (distance >= 0) {
					if (ancestor != null) {
						ancestor = ancestor.getParentNode();
					} else {
						ancestor = node.getParentNode();
					}
					--distance;
				}
			} else {
				// 相差一个层次，说明当该节点的父级节点
				ancestor = node;
			}
		}
		return ancestor;
	}

	/**
	 * 计算字符串中，前置空格的个数
	 * 
	 * @param txt
	 */
	private int countLeadingWhitespace(String txt) {
		// Counts leading characters whose code is at most that of a space, which includes tabs and
		// other control characters. Two spaces before text give 2. txt must not be null.
		int i = 0;
		int len = txt.length();
		char[] value = txt.toCharArray();
		while ((i < len) && (value[i] <= ' ')) {
			i++;
		}
		return i;
	}

	/**
	 * 读取标题行，并返回一个哈希表对象。
	 * 
	 * @param row
	 */
	private Map<Integer, String> readHeaderRow(Row row) {
		// Maps each column index to its header text for the run of non-blank header cells starting
		// at column 0. A blank header cell ends the run, so headers after it are absent from the
		// map.
		if (row == null) {
			return null;
		}
		Map<Integer, String> headers = new HashMap<Integer, String>();
		if (row != null) {
			int colIndex = 0;
			Cell cell = row.getCell(colIndex);
			while (hasCellText(cell)) {
				headers.put(colIndex, this.readCellText(row.getCell(colIndex)));
				cell = row.getCell(++colIndex);
			}
		}
		return headers;
	}

	/**
	 * 两个字符串的内容进行比较(忽略大小写) , 其中任何一个字符串为空，都将返回false
	 * 
	 * @param name
	 * @param objectName
	 */
	private boolean equalsIgnoreCaseNotBlank(String name, String objectName) {
		// Blank means null, empty or whitespace only, so two blank strings compare as not equal.
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(objectName)) {
			if (name.equalsIgnoreCase(objectName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断指定的单元格是否有内容
	 * 
	 * @param cell
	 */
	private boolean hasCellText(Cell cell) {
		// False for a null cell, and for text that is null, empty or whitespace only.
		if (cell != null && StringUtils.isNotBlank(readCellText(cell))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前单元格的序号是否属于有效范围内
	 * 
	 * @param cell
	 * @param colIndexRange
	 * @param currentIndex
	 */
	private boolean isCellIncluded(Cell cell, int[] colIndexRange, int currentIndex) {
		// Listed columns count as present even when null or blank, which lets readRelationships
		// pass over optional columns.
		if (containsIndex(colIndexRange, currentIndex)) {
			return true;
		}
		return hasCellText(cell);
	}

	/**
	 * 判断指定的索引是否存在于该区间中
	 * 
	 * @param colIndexRange
	 * @param currentIndex
	 */
	private boolean containsIndex(int[] colIndexRange, int currentIndex) {
		if (colIndexRange == null) {
			return false;
		}
		for (int x : colIndexRange) {
			if (x == currentIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查指定的行是否有唯一标识（本工具中约定第一个单元格为唯一标识位置,如果该单元格有内容，行就被判定为有效行）
	 * 
	 * @param row
	 */
	private boolean hasRowId(Row row) {
		// The first cell is the row's id. A missing row or a blank first cell ends every reader's
		// row loop, so one blank row hides all rows below it.
		if (row != null && StringUtils.isNotBlank(readCellText(row.getCell(0)))) {
			return true;
		}
		return false;
	}

	public XSSFWorkbook getWorkbook() {
		return workbook;
	}

	/**
	 * Replacing the workbook affects every later read call; null makes them return null.
	 */
	public void setWorkbook(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}
}
