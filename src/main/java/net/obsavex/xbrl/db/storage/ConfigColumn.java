/*
 * Holds one configured database column: its name, SQL data type text, and an optional mapping to
 * an item that supplies the stored value. Setters normalise their input, and setDataType also
 * clears the cached type and decimals, so getType, getDecimals and the is* tests can derive their
 * answers lazily from the type string. Helpers read the mapped item's dynamic axes, concept,
 * period and processing flags, and return neutral defaults when the mapping is not a MapItemType.
 * isDifferent and describeChange compare two column definitions, and createImage copies a column
 * into another table.
 */
package net.obsavex.xbrl.db.storage;

import java.sql.Types;
import java.util.Map;

import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.ProcessType;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.QName;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

public class ConfigColumn implements Cloneable {

	private String columnComment;

	// 列名, 数据类型
	private String dataType, columnName;

	// 极少情形下,可以直接绑定一个字符串值(而不是叶子节点的值, 而且转换为字符串后,再存放到数据库)
	// 只有当mapping不为空时,才有效.
	String cellValue;

	// 映射相关的信息
	IMapInfo mapping;

	/**
	 * Owning table; it is needed before setColumnName for a "_PL" column to be registered as an
	 * extra column, and it is reassigned by createImage.
	 */
	private ConfigTable configTable;

	// 多个列名(逗号分隔)
	private boolean multiColumn;

	/**
	 * Filled only when the column name has more than one comma-separated part; otherwise it stays
	 * null and getColumnCount reports 1.
	 */
	public String[] columns;

	// 最大长度
	private int varcharLength;

	private String groupName;

	// 说明本列为主键
	private boolean primaryKey;

	private String lineSeperator;

	// 创建时在所属表中的列序号
	int position;

	public IMapInfo getMapping() {
		return mapping;
	}

	
	public boolean isEncodeValue() {
		if (mapping instanceof MapItemType) {
			return ((MapItemType) mapping).isEncodeValue();
		}

		return false;
	}
	public String getPeriodRef() {
		if (mapping instanceof MapItemType) {
			return ((MapItemType) mapping).getPeriodRef();
		}
		return null;
	}
	public String getMappingTag() {
		return mapping != null ? mapping.getName() : null;
	}

	public ProcessType getProcessType() {
		MapItemType item = getItem();
		if (item != null)
			return item.getProcessType();

		return ProcessType.Default;
	}

	public MapItemType getItem() {
		if (mapping instanceof MapItemType) {
			return (MapItemType) mapping;
		}

		return null;
	}

	private String indexKeyGroup = null;

	private int columnOrder;

	private int indentLevel;

	public int getColumnOrder() {
		return columnOrder;
	}

