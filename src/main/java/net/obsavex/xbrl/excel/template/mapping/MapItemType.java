/*
 * Holds the shared state of one cell-mapping entry and moves it between the mapping XML and
 * memory. readContent fills the fields from an element's attributes and from its axisValue,
 * simpleRule and complexRule children. writeContent emits them back in a fixed order, with the
 * element name supplied by each subclass's writeStartElement. Attributes not recognised here go
 * through loadAttribute into the unhandled-attribute store and are written back by
 * writeUnhandledAttributes; getBaseScale also reads from that store. formatValue uses the base
 * scale and decimals to turn an instance value into the cell's display text, and isEquals compares
 * two entries cell by cell.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 单元格映射项（m:item、m:multiple、m:measure）的基类：概念、期间、单位、刻度引用、轴值、
 * 选项、控件类型以及单元格上的校验规则。
 */
public abstract class MapItemType extends MapConcept {

	public MapItemType(WorkbookMapping owner) {
		super(owner);
	}

	/**
	 * Stored trimmed by setPeriodRef. When it is empty and there are no axis values,
	 * isDefaultContext is true.
	 */
	private String periodRef;
	private String unitRef;
	private String mulRef;
	private String selectOptions;
	private String pickName;
	private String wordText;
	/**
	 * Kept as text, and null when the attribute is empty. formatValue parses it as a count of
	 * fractional digits and ignores it when it is negative or not a number.
	 */
	private String decimals;
	/**
	 * The Default and None starting values are never written out, so an entry without these
	 * attributes reads and writes back unchanged.
	 */
	private ItemCellType cellType = ItemCellType.Default;
	private ControlType controlType = ControlType.Default;
	private SequenceType sequenceType = SequenceType.None;
	/**
	 * Created lazily by addAxisValue, so it stays null for entries without axis values; the checks
	 * below treat null as an empty list.
	 */
	private List<AxisValue> axisValues;
	/**
	 * Grown one element at a time by ArrayUtils.add while reading; null when the element has no
	 * such children.
	 */
	private ComplexRule[] complexRules;
	private SimpleRule[] simpleRules;

	/**
	 * 输出元素的开始标签（m:item、m:multiple ...）及其特有属性。
	 */
	protected abstract void writeStartElement(XMLStreamWriter writer) throws XMLStreamException;

	/**
	 * 读入本类不认识的属性；默认保存为未处理属性，以便原样写回。
	 */
	protected void loadAttribute(Node attr) throws DataModelException {
		setUnhandlerAttribute(attr.getLocalName(), attr.getStringValue());
	}

	/** 时间上下文引用（m:periodDate 的名称）。 */
	public String getPeriodRef() {
		return periodRef;
	}

	public void setPeriodRef(String value) {
		// Trimming here means readContent and direct callers store the same form, so isEquals and
		// toString see the name without surrounding spaces.
		periodRef = value == null ? null : value.trim();
	}

	/** 计量单位引用（计量单元格的名称）。 */
	public String getUnitRef() {
		return unitRef;
	}

	/** 刻度引用（m:multiple 的名称）。 */
	public String getMulRef() {
		return mulRef;
	}

	/** 模板中选项列表（XmtSelect）的 id。 */
	public String getSelectOptions() {
		return selectOptions;
	}

	public String getPickName() {
		return pickName;
	}

	public String getWordText() {
		return wordText;
	}

	public void setDecimals(String value) {
		// Only a truly empty string becomes null; any other text is trimmed and kept.
		decimals = StringUtils.isEmpty(value) ? null : value.trim();
	}

	public ItemCellType getCellType() {
		return cellType;
	}

	public void setCellType(ItemCellType value) {
		// readContent passes the result of ItemCellType.tryParse here, so a null result falls back
		// to Default.
		cellType = value == null ? ItemCellType.Default : value;
	}

	public ControlType getControlType() {
		return controlType;
	}

	public SequenceType getSequenceType() {
		return sequenceType;
	}

	/** 需要截去的后缀，取自 TrimSuffix 关键动作。 */
	public String getTrimSuffix() {
		return getKeyCode(KeyActionType.TrimSuffix);
	}

	/** 单元格上的 Excel 公式是否转为 XBRL 公式。 */
	public boolean isXbrlFormula() {
		return hasKeyAction(KeyActionType.Formula);
	}

