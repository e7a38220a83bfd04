/*
 * Models one complex validation rule from the mapping XML: its test expression, message text,
 * error level, comparator, acceptance radius, flags and attached preconditions. readContent builds
 * an instance from an m:complexRule node, reading attributes and then precondition children, and
 * writeContent writes it back in the same shape; attributes it does not know are kept in
 * extraAttributes so they survive the round trip. rename rewrites variable names in the expression
 * and passes the same map to every precondition. clone, isEquals and preconditionsEqual let
 * callers copy and compare rules, with preconditions compared by content rather than identity.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.excel.report.IExpression;
import net.obsavex.xbrl.excel.utils.Decimal;
import net.obsavex.xbrl.excel.utils.MutableDecimal;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * 模板映射数据结构中“复杂规则”(m:complexRule)的实体类。
 */
public class ComplexRule implements Cloneable, IConditionContainer, IItemRule {
	/**
	 * Filled lazily by getId when empty; setId and the id attribute in readContent set it
	 * directly.
	 */
	private String ruleId;
	/**
	 * Takes precedence over caption in getCaption and is compared in isEquals.
	 */
	@JsonIgnore
	public String Title;
	private boolean alwaysCheck; // 此规则总是需要检查
	private ContentDataType dataType;
	boolean custom;
	/**
	 * Error is also the value writeContent omits, so a rule written without a level attribute
	 * reads back as Error.
	 */
	ErrorLevel level = ErrorLevel.Error; // 错误级别
	String caption; // （可选）规则未通过时的错误信息提示
	String expression; // 规则表达式
	String description; // 规则描述信息
	MapItemType parent;

	static ComplexRule[] EMPTY_RULES = new ComplexRule[0];

	RadiusType radiusType;
	/**
	 * Null means no radius; getAcceptanceRadius reports it as zero, and writeContent skips both
	 * null and zero.
	 */
	BigDecimal acceptanceRadius;
	private String ruleItem; // 此规则所属的项目
	CompiledExpression compiledExpression;
	private boolean autoCalc;
	private PrimaryItemCmp comparator = PrimaryItemCmp.Eq;
	private boolean general;
	private boolean disabled;
	private boolean denominatorGt0;

	@JsonIgnore
	public String getId() {
		// Generates an id on first request, "C" followed by a random UUID with its dashes removed
		// (33 characters in all), and stores it so later calls return the same value.
		if(StringUtils.isEmpty(this.ruleId)){
			this.ruleId = "C" + UUID.randomUUID().toString().replace("-", "");
		}
		
		return this.ruleId;
	}
	

	public boolean isAlwaysCheck() {
		return alwaysCheck;
	}

	/**
	 * Maps message levels onto error levels: Note to Infor, Warning to Warn, Error and Fatal to
	 * their namesakes; any other constant falls back to Warn.
	 */
	public void setMsgLevel(MsgLevel value) {
		switch (value) {
		case Note:
			level = ErrorLevel.Infor;
			break;
		case Warning:
			level = ErrorLevel.Warn;
			break;
		case Error:
			level = ErrorLevel.Error;
			break;
		case Fatal:
			level = ErrorLevel.Fatal;
			break;

		default:
			level = ErrorLevel.Warn;
			break;
		}

	}

	public void setAlwaysCheck(boolean alwaysCheck) {
		this.alwaysCheck = alwaysCheck;
	}

	public void setId(String id) {
		this.ruleId = id;
	}

	public void setTitle(String title) {
		Title = title;
	}

	@JsonIgnore
	public String getRuleItem() {
		return this.ruleItem;
	}

	public RadiusType getRadiusType() {
		return radiusType;
	}

	public void setRuleItem(String value) {
		this.ruleItem = value;
	}

	public void setParent(MapItemType value) {
		this.parent = value;
	}

	public MapItemType getParent() {
		return this.parent;
	}