	public void setColumnOrder(int value) {
		columnOrder = value;
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(int value) {
		indentLevel = value;
	}

	/**
	 * Uses a shallow clone, so the image shares the mapping and the columns array with this column
	 * and only the owning table changes. The fallback builds a new column on tab, whose
	 * constructor sets position, and then overwrites position with this column's value.
	 */
	public ConfigColumn createImage(ConfigTable tab, String tabName, String instance) {
		try {
			ConfigColumn ff = (ConfigColumn) this.clone();
			ff.configTable = tab;
			return ff;
		} catch (Throwable t) {
			ConfigColumn ff = new ConfigColumn(tab);

			ff.columnComment = columnComment;
			ff.dataType = this.dataType;
			ff.columnName = columnName;
			ff.cellValue = this.cellValue;

			ff.mapping = this.mapping;

			ff.multiColumn = multiColumn;
			ff.columns = columns;

			ff.varcharLength = varcharLength;
			ff.groupName = groupName;
			ff.primaryKey = primaryKey;

			ff.lineSeperator = lineSeperator;
			ff.type = this.type;

			ff.position = this.position;
			return ff;
		}
	}

	public String getLineSeperator() {
		return this.lineSeperator;
	}

	public boolean isBindAsSequence() { 

		if (mapping instanceof MapItemType) {
			return ((MapItemType) mapping).isBindAsSequence();
		}
		return true;
	}

	public void setLineSeperator(String lineSeperator) {
		this.lineSeperator = lineSeperator;
	}



	/**
	 * A value beginning with '$' is upper-cased and trimmed, so "$name " becomes "$NAME". The
	 * check runs before trimming, so " $x" is stored unchanged.
	 */
	public void setCellValue(String value) {
		if (value != null && value.length() > 0 && value.charAt(0) == '$')
			cellValue = value.toUpperCase().trim();
		else
			this.cellValue = value;
	}

	public String getCellValue() {
		return cellValue;
	}

	/**
	 * Calling isBlob first makes getDataType replace a null type string with its default before
	 * dataType is read directly. With "VARCHAR(200)" the parentheses are at 7 and 11, and the
	 * length 200 is cached. A non-numeric body such as "VARCHAR(20 CHAR)" makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	int readVarcharLength() {
		if (isBlob() || isClob()) {
			return 0;
		}

		if (varcharLength == 0 && dataType.startsWith("VARCHAR")) {
			int p1 = dataType.indexOf('(');
			int p2 = dataType.indexOf(')');
			if (p1 > -1 && p2 > p1)
				varcharLength = Integer.valueOf(dataType.substring(p1 + 1, p2));
		}
		return varcharLength;
	}

	/**
	 * The length is scaled by len, so VARCHAR(100) with len 3 gives 300. The one exception is a
	 * 4000 length under the "POSTGRESQL" driver name, which yields 0.
	 */
	public int getVarcharLength(int len, String driverName) {
		int v = readVarcharLength();
		if (v == 4000 && "POSTGRESQL".equals(driverName))
			return 0;

		return v * len;
	}

	public int getVarcharLength(int len) {
		return readVarcharLength() * len;
	}

	// 返回null或长度为2的数组
	int[] parsePrecision(String dataType) {
		if (dataType.startsWith("DECIMAL") || dataType.startsWith("NUMBER")) {
			int p1 = dataType.indexOf('(');
			int p2 = dataType.indexOf(')');
			if (p1 > -1 && p2 > p1) {
				String[] ss = StringUtils
						.split(dataType.substring(p1 + 1, p2), ',');
				int[] v = new int[2];
				if (ss.length == 1) {
					v[0] = Int32.parse(ss[0].trim(), 0);
				} else {
					v[0] = Int32.parse(ss[0].trim(), 0);
					v[1] = Int32.parse(ss[1].trim(), 1);
				}
				return v;
			}
		}

		return null;
	}

	int[] getPrecision() {
		if (isBlob() || isClob()) {
			return null;
		}

		if (dataType.startsWith("DECIMAL") || dataType.startsWith("NUMBER")) {
			return parsePrecision(dataType);
		}
		return null;
	}

	boolean hasMapping() {
		if (mapping != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Integer.MAX_VALUE marks "not yet derived"; setDataType(String) restores it so the next
	 * getType re-reads the type string.
	 */
	private int type = Integer.MAX_VALUE;

	/**
	 * Only prefixes are checked, so "DATETIME" maps to DATE and "INTEGER" is reported as DECIMAL.
	 * Anything unmatched, such as "CHAR(10)" or "TIMESTAMP", falls back to VARCHAR.
	 */
	public int getType() {
		if (type == Integer.MAX_VALUE) {
			type = Types.VARCHAR;
			if (getDataType().startsWith("NUMBER")
					|| getDataType().startsWith("NUMERIC")
					|| getDataType().startsWith("DECIMAL")) {
				type = Types.DECIMAL;
			} else if (getDataType().startsWith("INTEGER")) {
				type = Types.DECIMAL;
			} else if (getDataType().startsWith("DATE")) {
				type = Types.DATE;
			} else if (getDataType().startsWith("CLOB")) {
				type = Types.CLOB;
			} else if (getDataType().startsWith("BLOB")) {
				type = Types.BLOB;
			}
		}
		return type;
	}

	/**
	 * -2 means not yet computed; -1 means the type has no scale.
	 */
	private int decimals = -2;
	private Boolean text;

	/**
	 * Reads the digits between the first comma and the next ')'. "DECIMAL(18,2)" has its comma at
	 * 10 and ')' at 12, giving 2. Types without a comma resolve to -1.
	 */
	public int getDecimals() {
		if (decimals == -2) {
			if (isDecimal()) {
				int p = getDataType().indexOf(",");
				if (p > -1) {
					int pp = getDataType().indexOf(')', p + 1);
					if (pp > p) {
						decimals = Int32.parse(getDataType()
								.substring(p + 1, pp).trim(), -1);
					}
				}
			}
			if (decimals == -2)
				decimals = -1;
		}

		return decimals;
	}

	/**
	 * Computed from the type on the first call and then reused.
	 */
	public boolean isText() {
		if (text == null) {
			text = isVarchar() || isClob();
		}

		return text;
	}

	public boolean isVarchar() {
		return getType() == Types.VARCHAR || getType() == Types.CHAR;
	}

	/**
	 * NUMERIC and INTEGER can only come from setDataType(int), because getType maps text types to
	 * DECIMAL.
	 */
	public boolean isDecimal() {
		if (getType() == Types.DECIMAL || getType() == Types.NUMERIC
				|| getType() == Types.INTEGER) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isClob() {
		if (getType() == Types.CLOB) {
			return true;

		}
		return false;
	}

	public boolean isDate() {
		if (getType() == Types.DATE) {
			return true;

		}
		return false;
	}

	public boolean isBlob() {
		if (getType() == Types.BLOB) {
			return true;
		}
		return false;
	}

	boolean isLob() {
		return isClob() || isBlob();
	}

	/**
	 * columnName is upper-cased and trimmed, but columns is split from the raw argument and keeps
	 * the caller's case and spacing. A null name becomes "".
	 */
	public void setColumnName(String v) {
		columnName = v != null ? v.toUpperCase() : "";

		columnName = CLRString.trim(columnName);
		String[] ss = StringUtils.split(v, ',');

		if (ss != null && ss.length > 1) {
			multiColumn = true;
			columns = ss;
		}

		// 添加边际列
		if (columnName.endsWith("_PL") && configTable != null) {
			configTable.addExtraColumn(this);
		}
	}

	int getColumnCount() {
		return columns == null ? 1 : columns.length;
	}

	/**
	 * Index 0 always answers. Higher indexes return null for a single column and throw when past
	 * the end of a multi-column list.
	 */
	String getColumnNameAt(int i) {
		if (i == 0)
			return multiColumn ? columns[0] : columnName;
		if (multiColumn) {
			if (i < columns.length)
				return columns[i];

			throw new IllegalArgumentException();
		}

		return null;
	}

	public String getColumnName() {
		return columnName;
	}

	public ConfigColumn() {

	}

	public ConfigColumn(String column, String dataType) {
		setColumnName(column);
		setDataType(dataType);
	}

	/**
	 * position is the table's column count at construction; with three existing columns it is 3.
	 */
	public ConfigColumn(ConfigTable tab) {
		this.configTable = tab;
		this.position = tab.columns.size();
	}

	public ConfigTable getConfigTable() {
		return configTable;
	}

	boolean isInternal() {
		return columnName.startsWith("__");
	}

	@Override
	public String toString() {
		return !StringUtils.isEmpty(getColumnComment()) ? getColumnComment()
				: columnName;
	}

	QName[] getDynamicAxis2() {
		if (mapping instanceof MapItemType) {
			return ((MapItemType) mapping).getDynamicAxis();
		}
		return QName.EmptyArray;
	}

	QName[] getDynamicNonXDT2() {
		if (mapping instanceof MapItemType) {
			return ((MapItemType) mapping).getDynamicNonXDT();
		}

		return QName.EmptyArray;
	}
	
	

	boolean hasDynamicAxis(QName item) {
		if (item != null && mapping instanceof MapItemType) {
			int p = ArrayUtil.indexOf(((MapItemType) mapping).getDynamicAxis(),
					item);

			if (p != -1)
				return true;
		}

		return false;
	}

	boolean hasDynamicNonXDT(QName item) {
		if (item != null && mapping instanceof MapItemType) {
			int p = ArrayUtil.indexOf(
					((MapItemType) mapping).getDynamicNonXDT(), item);

			if (p != -1)
				return true;
		}

		return false;
	}

	public String getDataType() {
		if (dataType == null)
			dataType = "VARCHAR(100)";

		return dataType;
	}

	/**
	 * Both cached derivations are cleared first. For example, "pk:varchar2(50)" is upper-cased,
	 * the "PK:" prefix is removed and the column is marked primary key, and VARCHAR2 becomes
	 * VARCHAR, leaving "VARCHAR(50)". Full-width parentheses and a full-width colon are also
	 * accepted.
	 */
	public void setDataType(String dataType) {
		decimals = -2; 
		type = Integer.MAX_VALUE;

		this.dataType = dataType != null ? dataType.toUpperCase() : "VARCHAR(100)";
		if (StringUtils.isEmpty(dataType)) {
			this.dataType = "VARCHAR(100)";
		}
		this.dataType = StringUtils.replaceChars(this.dataType, "（）", "()");

		this.dataType = this.dataType.trim();

		if (StringUtils.startsWith(this.dataType, "PK") && this.dataType.length() > 3
				&& (this.dataType.charAt(2) == ':' || this.dataType.charAt(2) == '：')) {
			this.dataType = this.dataType.substring(3);
			setPrimaryKey(true); 
		}

		if (!StringUtils.isEmpty(this.dataType) && this.dataType.charAt(0) == 'V')
			this.dataType = this.dataType.replaceFirst("VARCHAR2", "VARCHAR");
	}

	/**
	 * Sets the derived type directly, bypassing the string parse; a later setDataType(String)
	 * discards it.
	 */
	public void setDataType(int type) {
		this.type = type;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean v) {
		primaryKey = v;
	}

	public String getColumnComment() {
		return columnComment != null ? columnComment : "";
	}

	/**
	 * Single quotes are removed, so "it's" is stored as "its".
	 */
	public void setColumnComment(String columnComment) {
		this.columnComment = columnComment != null ? StringUtils.replace(
				columnComment, "'", "") : columnComment;
	}

	public String getIndexKeyGroup() {
		return indexKeyGroup;
	}

	public void setIndexKeyGroup(String v) {
		this.indexKeyGroup = v;
	}

	public String getConfirm() {
		return confirm;
	}

	/**
	 * Empty input is stored as null, so isLineConcept and isConfirmConcept both return false.
	 */
	public void setConfirm(String confirm) {
		if (confirm == null || confirm.length() == 0)
			this.confirm = null;
		else
			this.confirm = confirm;
	}

	public boolean isLineConcept() {
		return confirm != null && confirm.contains("!LINE_ITEM");
	}

	public boolean isConfirmConcept() {
		return confirm != null && confirm.contains("!CONCEPT");
	}

	public int getLineNo() {
		return lineNo;
	}

	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}

	// 核对标记(!LINE_ITEM / !CONCEPT)
	private String confirm;

	// 行标签序号
	private int lineNo;

	/**
	 * The short form keeps only the text after the last '/'.
	 */
	public String getConcept(boolean isShortConcept) {
		if (mapping instanceof MapItemType) {
			String v = ((MapItemType) mapping).getConcept();
			if (isShortConcept && v != null) {
				int p = v.lastIndexOf("/");
				if (p != -1)
					return v.substring(p + 1);
			}

			return v;
		}
		return null;
	}

	public boolean isEqual(ConfigColumn c2) {
		return !isDifferent(c2);
	}

	/**
	 * Checks run in a fixed order and return at the first mismatch. Null and empty comments
	 * compare equal because getColumnComment turns null into "". Mapped items are compared with
	 * isEqual unless they are the same reference or both null. Primary key, position and order are
	 * not compared.
	 */
	boolean isDifferent(ConfigColumn c2) {
		ConfigColumn c1 = this;
		if (!StringUtils.equals(c1.getColumnName(), c2.getColumnName()))
			return true;

		if (!StringUtils.equals(c1.getColumnComment(), c2.getColumnComment())) {
			return true;
		}

		if (!StringUtils.equals(c1.getDataType(), c2.getDataType()))
			return true;

		if (!StringUtils.equals(c1.getMappingTag(), c2.getMappingTag()))
			return true;

		if (!StringUtils.equals(c1.getCellValue(), c2.getCellValue()))
			return true;


		if (!StringUtils.equals(c1.getIndexKeyGroup(), c2.getIndexKeyGroup()))
			return true;

		if (!StringUtils.equals(c1.getLineSeperator(), c2.getLineSeperator()))
			return true;

		if (c1.getProcessType() != c2.getProcessType())
			return true;

		MapItemType item1 = c1.getItem(), item2 = c2.getItem();
		if (item1 == item2)
			return false;
		else if (item1 == null || item2 == null)
			return true;

		return !item1.isEqual(item2);
	}


	// 将两列之间的差异写入 md
	
	void describeChange(ConfigColumn c2, StringBuilder md) {
		ConfigColumn c1 = this;

		if (!StringUtils.equals(c1.getIndexKeyGroup(), c2.getIndexKeyGroup())) {
			md.append("IndexKeyGroup: " + c1.getIndexKeyGroup() + " "
					+ c2.getIndexKeyGroup());
			md.append("\n");
		}

		if (!StringUtils.equals(c1.getLineSeperator(), c2.getLineSeperator())) {
			md.append("LineSeperator: " + c1.getLineSeperator() + " "
					+ c2.getLineSeperator());
			md.append("\n");
		}

		MapItemType item1 = c1.getItem(), item2 = c2.getItem();
		if (item1 == item2)
			return;
		else if (item1 != null && item2 == null) {
			md.append("映射:  有 - 无 ");
			md.append("\n");
		} else if (item1 == null && item2 != null) {
			md.append("映射:  无 - 有 ");
			md.append("\n");
		} else
			item1.findChange(item2, md);

	}
	
	//功能是: IGNORE or ANY
	public boolean matchAnyIgnore(QName axis){
		
		MapItemType mapItem = mapping instanceof MapItemType ? (MapItemType) this.mapping : null;
		if( mapItem != null ){
			Map<QName,String> nonXDT = mapItem.getDynamicNonXDTValue();
			if( nonXDT != null ){
				String vv; 
				if( axis!=null && !StringUtils.isEmpty(vv=nonXDT.get(axis) )){
					if( StringUtils.contains(vv, "IGNORE")  ||  StringUtils.contains(vv, "ANY") )
						return true; //命中了,早点退出
				}
			}
		}
		return false;
	}
	// MAPITEM层级判断是否支持XPATH_OPTIMIZE
	public boolean supportXPathOptimize(MapItemType parent) {
		if (parent != null) {
			if (XmlBoolean.valueOf(parent.getUnhandlerAttribute("[enable_xpath_optimize]")))
				return true;
			else if (XmlBoolean.valueOf(parent.getUnhandlerAttribute("[disable_xpath_optimize]")))
				return false;
			else if (this.configTable != null
					&& XmlBoolean.valueOf(this.configTable.getUnhandlerAttribute("[enable_xpath_optimize]")))
				return true;
		}

		return false;
	}
}
