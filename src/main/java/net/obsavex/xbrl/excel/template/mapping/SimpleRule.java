/*
 * Holds one validation rule for a single mapped item and applies it in three ways: check and
 * matchValue test a cell value directly, buildExpression (reached through asCopmlexRule) turns the
 * rule into an XPath-style test held by a ComplexRule, and parseCondition turns the condition text
 * into a ParsedCondition whose matches2 tests another item's value. The rule's settings are loaded
 * by readAttributes from an XML element and written back by writeContent under the same attribute
 * names. They can also round-trip through JSON with one shared Jackson mapper. minValue and
 * maxValue stay as text and are parsed on each use according to dataType; for Regex rules minValue
 * holds the pattern.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.excel.report.IXbrlBuilder;
import net.obsavex.xbrl.excel.utils.Decimal;
import net.obsavex.xbrl.excel.utils.MutableDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;

/**
 * 针对单一Item的规则定义。
 */
public class SimpleRule implements Cloneable, IItemRule
{
    /**
     * Used only to log condition text that parseCondition cannot split into name, comparison and
     * values.
     */
    private static final Logger logger = Logger.getLogger(SimpleRule.class);
    
    /**
     * Chooses which branch of check, matchValue and buildExpression applies; a null or unhandled
     * type leaves non-empty values unchecked in check and matchValue.
     */
    private ContentDataType dataType;
    /**
     * Mapped to MsgLevel by getMsgLevel; the default Error is never written as an attribute, so a
     * missing level attribute reads back as Error.
     */
    ErrorLevel errorLevel = ErrorLevel.Error;
    /**
     * Round-trips as the et attribute; compared in isEquals but not read by any of the checks.
     */
    String errorText;
    /**
     * Round-trips as the em attribute; when set it replaces the generated caption in
     * buildExpression.
     */
    private String errorMessage;
    /**
     * Written as uie="false" only when false; readAttributes treats every value except the exact
     * text false as true.
     */
    boolean userEditable = true;
    /**
     * Above zero marks the value as required; zero is the default and is not written.
     */
    private int minOccurs;
    /**
     * May be null: check reads it through getComparator, which maps null to None, while matchValue
     * and buildExpression switch on the field itself.
     */
    private DataTypeComparator comparator;
    /**
     * Lower bound for In and NotIn, or the single operand of Eq, NotEq, Gt, Lt, GtEq and LtEq,
     * kept as text; for Regex rules it holds the pattern instead.
     */
    private String minValue;
    /**
     * Upper bound, read only by In and NotIn; unparsable text falls back to 1 for decimal checks
     * and Integer.MAX_VALUE for integer and length checks.
     */
    private String maxValue;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @param value 业务异常提示信息文本。
     */
    public void setErrorMessage(String value)
    {
        this.errorMessage = value;
    }

    public int getMinOccurs()
    {
        return minOccurs;
    }

    /**
     * 是否为必填项。0:选填；>=1：必填。
     */
    public void setMinOccurs(int value)
    {
        // Any positive value makes an empty value fail matchValue and makes buildExpression emit
        // only the presence test.
        minOccurs = value;
    }

    /**
     * Maps Error, Warn and Infor to Error, Warning and Note; any other level falls back to Error.
     */
    public MsgLevel getMsgLevel()
    {
        switch (errorLevel)
        {
        case Error:
            return MsgLevel.Error;
        case Warn:
            return MsgLevel.Warning;
        case Infor:
            return MsgLevel.Note;
        }
        return MsgLevel.Error;
    }

    /**
     * Compares every rule setting field by field; id, extra attributes and the cached parsed
     * condition are left out, so two rules with different ids can still be equal. Strings compare
     * null-safe, with null equal only to null.
     */
    public boolean isEquals(SimpleRule other)
    {
        if (other == null)
        {
            return false;
        }
        if (this.minOccurs == other.minOccurs && this.dataType == other.dataType && this.comparator == other.comparator
                && StringUtils.equals(this.errorMessage, other.errorMessage)
                && StringUtils.equals(this.errorText, other.errorText) && this.userEditable == other.userEditable
                && this.errorLevel == other.errorLevel && StringUtils.equals(this.minValue, other.minValue)
                && StringUtils.equals(this.maxValue, other.maxValue)
                && StringUtils.equals(this.getCondition(), other.getCondition()))
        {
            return true;
        }

        return false;
    }

    /**
     * Hook for rules that apply to empty required values; it returns true, so check lets such
     * values pass.
     */
    private boolean checkEmptyValue(String text, MapItemType mapItem, boolean isBaseValue, IXbrlBuilder xbrlBuilder)
    {
        return true;
    }