	public CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}

	public void setCompiledExpression(CompiledExpression value) {
		this.compiledExpression = value;
	}

	@JsonProperty(value = "expr")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expr) {
		this.expression = expr;
	}

	@JsonIgnore
	public boolean isAutoCalc() {
		return autoCalc;
	}

	/**
	 * 返回一个值，表明是否与给定规则的相同内容。
	 */
	public boolean isEquals(final ComplexRule rhs) {
		// Compares radius type, title, data type, level, caption, comparator and the general and
		// disabled flags, then the expression, then preconditions by content; the id, radius
		// value, auto-calc and other flags do not take part.
		if (rhs == null)
			return false;
		if (this == rhs)
			return true;
		if (this.radiusType != rhs.radiusType
				|| !StringUtils.equals(this.Title, rhs.Title)
				|| this.dataType != rhs.dataType
				|| this.level != rhs.level
				|| !StringUtils.equals(this.caption, rhs.caption)
				|| this.comparator != rhs.comparator
				|| this.general != rhs.general
				|| this.disabled != rhs.disabled) {
			return false;
		}

		if (!StringUtils.equals(this.expression, rhs.expression)) {
			return false;
		}

		return preconditionsEqual(rhs);
	}

	/**
	 * getPreconditions turns an empty list into null, so empty and missing lists compare equal
	 * here; with equal sizes, each precondition of this rule needs some same-content partner in
	 * rhs, e.g. [A,B] against [B',A'] passes when A matches A' and B matches B'.
	 */
	private boolean preconditionsEqual(final ComplexRule rhs) {
		final List<Precondition> list = this.getPreconditions();
		final List<Precondition> list2 = rhs.getPreconditions();
		if (list == null && list2 == null)
			return true;
		if (list == null || list2 == null)
			return false;
		if (list.size() != list2.size())
			return false;
		for (final Precondition p : list) {
			boolean find = false;
			for (final Precondition p2 : list2) {
				if (p.isSameContent(p2)) {
					find = true;
				}
			}
			if (!find)
				return false;
		}

		return true;
	}

	@Override
	public ComplexRule clone() {
		try {
			// super.clone copies every field by reference, so the precondition list must be
			// rebuilt or both rules would share and mutate one list.
			ComplexRule a = (ComplexRule) super.clone();
			if (a.preconditions != null) {
				// addPrecondition sets each cloned precondition's container to the new rule rather
				// than to this one.
				a.preconditions = new ArrayList<Precondition>();
				for (final Precondition p : this.preconditions) {
					a.addPrecondition(p.clone());
				}
			}
			return a;
		} catch (Exception ex) {
			// Any failure is printed and null is returned, so callers get null instead of an
			// exception.
			ex.printStackTrace();
			return null;
		}
	}

	@JsonIgnore
	public String getCaption() {
		// When both Title and caption are null or empty the result is null.
		if (!StringUtils.isEmpty(Title))
			return Title;
		if (!StringUtils.isEmpty(caption))
			return caption;

		return null;
	}

	public MsgLevel getMsgLevel() {
		// Inverse of setMsgLevel, except that Fatal and any unlisted level map to Error, so a
		// Fatal rule reports MsgLevel.Error.
		switch (level) {
		case Error:
			return MsgLevel.Error;
		case Warn:
			return MsgLevel.Warning;
		case Infor:
			return MsgLevel.Note;
		default:
			return MsgLevel.Error;
		}
	}

	/**
	 * 返回一个值，指示此规则是否适用于指定的视图和项目；当前总是适用。
	 */
	boolean accepts(String view, MapItemType item, boolean partitionEnabled) {
		return true;
	}

	@JsonProperty(value = "cmp")
	@JsonIgnore
	public PrimaryItemCmp getComparator() {
		return comparator;
	}

	public boolean isGeneral() {
		return general;
	}

	public boolean isDisabled() {
		return disabled;
	}
	
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// All attributes are written before any child element because a stream writer accepts
		// attributes only directly after a start element, which is why preconditions come last.
		writer.writeStartElement("m", "complexRule",
				"http://mapping.excel.org/2012/mapping");
		// comparator is always written, even at its default Eq, whereas most other attributes are
		// written only when they differ from their defaults.
		MapInfo.writeAttribute(writer, "comparator", comparator.toString());
		if (!StringUtils.isEmpty(this.Title))
			MapInfo.writeAttribute(writer, "title", this.Title);
		if ( this.alwaysCheck)
			MapInfo.writeAttribute(writer, "alwaysCheck", "1");
		if (this.level != ErrorLevel.Error)
			MapInfo.writeAttribute(writer, "level", this.level.toString());
		if (this.custom)
			MapInfo.writeAttribute(writer, "custom", "true");
		if (this.disabled)
			MapInfo.writeAttribute(writer, "disabled", "true");
		if (this.multiValue)
			MapInfo.writeAttribute(writer, "multiValue", "1");
		if (this.denominatorGt0)
			MapInfo.writeAttribute(writer, "denoGt0", "1");
		
		if (!StringUtils.isEmpty(this.caption))
			MapInfo.writeAttribute(writer, "em", this.caption);
		MapInfo.writeAttribute(writer, "test", this.expression);
		MapInfo.writeAttribute(writer, "id", this.ruleId);
		// A zero radius of any scale, e.g. 0.00, is skipped because compareTo ignores scale.
		if (this.acceptanceRadius != null
				&& BigDecimal.ZERO.compareTo(this.acceptanceRadius) != 0) {
			MapInfo.writeAttribute(writer, "radius",
					this.acceptanceRadius.toString());
		}
		if (this.general)
			MapInfo.writeAttribute(writer, "general", "true");
		if (this.autoCalc)
			MapInfo.writeAttribute(writer, "autoCalc", "1");
		if (!StringUtils.isEmpty(this.ruleItem))
			MapInfo.writeAttribute(writer, "rule_item", this.ruleItem);
		// Omitted at None, the field's default, and otherwise written as the integer from value().
		if (this.getSerialType() != SerialProcessType.None) {
			MapInfo.writeAttribute(writer, "serialType",
					Integer.toString(this.getSerialType().value()));
		}
		
		// Attributes kept by readContent, including any scenario entry, are written back after the
		// known ones.
		if (this.extraAttributes != null)
		{
			for(Map.Entry<String, String> entry : this.extraAttributes.entrySet())
			{
				MapInfo.writeAttribute(writer, entry.getKey(), entry.getValue());
			}
		}

		IConditionContainer container = this;
		// Goes through getPreconditions rather than the field, so an empty list is normalised to
		// null first.
		if (container.getPreconditions() != null
				&& container.getPreconditions().size() > 0) {
			for (final Precondition pre : container.getPreconditions()) {
				pre.writeContent(writer);

			}
		}

		writer.writeEndElement();
	}

	/**
	 * Attributes are read before children because the text-node fallback for the expression
	 * depends on whether a test attribute was seen.
	 */
	void readContent(XdmNode node) {
        try {
          for (final Node attr : node.getAttributes()) {
            XdmAttribute at = (XdmAttribute) attr;
            // 名字已 intern，可以直接用 == 比较
            final String name = at.getLocalName().trim().intern();
            final String value = at.getInnerText();
            if ("comparator"==name) {
              // valueOf throws IllegalArgumentException for an unknown comparator or level name,
              // and only DataModelException is caught below.
              this.comparator = PrimaryItemCmp.valueOf(value);
            } else if ("level"==name) {
              this.level = ErrorLevel.valueOf(value);
            } else if ("em"==name) {
              this.caption = value;
            } else if ("title"==name) {
              this.Title = value;
            } else if ("test"==name) {
              this.expression = value;
            } else if ("id"==name) {
              this.ruleId = value;
            } else if ("custom"==name) {
              this.custom = XmlBoolean.valueOf(value);
            } else if ("radius"==name) {
              // Unparsable radius text falls back to zero instead of failing the read.
              final MutableDecimal parsed = new MutableDecimal();
              BigDecimal def = BigDecimal.ZERO;
              if (Decimal.tryParse(value, parsed))
                def = parsed.value;
              this.acceptanceRadius = def;
            } else if ("general"==name) {
              this.general = XmlBoolean.valueOf(value);
            } else if ("disabled"==name) {
              this.disabled = XmlBoolean.valueOf(value);
            } else if ("serialType"==name) {
              this.serialType = SerialProcessType.parse(value);
            } else if ("autoCalc"==name) {
              this.autoCalc = XmlBoolean.valueOf(value);
            } else if ("rule_item" == name) {
              this.ruleItem = value;
            } else if ("alwaysCheck" == name) {
              this.alwaysCheck = XmlBoolean.valueOf(value);
            } else if ("multiValue" == name) {
              this.multiValue = XmlBoolean.valueOf(value);
            } else if ("denoGt0".equals(name)) {
              this.denominatorGt0 = XmlBoolean.valueOf(value);
            } else {
              // Unrecognised names are stored under the trimmed local name so that writeContent
              // can emit them again.
              if (this.extraAttributes == null)
                this.extraAttributes = new HashMap<String, String>();
              this.extraAttributes.put(name, value);
            }
          }
        } catch (DataModelException e) {
          // A DataModelException ends the attribute loop; attributes already read are kept and
          // children are still processed.
          e.printStackTrace();
        }

        // Captured before the children are read, so only a rule with no test attribute takes its
        // expression from text content.
        boolean isEmpty = StringUtils.isEmpty(this.expression);
        for (XdmNode element = node.getFirstChild(); element != null; element = element.getNextSibling()) {
          if (element.isElement()) {
            // Only precondition elements are read; other child elements are skipped.
            if ("precondition".equals(element.getLocalName())) {
              final Precondition precondition = new Precondition();
              precondition.readAttributes(element);
              addPrecondition(precondition);
            }
          } else {
            // 7: 文本节点，没有 test 属性时取元素内文本作为表达式
            if (isEmpty && element.getNodeNature() == Node.TEXT) {
              // Several text nodes are joined in document order, e.g. text split around a
              // precondition element becomes one expression.
              this.expression = (this.expression == null ? "" : this.expression) + element.getInnerText();
            }
          }
        }
    }


  @Override
  @JsonProperty(value = "preCon")
	public List<Precondition> getPreconditions() {
		// Side effect: an empty list is replaced by null, so callers see null rather than an empty
		// list.
		if (preconditions != null && preconditions.size() == 0)
			preconditions = null;
		return preconditions;
	}

	private List<Precondition> preconditions;

	@Override
	public void addPrecondition(Precondition cond) {
		// The list is created on first use; a precondition already in the list (per contains) is
		// not added again and keeps its current container.
		if (preconditions == null)
			preconditions = new ArrayList<Precondition>();
		if (!preconditions.contains(cond)) {
			preconditions.add(cond);
			cond.container = this;
		}
	}

	/**
	 * The default None is left out by writeContent.
	 */
	private SerialProcessType serialType = SerialProcessType.None;

	public SerialProcessType getSerialType() {
		return serialType;
	}

	/**
	 * Created only when an unknown attribute or a scenario value needs it.
	 */
	private Map<String, String> extraAttributes;


	/**
	 * 重命名时，替换公式中的相关符号。
	 */
	void replaceVariables(IExpression e, Map<String, String> symbols, Map<String, String> found) {
		// Recurses through the expression tree and collects each matched rename; rename then
		// replaces them all in one pass, as Precondition does.
		for (final IExpression expr : e.getChildren()) {
			// FormulaVar nodes are leaves for this walk; only other nodes that have children are
			// descended into.
			if (expr instanceof FormulaVar) {
				final FormulaVar fv = (FormulaVar) expr;
				final String newName = symbols.get(fv.getName());
				if (newName != null){
					found.put(fv.getName(), newName);
				}
			} else if (expr.getChildren() != null) {
				// 有子节点，继续分析
				replaceVariables(expr, symbols, found);
			}
		}
	}

	/**
	 * 将表达式中符合的名字替换成新的名字。
	 * 
	 * @param symbols
	 */
	public void rename(Map<String, String> symbols) {
		try {
			// Compiling only collects the names to change; the replacement is then done on the
			// expression string by Precondition.replaceNames with the old-to-new pairs found.
			final CompiledExpression expr = Parser.Compile(this.getExpression());
			final Map<String, String> found = new HashMap<String, String>();
			// Top-level children are scanned the way replaceVariables scans deeper levels, e.g.
			// with symbols {a→b}, a variable a anywhere in the tree adds a→b to found.
			if (expr.getChildren() != null) {
				for (final IExpression item : expr.getChildren()) {
					if (item instanceof FormulaVar) {
						final FormulaVar fv = (FormulaVar) item;
						final String newName = symbols.get(fv.getName());
						if (newName != null)
							found.put(fv.getName(), newName);
					} else if (item.getChildren() != null) {
						// 有子节点，继续分析
						replaceVariables(item, symbols, found);
					}
				}
			}
			this.expression = Precondition.replaceNames(this.expression, found);
		} catch (Exception e) {
			// A parse failure is printed and leaves the expression unchanged, but the
			// preconditions below are still renamed.
			e.printStackTrace();
		}
		// 同步更新前提条件信息
		if (this.preconditions != null) {
			// Each precondition receives the full symbol map, not just the names found in this
			// expression.
			for (final Precondition pc : this.preconditions) {
				pc.rename(symbols);
			}
		}

	}

	/**
	 * Scenario lives among the extra attributes, so it is written as a scenario attribute and read
	 * back through the unknown-attribute path.
	 */
	@JsonIgnore
	public String getScenarioCondition() {
		String  result = null;
		if (this.extraAttributes != null)
			result=this.extraAttributes.get("scenario");
		return result;
	}

	public void setScenarioCondition(String value) {
		// A null or empty value creates no map; it is stored only when the map already exists,
		// overwriting an earlier scenario.
		if (!StringUtils.isEmpty(value) || this.extraAttributes != null) {
			if (this.extraAttributes == null)
				this.extraAttributes = new HashMap<String, String>();
			this.extraAttributes.put("scenario", value);
		}
	}

	public BigDecimal getAcceptanceRadius() {
		// Never returns null: a missing radius reads as zero.
		return this.acceptanceRadius == null ? BigDecimal.ZERO
				: this.acceptanceRadius;
	}

	private boolean multiValue;

	public boolean isMultiValue() {
		return this.multiValue;
	}

	public void setMultiValue(boolean value) {
		multiValue = value;
	}

	public boolean isCustom() {
		return this.custom;
	}

	public boolean isDenominatorGt0() {
		return this.denominatorGt0;
	}

	public void setDenominatorGt0(boolean value) {
		this.denominatorGt0 = value;
	}
}