	/**
	 * 序列科目：概念名以序号结尾（如 Director1），同名序列的其余元素按序号查找或扩展。
	 */
	public boolean isSerialConcept() {
		String concept = getConcept();
		if (StringUtils.isEmpty(concept))
			return false;
		concept = concept.trim();
		// A concept is serial only if it ends in a digit and its local name, the part after the
		// first colon, does not start with one. 'p:Director1' is serial; 'p:123' and 'p:Director'
		// are not.
		if (!Character.isDigit(concept.charAt(concept.length() - 1)))
			return false;
		String localName = concept.substring(concept.indexOf(':') + 1);
		return !Character.isDigit(localName.charAt(0));
	}

	/** 基数（baseScale 属性），单元格数值乘以基数后为实例中的值；无效或未设置时为 null。 */
	@JsonIgnore
	public BigDecimal getBaseScale() {
		// baseScale is not one of the attributes readContent knows, so it arrives through
		// loadAttribute and is read back from the unhandled store. Text that BigDecimal cannot
		// parse counts as no scale.
		String text = getUnhandlerAttribute("baseScale");
		if (StringUtils.isEmpty(text))
			return null;
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean hasBaseScale() {
		return getBaseScale() != null;
	}

	/**
	 * 把实例中的数值转为单元格中的显示值：除以基数，再按 decimals 保留小数位。
	 */
	public String formatValue(String value) {
		if (StringUtils.isEmpty(value))
			return value;
		try {
			// Value text that is not a number is returned as given (see the outer catch).
			BigDecimal d = new BigDecimal(value.trim());
			BigDecimal scale = getBaseScale();
			// A zero scale is skipped, so the division cannot throw. Example: value 1234500 with
			// baseScale 10000 becomes 123.45.
			if (scale != null && scale.signum() != 0) {
				d = d.divide(scale, MathContext.DECIMAL128).stripTrailingZeros();
			}
			if (decimals != null) {
				try {
					int n = Integer.parseInt(decimals);
					if (n >= 0)
						d = d.setScale(n, RoundingMode.HALF_UP);
				} catch (NumberFormatException e) {
				}
			}
			// toPlainString avoids exponent form: 1000000 / 10000 strips to 1E+2 but prints as
			// 100.
			return d.toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public List<AxisValue> getAxisValues() {
		return axisValues;
	}

	/**
	 * Null values are dropped, so the list never holds null entries.
	 */
	public void addAxisValue(AxisValue value) {
		if (value == null)
			return;
		if (axisValues == null)
			axisValues = new ArrayList<AxisValue>();
		axisValues.add(value);
	}

	/** 没有期间引用和轴值时使用通用上下文。 */
	public boolean isDefaultContext() {
		return StringUtils.isEmpty(periodRef) && (axisValues == null || axisValues.isEmpty());
	}

	@JsonIgnore
	public ComplexRule[] getComplexRules() {
		return complexRules;
	}

	/** 是否有通用（general）复杂规则。 */
	public boolean containsGeneralRule() {
		if (complexRules != null) {
			// Null slots in the array are skipped.
			for (ComplexRule rule : complexRules) {
				if (rule != null && rule.isGeneral())
					return true;
			}
		}
		return false;
	}

	@JsonIgnore
	public SimpleRule[] getSimpleRules() {
		return simpleRules;
	}

	public boolean hasSimpleRules() {
		return simpleRules != null && simpleRules.length > 0;
	}

	/**
	 * 具体到单元格的相等：概念、期间、单位、刻度引用相同，且轴值两两匹配。
	 */
	public boolean isEquals(MapItemType other) {
		if (other == null)
			return false;
		if (this == other)
			return true;
		// The concept and the three references must match exactly, and two nulls count as equal
		// under StringUtils.equals.
		if (!StringUtils.equals(getConcept(), other.getConcept()) || !StringUtils.equals(periodRef, other.periodRef)
				|| !StringUtils.equals(unitRef, other.unitRef) || !StringUtils.equals(mulRef, other.mulRef))
			return false;
		// Axis values are compared without regard to order. The counts must match, and each value
		// of this entry must have an equal value somewhere in the other's list, tested with
		// AxisValue.isEquals.
		int n1 = axisValues == null ? 0 : axisValues.size();
		int n2 = other.axisValues == null ? 0 : other.axisValues.size();
		if (n1 != n2)
			return false;
		for (int i = 0; i < n1; i++) {
			boolean found = false;
			for (AxisValue v : other.axisValues) {
				if (axisValues.get(i).isEquals(v)) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		if (StringUtils.isEmpty(periodRef))
			return getConcept();
		return getConcept() + "@" + periodRef;
	}

	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// The subclass opens the element first. All attributes must follow before any child
		// element is written, as XMLStreamWriter requires.
		writeStartElement(writer);
		writer.writeAttribute("xlName", name);
		writeAttribute(writer, "concept", getConcept());
		writeAttribute(writer, "periodRef", periodRef);
		writeAttribute(writer, "unitRef", unitRef);
		writeAttribute(writer, "mulRef", mulRef);
		writeAttribute(writer, "selectOptions", selectOptions);
		writeAttribute(writer, "pickName", pickName);
		writeAttribute(writer, "wordText", wordText);
		writeAttribute(writer, "decimals", decimals);
		writeAttribute(writer, "formula", getFormula());
		writeAttribute(writer, "parentConcept", getParentConcept());
		writeAttribute(writer, "primaryConcept", getPrimaryConcept());
		// Stop words are joined with '|' into one attribute, which is omitted when there are none.
		if (getStopWords().length > 0)
			writer.writeAttribute("stopWords", StringUtils.join(getStopWords(), '|'));
		if (cellType != ItemCellType.Default)
			writer.writeAttribute("cellType", cellType.toString());
		if (controlType != ControlType.Default)
			writer.writeAttribute("controlType", controlType.toString());
		if (sequenceType != SequenceType.None)
			writer.writeAttribute("sequenceType", sequenceType.toString());
		// Attributes kept by loadAttribute, such as baseScale, are written after the known ones.
		writeUnhandledAttributes(writer);

		// Children are written as axis values, then simple rules, then complex rules; readContent
		// accepts them in any order.
		if (axisValues != null) {
			for (AxisValue value : axisValues) {
				value.writeContent(writer);
			}
		}
		if (simpleRules != null) {
			for (SimpleRule rule : simpleRules) {
				rule.writeContent(writer);
			}
		}
		if (complexRules != null) {
			for (ComplexRule rule : complexRules) {
				rule.writeContent(writer);
			}
		}
		writer.writeEndElement();
	}

	@Override
	void readContent(XdmNode node) throws DataModelException {
		// Each attribute is matched by local name. periodRef, decimals, formula, primaryConcept,
		// stopWords and cellType go through their setters so that trimming and defaults apply; the
		// rest are stored directly.
		for (Node attr : node.getAttributes()) {
			String localName = attr.getLocalName();
			String value = attr.getStringValue();
			if ("xlName".equals(localName)) {
				name = value;
			} else if ("concept".equals(localName)) {
				concept = value;
			} else if ("periodRef".equals(localName)) {
				setPeriodRef(value);
			} else if ("unitRef".equals(localName)) {
				unitRef = value;
			} else if ("mulRef".equals(localName)) {
				mulRef = value;
			} else if ("selectOptions".equals(localName)) {
				selectOptions = value;
			} else if ("pickName".equals(localName)) {
				pickName = value;
			} else if ("wordText".equals(localName)) {
				wordText = value;
			} else if ("decimals".equals(localName)) {
				setDecimals(value);
			} else if ("formula".equals(localName)) {
				setFormula(value);
			} else if ("parentConcept".equals(localName)) {
				parentConcept = value;
			} else if ("primaryConcept".equals(localName)) {
				setPrimaryConcept(value);
			} else if ("stopWords".equals(localName)) {
				setStopWords(value);
			} else if ("cellType".equals(localName)) {
				setCellType(ItemCellType.tryParse(value));
			} else if ("controlType".equals(localName)) {
				controlType = ControlType.tryParse(value);
			} else if ("sequenceType".equals(localName)) {
				sequenceType = SequenceType.tryParse(value);
			} else {
				// Anything unrecognised goes to loadAttribute, which a subclass may override to
				// claim its own attributes.
				loadAttribute(attr);
			}
		}

		for (XdmNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// 只处理元素节点
			if (child.getNodeNature() != Node.ELEMENT)
				continue;
			String tag = child.getLocalName();
			// Unknown child elements are skipped without error.
			if ("axisValue".equals(tag)) {
				AxisValue value = new AxisValue();
				value.readAttributes(child);
				addAxisValue(value);
			} else if ("simpleRule".equals(tag)) {
				SimpleRule rule = new SimpleRule();
				rule.readAttributes((XdmElement) child);
				// ArrayUtils.add starts from a null array and returns a new array one element
				// longer each time.
				simpleRules = ArrayUtils.add(simpleRules, rule);
			} else if ("complexRule".equals(tag)) {
				ComplexRule rule = new ComplexRule();
				rule.readContent(child);
				// Each complex rule is given this entry as its parent after its own content is
				// read.
				rule.setParent(this);
				complexRules = ArrayUtils.add(complexRules, rule);
			}
		}
	}
}