    /**
     * Returns true when text satisfies the rule. A null mapItem passes at once. Empty text fails
     * only when the value is required and a condition is set; otherwise it passes. Non-empty text
     * is tested by dataType, and any type other than Decimal, Integer and TextLength passes.
     */
    public boolean check(String text, MapItemType mapItem, boolean isBaseValue, IXbrlBuilder xbrlBuilder)
    {
        MutableInteger tmpInt = new MutableInteger();
        if (mapItem == null)
        {
            return true;
        }
        if (StringUtils.isEmpty(text))
        {
            if (this.minOccurs > 0) // required field.
            {
                if (!StringUtils.isEmpty(this.condition))
                {
                    // A required item that has a condition is failed here without the condition
                    // being evaluated.
                    return false;
                }
                return checkEmptyValue(text, mapItem, isBaseValue, xbrlBuilder); // 空白可能也有违反规则的情况。
            }
            return true;
        }
        if (this.dataType == ContentDataType.Any)
        {
            return true;
        }
        if (this.dataType == ContentDataType.Decimal)
        {
            // 检查最大最小值
            BigDecimal bds = BigDecimal.ONE;
            MutableDecimal bd = new MutableDecimal();
            // Text that does not parse as a decimal fails the rule.
            if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(text, bd))
            {
                BigDecimal value = bd.value;
                // A base value is scaled by the item's base scale before being compared with the
                // bounds. Example: text 5 with base scale 10000 is compared as 50000.
                if (isBaseValue && mapItem.getBaseScale().compareTo(BigDecimal.ONE) != 0) // 注意：单位规模。
                {
                    value = value.multiply(mapItem.getBaseScale());
                }
                // Fallbacks when minValue or maxValue do not parse: an In rule with neither bound
                // accepts only values from 0 to 1.
                BigDecimal minBds = BigDecimal.ZERO;
                BigDecimal maxBds = BigDecimal.ONE;
                // bd is reused for the bounds; value already holds the parsed text, so overwriting
                // bd leaves it unchanged.
                if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(minValue, bd))
                {
                    minBds = bd.value;
                }

                if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(maxValue, bd))
                {
                    maxBds = bd.value;
                }

