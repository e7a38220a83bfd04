/*
 * Holds one output row: the values for each configured column, plus the dimension filters that
 * apply to the row. fillColumns overwrites dimension-mapped columns with the filter text or a
 * display name that getDisplayName resolves from the instance's taxonomy. isValid either asks a
 * RecordContext to evaluate the row or falls back to checking the values.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.db.storage.template.XmtTemplate;
import net.obsavex.xbrl.db.storage.template.mapping.MapDimension;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;

/**
 * 数据行
 */
final class XdbRecord implements Cloneable
{
	/**
	 * Indexed by column position. It may hold null for columns not yet filled, because setValue
	 * pads gaps with null.
	 */
	List<XdbValue> values;

	/**
	 * Created lazily by putOccurrence, so it stays null until the first filter is stored.
	 */
	private Map<QName, XdbFilter> occurrences;

	/**
	 * 数据行所在Excel文件中从0开始的索引
	 */
	int rowIndex = -1;

	/**
	 * Starts at -1 like rowIndex until a position is assigned.
	 */
	int colIndex = -1;

	/**
	 * 获取所有列、行相交数据格的数据值
	 */
	List<XdbValue> getValues() {
		return this.values;
	}

	/**
	 * The lists and maps are new, but the XdbValue and XdbFilter objects are shared with the
	 * original. The occurrence map is copied only if this record has one.
	 */
	protected XdbRecord copy() {
		try {
			XdbRecord obj = (XdbRecord) super.clone();
			obj.rowIndex = rowIndex;
			obj.colIndex = colIndex;
			obj.values = new ArrayList<XdbValue>();
			obj.values.addAll(this.values);
			if (this.occurrences != null) {
				obj.occurrences = new HashMap<QName, XdbFilter>();
				obj.occurrences.putAll(this.occurrences);
			}
			return obj;
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return this;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Entries are joined with " | " between them and none before the first.
		for (XdbValue xv : this.values) {
			if (builder.length() > 0)
				builder.append(" | ");
			builder.append(xv.toString());
		}
		return builder.toString();
	}

	XdbFilter getOccurrence(QName dim) {
		if (this.occurrences != null && dim != null)
			return this.occurrences.get(dim);
		else
			return null;
	}

	/**
	 * A second filter for the same dimension replaces the first.
	 */
	void putOccurrence(QName dim, XdbFilter occ) {
		if (this.occurrences == null)
			this.occurrences = new HashMap<QName, XdbFilter>();
		this.occurrences.put(dim, occ);
	}

	/**
	 * 添加一个输出的数据值。
	 */
	void setValue(int colIndex, XdbValue xv) {
		// 补位
		int cur = this.values.size();
		// Pads up to and including colIndex. For example, with size 2 and colIndex 4, nulls are
		// added at 2, 3 and 4, so set(4) succeeds. No padding happens when colIndex is already
		// inside the list.
		for (int i = cur; i <= colIndex; i++) {
			this.values.add(null);
		}
		this.values.set(colIndex, xv);
	}

	/**
	 * Any index outside 0..size-1, including a negative one, yields null instead of throwing.
	 */
	XdbValue getValue(int column) {
		if (column >= 0 && column <= this.values.size() - 1)
			return this.values.get(column);
		else
			return null;
	}

	/**
	 * The record must be set on the context before isValidRow, which evaluates the row held by the
	 * context.
	 */
	boolean isValid(RecordContext recContext) {
		if (recContext != null && recContext.isCheckValidExpr()) {
			recContext.setRecord(this);
			return recContext.isValidRow();
		} else {
			for (XdbValue xv : this.values) {
				if (xv != null && xv.isValueEmpty() && !xv.isNullValue())
					return true;
			}
			return false;
		}
	}

	/**
	 * Column i of parent is written to values index i, so values must already hold at least
	 * parent.columns.size() entries for set(i) to succeed. Dimension columns with a fixed
	 * occurrence are left unchanged.
	 */
	void fillColumns(XdbContext context, ConfigTable parent) {
		for (int i = 0; i < parent.columns.size(); i++) {
			ConfigColumn col = parent.columns.get(i);
			if (col.hasMapping()) {
				if (col.mapping instanceof MapDimension) {
					MapDimension map = (MapDimension) col.mapping;
					if (map.fixedOcc())
						continue;
					XdbFilter occ = this.getOccurrence(map.getDimension());
					if (occ != null) {
						// An empty filter contributes only its dimension name, shown through
						// getDisplayName.
						if (occ.isEmpty()) {
							// 填充维度名称
							this.values.set(i,
									new StringValue(this.getDisplayName(
											occ.getName(), context)));
						} else {
							XdbValue xv = this.values.get(i);
							if (xv == null) {
								this.values.set(i, new StringValue(occ
										.toString()));
							} else {
								this.values.set(i, new StringValue(occ
										.toString()));
							}
						}
					}
				}
			} else {
				// A cell value such as "$x" names a template variable. The template maps that
				// variable to a dimension whose filter text fills the column.
				if (col.cellValue != null && col.cellValue.startsWith("$")
						&& parent.configFile != null) {
					/** 获取对应的cc */
					String ccVarName = col.cellValue.substring(1).trim();
					XmtTemplate it = parent.configFile.getTemplate();
					if (it == null)
						continue;
					QName vim = it.getOccNameByVarName(ccVarName);
					if (vim != null) {
						XdbFilter occ = this.getOccurrence(vim);
						if (occ != null) {
							this.values.set(i, new StringValue(occ.toString()));
						}
					}
				}
			}
		}
	}

	/**
	 * 从上下文中匹配状态标签
	 * 
	 * @param name
	 *            状态标签名称。
	 */
	String getDisplayName(QName name, XdbContext context) {
		// Uses a concept label with the standard label role whose language starts with "zh". If
		// there is none, it uses the concept's prefixed name. Without a concept, it builds
		// prefix:localPart from the first schema for the namespace, or falls back to the bare
		// local part.
		if (name == null)
			return null;

		// 显式,典型维度一律通过主元素获取标签
		TaxonomySet Dts = context.xbrlInstance.getOwnerDTS();
		if (Dts != null) {
			XbrlConcept concept = Dts.getConcept(name);
			if (concept != null) {
				List<Label> labels = concept.getLabels(Dts);
				if (labels != null) {
					for (Label label : labels) {
						if ("http://www.xbrl.org/2003/role/label".equals(label.getRole())) {
							if (label.getLang().startsWith("zh"))
								return label.getInnerText();
						}
					}
					return concept.getPrefixedName();
				}
				return concept.getPrefixedName();
			} else {
				// 没有主元素,通过Schema文件匹配。
				XmlSchema[] schemas = Dts.getSchemas(name.getNamespaceURI());
				if (schemas != null && schemas.length != 0) {
					String prefix = schemas[0].getPrefixOfNamespace(name
							.getNamespaceURI());
					if (StringUtils.isEmpty(prefix))
						return name.getLocalPart();
					else
						return new StringBuilder().append(prefix).append(":")
								.append(name.getLocalPart()).toString();
				}
			}
		}
		return name.getLocalPart();
	}

	/**
	 * The argument only sets capacity, so the list starts empty.
	 */
	XdbRecord(int columnCount) {
		this.values = new ArrayList<XdbValue>(columnCount);
	}

	/**
	 * Stops at the first value whose column name matches, even when that value has no WordCC.
	 */
	WordCC getCCByColumn(String columnName) {
		for (XdbValue xv : this.values) {
			if (xv != null && xv.getColumnConfig() != null
					&& xv.getColumnConfig().getColumnName().equals(columnName)) {
				WordCC wcc = xv.getWordCc();
				if (wcc != null) {
					return wcc;
				}
				break;
			}
		}
		return null;
	}

	ItemSequence getSequenceByColumn(String columnName) {
		for (XdbValue xv : this.values) {
			if (xv != null && xv.getColumnConfig() != null
					&& xv.getColumnConfig().getColumnName().equals(columnName)) {
				return xv.getItems();
			}
		}
		return null;
	}

	/**
	 * Delegates to copy, so clones get their own value list and occurrence map.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