                // In and NotIn use both bounds inclusively; every other comparator uses minBds
                // alone. Example: In with 10 and 100 accepts 10, 55 and 100 and rejects 100.01.
                // None leaves the switch and the method returns true.
                switch (getComparator())
                {
                case In:
                    return (value.compareTo(minBds) >= 0 && value.compareTo(maxBds) <= 0);
                case NotIn:
                    return !(value.compareTo(minBds) >= 0 && value.compareTo(maxBds) <= 0);
                case Eq:
                    return (value.compareTo(minBds) == 0);
                case NotEq:
                    return (value.compareTo(minBds) != 0);
                case Gt:
                    return (value.compareTo(minBds) > 0);
                case Lt:
                    return (value.compareTo(minBds) < 0);
                case GtEq:
                    return (value.compareTo(minBds) >= 0);
                case LtEq:
                    return (value.compareTo(minBds) <= 0);
                default:
                    break;
                }
            }
            else
            {
                return false;
            }
        }
        else if (this.dataType == ContentDataType.Integer)
        {
            // Text that Int32.tryParse rejects fails the rule.
            if (Int32.tryParse(text, tmpInt))
            {
                int value = tmpInt.intValue();
                if (isBaseValue && !BigDecimal.ONE.equals(mapItem.getBaseScale())) // 注意：单位规模。
                {
                    // The scaled value is cut back to int with intValue, which drops any fraction
                    // and keeps only the low 32 bits on overflow. Example: 3 with base scale 0.5
                    // gives 1.5 and is compared as 1.
                    value = new BigDecimal(value).multiply(mapItem.getBaseScale()).intValue();
                }
                
                // Unparsable bounds leave the range open at that end, unlike the 0 and 1 fallbacks
                // of the decimal branch.
                int minBds = Integer.MIN_VALUE;
                int maxBds = Integer.MAX_VALUE;
                if (Int32.tryParse(minValue, tmpInt))
                {
                    minBds = tmpInt.intValue();
                }
                if (Int32.tryParse(maxValue, tmpInt))
                {
                    maxBds = tmpInt.intValue();
                }
                // getComparator reports a missing comparator as None, so such a rule passes.
                switch (getComparator())
                {
                case In:
                    return (value >= minBds && value <= maxBds);
                case NotIn:
                    return !(value >= minBds && value <= maxBds);
                case Eq:
                    return (value == minBds);
                case NotEq:
                    return (value != minBds);
                case Gt:
                    return (value > minBds);
                case Lt:
                    return (value < minBds);
                case GtEq:
                    return (value >= minBds);
                case LtEq:
                    return (value <= minBds);
                default:
                    break;
                }
            }
            else
            {
                return false;
            }
        }
        else if (this.dataType == ContentDataType.TextLength)
        {
            // Length is counted in Java chars, so a character outside the Basic Multilingual Plane
            // counts as two.
            int length = text.length(); // 待验证的文本长度。
            int minBds = Integer.MIN_VALUE;
            int maxBds = Integer.MAX_VALUE;

            if (Int32.tryParse(minValue, tmpInt))
            {
                minBds = tmpInt.intValue();
            }
            if (Int32.tryParse(maxValue, tmpInt))
            {
                maxBds = tmpInt.intValue();
            }

            // Same comparator rules as the numeric branches. Example: In with 1 and 20 accepts any
            // text of 1 to 20 chars.
            switch (getComparator())
            {
            case In:
                return (length >= minBds && length <= maxBds);
            case NotIn:
                return !(length >= minBds && length <= maxBds);
            case Eq:
                return (length == minBds);
            case NotEq:
                return (length != minBds);
            case Gt:
                return (length > minBds);
            case Lt:
                return (length < minBds);
            case GtEq:
                return (length >= minBds);
            case LtEq:
                return (length <= minBds);
            default:
                break;
            }

        }
        // Reached for None or any other comparator not listed, and for data types without a
        // branch.
        return true;
    }

    public ContentDataType getDataType()
    {
        return dataType;
    }

    /**
     * Maps a missing comparator to None so callers can switch on it without a null test.
     */
    public DataTypeComparator getComparator()
    {
        return comparator == null ? DataTypeComparator.None : comparator;
    }

    public String getMaxValue()
    {
        return maxValue;
    }

    public String getMinValue()
    {
        return minValue;
    }

    // //////////////////////////////////////////////////////////////////////////

    private static ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Runs once at class load: prints where Jackson was loaded from and makes the shared mapper
     * omit null properties; a failure is printed to standard error and leaves the mapper's default
     * inclusion.
     */
    static 
    {
        System.out.println("Jackson: " + ObjectMapper.class.getProtectionDomain().getCodeSource().getLocation().toString());
        try
        {
            jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        }
        catch(Throwable e)
        {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Serializes the rule through the shared mapper; when writing fails it prints the stack trace
     * and returns null.
     */
    public String ToJsonString()
    {
        try
        {
            return jsonMapper.writeValueAsString(this);
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shallow copy from Object.clone: the extra attribute map and the cached parsed condition are
     * shared with the original. The class implements Cloneable, so the catch branch is not
     * reached.
     */
    @Override
    public SimpleRule clone()
    {
        try
        {
            return (SimpleRule) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes one empty simpleRule element in the mapping namespace with prefix m. Attributes equal
     * to their defaults are skipped, and the names match those readAttributes accepts, so a
     * written rule reads back with the same settings.
     */
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException
    {
        // All attributes must follow the start element before any other content, which holds
        // because the element gets no children.
        writer.writeStartElement("m", "simpleRule", "http://mapping.excel.org/2012/mapping");

        if (dataType != null)
        {
            writer.writeAttribute("dataType", dataType.toString());
        }
        if (this.comparator != null)
        {
            writer.writeAttribute("comparator", this.comparator.toString());
        }
        // Passes the id field rather than getId, so writing never creates an id.
        MapInfo.writeAttribute(writer, "id", this.id);
        
        if (!StringUtils.isEmpty(minValue))
        {
            writer.writeAttribute("minValue", minValue);
        }
        if (!StringUtils.isEmpty(maxValue))
        {
            writer.writeAttribute("maxValue", maxValue);
        }
        if (this.errorLevel != ErrorLevel.Error)
        {
            writer.writeAttribute("level", errorLevel.toString());
        }
        if (!StringUtils.isEmpty(this.errorText))
        {
            writer.writeAttribute("et", this.errorText);
        }
        if (!StringUtils.isEmpty(this.errorMessage))
        {
            writer.writeAttribute("em", this.errorMessage);
        }
        // condition
        if (!StringUtils.isEmpty(condition))
        {
            writer.writeAttribute("condition", condition);
        }
        
        if (!this.userEditable)
        {
            writer.writeAttribute("uie", "false");
        }
        if (this.minOccurs != 0)
        {
            writer.writeAttribute("minOccurs", Integer.toString(this.minOccurs));
        }
        
        // Unknown attributes kept by readAttributes, the scenario condition among them, are
        // written back under their own names.
        if (this.extraAttributes != null)
        {
            for (java.util.Map.Entry<String, String> ent : this.extraAttributes.entrySet())
            {
                writer.writeAttribute(ent.getKey(), ent.getValue());
            }
        }

        writer.writeEndElement();
    }

    /**
     * Fills the rule from the attributes of a simpleRule element, matched by local name; settings
     * without an attribute keep their current values.
     */
    void readAttributes(XdmElement elmType)
    {
        try
        {
            Node[] attributes = elmType.getAttributes();
            for (Node nd : attributes)
            {
                XdmAttribute attr = (XdmAttribute) nd;
                String name = attr.getLocalName();
                String value = attr.getInnerText();

                if ("dataType".equals(name))
                {
                    // valueOf needs the exact enum constant name; an unknown name throws
                    // IllegalArgumentException, which the DataModelException catch below does not
                    // handle.
                    this.dataType = ContentDataType.valueOf(value);
                }
                else if ("comparator".equals(name))
                {
                    this.comparator = DataTypeComparator.valueOf(value);
                }
                else if ("minValue".equals(name))
                {
                    this.minValue = value;
                }
                else if ("maxValue".equals(name))
                {
                    this.maxValue = value;
                }
                else if ("level".equals(name))
                {
                    this.errorLevel = ErrorLevel.valueOf(value);
                }
                else if ("et".equals(name))
                {
                    errorText = value;
                }
                else if ("em".equals(name))
                {
                    errorMessage = value;
                }
                else if ("uie".equals(name))
                {
                    this.userEditable = !"false".equals(value);
                }
                else if ("minOccurs".equals(name))
                {
                    // A minOccurs value that is not an integer is ignored and the previous value
                    // kept.
                    try
                    {
                        minOccurs = Integer.valueOf(value);
                    }
                    catch (Exception ex)
                    {
                    }
                } 
                else if ("condition".equals(name))
                {
                    // Trimmed so prefix tests such as COMPLEX: and _GBC_ see the first non-blank
                    // character.
                    this.condition = value.trim();
                }
                else if ("id".equals(name))
                {
                    this.id = value;
                } 
                else
                {
                    // Any other attribute is kept so writeContent can echo it; a repeated name
                    // keeps the last value.
                    if (this.extraAttributes == null)
                    {
                        this.extraAttributes = new HashMap<String, String>();
                    }
                    this.extraAttributes.put(name, value);
                }
            }
        }
        catch (DataModelException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Empty input or a parse failure returns null; in the failure case the stack trace is printed
     * first.
     */
    public static SimpleRule FromJsonString(String jsonValue)
    {
        if (!StringUtils.isEmpty(jsonValue))
        {
            try
            {
                return jsonMapper.readValue(jsonValue, SimpleRule.class);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    private String condition;

    public String getCondition()
    {
        return condition;
    }

    /**
     * Sets only the raw text; a ParsedCondition already built by parseCondition stays cached.
     */
    public void setCondition(String condition)
    {
        this.condition = condition;
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * 用于qname的自定义属性存储。
     */
    private Map<String, String> extraAttributes;
    
    /**
     * 场景条件
     */
    @JsonIgnore
    public String getScenarioCondition()
    {
        // The scenario condition lives in the extra attribute named scenario, so it round-trips
        // through readAttributes and writeContent like any unknown attribute.
        if (this.extraAttributes != null)
        {
            return extraAttributes.get("scenario");
        }
        return null;
    }

    public void setScenarioCondition(String value)
    {
        // An empty value creates no map; once the map exists, the value is stored even when empty.
        if (StringUtils.isEmpty(value) && this.extraAttributes == null)
        {
            return;
        }
        if (this.extraAttributes == null)
        {
            this.extraAttributes = new HashMap<String, String>();
        }
        this.extraAttributes.put("scenario", value);
    }
    
    // //////////////////////////////////////////////////////////////////////////////

    private String id;
    
    /**
     * Generates an id on first request: C followed by a random UUID's 32 hex digits with the
     * dashes removed. The getter therefore changes state, and writeContent emits the id from then
     * on.
     */
    @JsonIgnore
    public String getId()
    {
        if (StringUtils.isEmpty(this.id))
        {
            this.id = "C" + UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    /**
     * 主要是用于将简单规则转换为复杂规则，处理复杂condition的场景。
     */
    public ComplexRule asCopmlexRule(MapItemType item)
    {
        // Builds a ComplexRule that shares this rule's id and message level.
        ComplexRule rule = new ComplexRule();
        rule.setId(this.getId());
        rule.setMsgLevel(this.getMsgLevel());
        // A condition starting with COMPLEX:, in any letter case, becomes a precondition holding
        // the rest of the text; other conditions are not carried over.
        if (!StringUtils.isEmpty(this.getCondition()) && StringUtils.startsWithIgnoreCase(this.getCondition(), "COMPLEX:"))
        {
            String cond = this.getCondition().substring("COMPLEX:".length());
            Precondition pdtion = new Precondition();
            pdtion.setExpression(cond);
            rule.addPrecondition(pdtion);
        }

        BooleanHolder requiredField = new BooleanHolder();
        // The rule is returned only when buildExpression yields an expression, which becomes its
        // description; otherwise the result is null.
        String expr = this.buildExpression(item, rule, requiredField);
        if (expr != null)
        {
            rule.description = expr;
            return rule;
        }
     
        return null;
    }
    
    /**
     * Builds a test over the item's variable $name and sets rule.caption to errorMessage or to the
     * item text plus a fixed suffix. Returns null for a null item, for Any, for an empty optional
     * Regex pattern, for a pattern that fails to compile and for any type without a branch.
     */
    private String buildExpression(MapItemType mapItem, ComplexRule rule, BooleanHolder requiredField)
    {
        MutableInteger intValue = new MutableInteger();
        String propName = null;
        if (mapItem != null)
        {
          StringBuilder sb = new StringBuilder(); 
          propName = "$" + mapItem.getName();
          // requiredExpr is true when the variable is present and not an empty string; the bound
          // tests below run only under it, so an empty optional value passes through the else
          // true() part.
          sb.append("not(empty( " + propName + ") or string-length(" + propName + ") eq 0 ) ");
          String requiredExpr = sb.toString();
          // A required item gets only the presence test, even when bounds are also set; Regex is
          // excluded so its pattern still applies.
          if (this.minOccurs > 0 && this.dataType != ContentDataType.Regex)
          {
              rule.caption = StringUtils.isEmpty(this.errorMessage) ? (mapItem.toString() + "必填") : this.errorMessage;
              return requiredExpr;
          }
          else if (this.dataType == ContentDataType.Any)
          {
              return null;
          }
          else if (this.dataType == ContentDataType.Decimal || this.dataType == ContentDataType.Integer)
          {
              sb.setLength(0);
              sb.append("if (" + requiredExpr + ") then (");
              // Integer rules also compare as xs:decimal. Example: In with 10 and 100 on item A
              // gives if (not(empty( $A) or string-length($A) eq 0 ) ) then (xs:decimal($A) ge 10
              // and xs:decimal($A) le 100 ) else true().
              String propValue = "xs:decimal(" + propName + ")";

              // 检查最大最小值
              MutableDecimal bd = new MutableDecimal();
              
              // Same fallbacks as check, 0 and 1 when the bounds do not parse; the item's base
              // scale is not applied in the expression.
              BigDecimal minBds = BigDecimal.ZERO;
              BigDecimal maxBds = BigDecimal.ONE;
              if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(minValue, bd))
              {
                  minBds = bd.value;
              }
              if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(maxValue, bd))
              {
                  maxBds = bd.value;
              }

              // NotIn is written as lt min or gt max, the negation of In; None and other
              // comparators emit true().
              switch (this.comparator)
              {
              case In:
                  sb.append(propValue + " ge " + minBds + " and " + propValue + " le " + maxBds);
                  break;
              case NotIn:
                  sb.append(propValue + " lt " + minBds + " or " + propValue + " gt " + maxBds);
                  break;
              case Eq:
                  sb.append(propValue + " eq " + minBds);
                  break;
              case NotEq:
                  sb.append(propValue + " ne " + minBds);
                  break;
              case Gt:
                  sb.append(propValue + " gt " + minBds);
                  break;
              case Lt:
                  sb.append(propValue + " lt " + minBds);
                  break;
              case GtEq:
                  sb.append(propValue + " ge " + minBds);
                  break;
              case LtEq:
                  sb.append(propValue + " le " + minBds);
                  break;
              default:
                  sb.append(" true() ");
                  break;
              }
              
              rule.caption = StringUtils.isEmpty(this.errorMessage) ? (mapItem.toString() + "不满足有效性检查") : this.errorMessage;
              sb.append(" ) else true()");
              return sb.toString();
              
            }
            else if (this.dataType == ContentDataType.TextLength)
            {
                // Length bounds fall back to the int extremes, which are then written into the
                // expression as plain numbers.
                String varName = "string-length(" + propName + ")";
                sb.setLength(0);
                sb.append("if (" + requiredExpr + ") then (");
    
                int minBds = Integer.MIN_VALUE;
                int maxBds = Integer.MAX_VALUE;
                if (Int32.tryParse(minValue, intValue))
                {
                    minBds = intValue.intValue();
                }
                if (Int32.tryParse(maxValue, intValue))
                {
                    maxBds = intValue.intValue();
                }
    
                switch (this.comparator)
                {
                case In:
                    sb.append(varName + " ge " + minBds + " and " + varName + " le " + maxBds);
                    break;
                case NotIn:
                    sb.append(varName + " lt " + minBds + " or " + varName + " gt " + maxBds);
                    break;
                case Eq:
                    sb.append(varName + " eq " + minBds);
                    break;
                case NotEq:
                    sb.append(varName + " ne " + minBds);
                    break;
                case Gt:
                    sb.append(varName + " gt " + minBds);
                    break;
                case Lt:
                    sb.append(varName + " lt " + minBds);
                    break;
                case GtEq:
                    sb.append(varName + " ge " + minBds);
                    break;
                case LtEq:
                    sb.append(varName + " le " + minBds);
                    break;
                default:
                    sb.append(" true() ");
                    break;
                }
                
                rule.caption = StringUtils.isEmpty(this.errorMessage) ? (mapItem.toString() + "长度不符合要求") : this.errorMessage;
                sb.append(" ) else true()");
                return sb.toString();
            } 
            else if (this.dataType == ContentDataType.Regex)
            {
                // Regex rules keep their pattern in minValue.
                String pattern = this.minValue;
                if (StringUtils.isEmpty(pattern))
                {
                    if (this.minOccurs > 0)
                    {
                        rule.caption = StringUtils.isEmpty(this.errorMessage) ? (mapItem.toString() + "必填") : this.errorMessage;
                        return requiredExpr;
                    }
                    return null;
                }
                try
                {
                    // Compiles only to reject a malformed pattern; on failure the stack trace is
                    // printed and the method returns null.
                    Pattern.compile(pattern); // 仅检查格式是否正确。
                    rule.caption = StringUtils.isEmpty(this.errorMessage) ? (mapItem.toString() + "格式错误") : this.errorMessage;
    
                    sb.setLength(0);
                    sb.append("if (" + requiredExpr + ") then (");
                    // XPath matches succeeds when the pattern is found anywhere in the value
                    // unless it is anchored, whereas matchValue uses Matcher.matches, which needs
                    // the whole value to match.
                    sb.append(" matches(" + propName + ", '" + pattern + "')");
                    sb.append(" ) else true()");
                    return sb.toString();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
  
    /**
     * 仅判断值本身，不涉及科目
     */
    boolean matchValue(String fieldValue, MapItemType mapItem, boolean isBaseValue, SimpleRuleExecutor executor)
    {
        // Tests fieldValue on its own. Unlike check, an empty required value fails here whatever
        // the condition, Decimal and Integer both compare as BigDecimal without rounding to int,
        // and Regex rules are tested.
        MutableInteger tmpInt = new MutableInteger();
        if (mapItem == null)
        {
            return true;
        }
      
        if (StringUtils.isEmpty(fieldValue))
        {
            if (this.minOccurs > 0) // required field.
            {
                return false;
            }
            return true;
        }
        if (this.dataType == ContentDataType.Any)
        {
            return true;
        }
        // Integer rules share the decimal path here, with the same 0 and 1 fallbacks for
        // unparsable bounds.
        if (this.dataType == ContentDataType.Decimal || this.dataType == ContentDataType.Integer)
        {
            // 检查最大最小值
            BigDecimal bds = BigDecimal.ONE;
            MutableDecimal bd = new MutableDecimal();
            if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(fieldValue, bd))
            {
                BigDecimal value = bd.value;
                if (isBaseValue && mapItem.getBaseScale().compareTo(BigDecimal.ONE) != 0) // 注意：单位规模。
                {
                    value = value.multiply(mapItem.getBaseScale());
                }
                BigDecimal minBds = BigDecimal.ZERO;
                BigDecimal maxBds = BigDecimal.ONE;
                if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(minValue, bd))
                {
                    minBds = bd.value;
                }

                if (net.obsavex.xbrl.excel.utils.Decimal.tryParse(maxValue, bd))
                {
                    maxBds = bd.value;
                }

                switch (this.comparator)
                {
                case In:
                    return (value.compareTo(minBds) >= 0 && value.compareTo(maxBds) <= 0);
                case NotIn:
                    return !(value.compareTo(minBds) >= 0 && value.compareTo(maxBds) <= 0);
                case Eq:
                    return (value.compareTo(minBds) == 0);
                case NotEq:
                    return (value.compareTo(minBds) != 0);
                case Gt:
                    return (value.compareTo(minBds) > 0);
                case Lt:
                    return (value.compareTo(minBds) < 0);
                case GtEq:
                    return (value.compareTo(minBds) >= 0);
                case LtEq:
                    return (value.compareTo(minBds) <= 0);
                default:
                    break;
                }
            }
            else
            {
                return false;
            }
        }
        else if (this.dataType == ContentDataType.TextLength)
        {
            int length = fieldValue.length(); // 待验证的文本长度。
            int minBds = Integer.MIN_VALUE;
            int maxBds = Integer.MAX_VALUE;
            if (Int32.tryParse(minValue, tmpInt))
            {
                minBds = tmpInt.intValue();
            }
            if (Int32.tryParse(maxValue, tmpInt))
            {
                maxBds = tmpInt.intValue();
            }

            switch (this.comparator)
            {
            case In:
                return (length >= minBds && length <= maxBds);
            case NotIn:
                return !(length >= minBds && length <= maxBds);
            case Eq:
                return (length == minBds);
            case NotEq:
                return (length != minBds);
            case Gt:
                return (length > minBds);
            case Lt:
                return (length < minBds);
            case GtEq:
                return (length >= minBds);
            case LtEq:
                return (length <= minBds);
            default:
                break;
            }
        }
        else if (this.dataType == ContentDataType.Regex)
        {
            // An empty pattern accepts every value.
            String pattern = this.minValue;
            if (StringUtils.isEmpty(pattern))
            {
                return true;
            }
            try
            {
                Pattern p = Pattern.compile(pattern);

                // Patterns that literally contain [；;] or (；|;) are read as list patterns: the
                // value is split on full-width and ASCII semicolons and each piece must match in
                // full with a full-width semicolon appended. Example: A;B is tested as A； and then
                // B；.
                if (pattern.contains("[；;]")  || pattern.contains("(；|;)"))
                {
                    // StringUtils.split drops empty pieces, so a value made only of separators
                    // yields no items and fails.
                    String[] items = StringUtils.split(fieldValue, "；;");
                    if (items.length == 0)
                    {
                        return false;
                    }
                    for(String item : items)
                    {
                        // Pieces longer than 400 chars are printed to standard output, with the
                        // builder's default identifier when a builder is present, before being
                        // matched.
                        if (item != null && item.length() > 400)
                        {
                            if (executor != null && executor.getXbrlBuilder() != null)
                            {
                                System.out.println("FUND_CODE:" + executor.getXbrlBuilder().getDefaultIdentifier());
                            }
                            System.out.println(pattern);
                            System.out.println(item);
                        }
                        if (!p.matcher(item + "；").matches())
                        {
                            return false;
                        }
                    }
                    return  true;
                }

                if (fieldValue != null && fieldValue.length() > 400)
                {
                    if (executor != null && executor.getXbrlBuilder() != null)
                    {
                        System.out.println("FUND_CODE:" + executor.getXbrlBuilder().getDefaultIdentifier());
                    }
                    System.out.println(pattern);
                    System.out.println(fieldValue);
                }
                // Matcher.matches requires the whole value to match, not a substring of it.
                return p.matcher(fieldValue).matches();
            }
            catch (Throwable e)
            {
                // A pattern that fails to compile is printed and the value then passes through the
                // final return true.
                e.printStackTrace();
            }

        }
        return true;

    }

    
    /**
     * Parsed form of a condition such as $A01 in ('0804','0805'): the target item name, the
     * comparison, the listed values, and whether an empty quoted value was listed.
     */
    static class ParsedCondition
    {
        String targetName;
        ConditionCmpType cmpType;
        /**
         * Filled once during parsing; order is not kept and duplicate values collapse into one.
         */
        final Set<String> values = new HashSet<String>();
        /**
         * Set when the condition lists an empty quoted value, so an empty target value counts as
         * listed.
         */
        boolean allowEmpty = false;
        /**
         * Set when parseCondition cannot find every part or finds an unusable comparison or name.
         */
        boolean invalid;
        
        IMapInfo mapInfo;
        
        @Override
        public String toString()
        {
            return targetName + " " + cmpType + " "  + values.toString();
        }
        
        /**
         * When the literal value contains is listed, the test switches to substrings: v matches if
         * it includes any listed value, the word contains included. Otherwise v must equal a
         * listed value exactly.
         */
        private boolean matchesAny(String v)
        {
            if (this.values.contains("contains"))
            {
                // contains 特殊语法处理
                for (String ss : this.values)
                {
                    if (v.indexOf(ss) >= 0)
                    {
                        return true;
                    }
                }
                return false;
            }
            return this.values.contains(v);
        }
        /**
         * Tests a target value after trimming, with null read as empty. For In and In2 a non-empty
         * value must be listed, and an empty one passes only when nothing is listed or an empty
         * value was listed. NotIn and NotIn2 return the opposite in every case. Example: with
         * values {0804}, 0804 passes In and an empty value passes NotIn. Any other comparison
         * fails.
         */
        boolean matches2(String v)
        {
            if (v == null)
            {
                v = "";
            }
            else 
            {
                v = v.trim();
            }
            switch (this.cmpType)
            {
            case In:
            case In2:
                if (!StringUtils.isEmpty(v)) 
                {
                    return this.matchesAny(v);
                } 
                else
                {
                    if (this.values.size() == 0 || this.allowEmpty) 
                    {
                        return true;
                    } 
                    else
                    {
                        return false;
                    }
                }
            case NotIn:
            case NotIn2:
                if (!StringUtils.isEmpty(v))
                {
                    if (this.values.size() == 0) 
                    {
                        return true;
                    }
                    else 
                    {
                        return !this.matchesAny(v);
                    }
                }
                else 
                {
                    if (this.values.size() == 0 || this.allowEmpty) 
                    {
                        return false;
                    }
                    else 
                    {
                        return true;
                    }
                }
            default:
                return false;
            }
        }
    }
    
    
    
    /**
     * Parses the condition once and caches the result, so later calls return the same object, an
     * invalid one included. Returns null while the condition is empty and nothing was cached.
     */
    ParsedCondition parseCondition()
    {
        if (this.parsedCondition == null && !StringUtils.isEmpty(this.condition))
        {
            ParsedCondition pc = new ParsedCondition();
            this.parsedCondition = pc;
            
            int nameStart = -1;
            int nameEnd = -1;
            int cmpStart = -1;
            int cmpEnd = -1;
            int valuesStart = -1;
            int valuesEnd = -1;
            
            int i = -1;
            int ix = -1;
            String ps; // part value
            
            // 预处理
            if (this.condition.startsWith("_GBC_"))
            {
                // A condition starting with _GBC_ gets a leading $ so the scan finds the name;
                // this changes the stored condition, which writeContent then emits.
                this.condition = "$" + this.condition;
            }
            ///////////////////////////////////////////////////////////////////////////////
            // 解析
            for(int cp = 0, cplen = this.condition.length(); cp < cplen; cp ++)
            {
                // The scan records where the name starts, where it ends (the first space after it,
                // which also starts the comparison), and the first ( and ) around the value list.
                // Example: $A01 in ('0804','') gives name A01, comparison in and value text
                // '0804',''.
                char ch = this.condition.charAt(cp);
                
                // Each $ restarts the name, so a later $ moves nameStart.
                if (ch == '$') // 1、科目开始
                {
                    nameStart = cp + 1;
                    continue;
                }
                if (ch == ' ') 
                {
                    if (nameEnd == -1 && nameStart != -1)
                    {
                        nameEnd = cp;
                        if (cmpStart == -1)
                        {
                            cmpStart = cp + 1; 
                        }
                    }
                }
                
                if (ch == '(') 
                {
                    if (valuesStart == -1) // 找到第一个开始括号。
                    {
                        valuesStart = cp + 1;
                        cmpEnd = cp;
                    }
                }
                if (ch == ')') 
                {
                    if (valuesEnd == -1) // 找到第一个结束括号。
                    {
                        valuesEnd = cp;
                    }
                }

            }
            
            // Any missing marker makes the condition invalid; the invalid object is still cached
            // and returned.
            if (nameStart == -1 || nameEnd == -1 
                    || cmpStart == -1 || cmpEnd == -1 
                        || valuesStart == -1 || valuesEnd == -1)
            {
                pc.invalid = true;
                logger.error("SimpleRule.condition error:  " + this.condition);
                return this.parsedCondition;
            }
            
               
            ///////////////////////////////////////
            pc.targetName = this.condition.substring(nameStart, nameEnd).trim();
            // ConditionCmpType.parse reads the text between the name and the opening parenthesis;
            // a result of None is treated as invalid further down.
            pc.cmpType = ConditionCmpType.parse(this.condition.substring(cmpStart, cmpEnd).trim());
            ps = this.condition.substring(valuesStart, valuesEnd);
            
            // '不带单引号的0804,0805和0106'
            if (ps.contains("\"") || ps.contains("'"))
            {
                // Quoted form: a quote opens a value when none is open, only the same quote char
                // closes it, and the other quote char becomes part of the value. Text outside
                // quotes, such as commas and spaces, is skipped, and an empty pair sets allowEmpty
                // instead of adding a value. Example: '0804', "a'b" gives 0804 and a'b.
                boolean qs = false;
                char quoteChar = '"';
                StringBuilder sb = new StringBuilder();
                for(ix = 0, i = ps.length(); ix < i; ix ++)
                {
                    char ch = ps.charAt(ix);
                    if (ch == '\'' || ch == '"') 
                    {
                        if (ix == 0 || !qs) 
                        {
                            qs = true;
                            quoteChar = ch;
                            sb.setLength(0);
                        }
                        else 
                        {
                            if (qs) 
                            {
                                if (ch == quoteChar) 
                                {
                                    qs = false;
                                    if (sb.length() > 0) 
                                    {
                                        pc.values.add(sb.toString());
                                        sb.setLength(0);
                                    }
                                    else 
                                    {
                                        pc.allowEmpty = true;
                                    }
                                }
                                else 
                                {
                                    sb.append(ch);
                                }
                            }
                            
                        }
                    }
                    else 
                    {
                        if (qs) 
                        {
                            sb.append(ch);
                        }
                    }
                }
            }
            else 
            {
                // Unquoted form: split on commas with empty pieces dropped and no trimming, so
                // 0804, 0805 keeps the leading space in the second value.
                String[] sps = StringUtils.split(ps, ',');
                for(String s : sps)
                {
                    pc.values.add(s);
                }
            }
            
            
            // A name that is empty after trimming or an unknown comparison marks the parsed
            // condition invalid.
            if (pc.cmpType == ConditionCmpType.None || StringUtils.isEmpty(pc.targetName))
            {
                pc.invalid = true;
                logger.error("SimpleRule.condition error:  " + this.condition);
            }
        }
        return parsedCondition;
    }
    /**
     * Cache filled by parseCondition and returned on later calls; clone shares it with the copy.
     */
    private ParsedCondition parsedCondition;
    
}
