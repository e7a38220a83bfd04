/*
 * Holds one precondition of a mapping: its id, test expression, description, error level and an
 * optional reference to another precondition's expression. readAttributes fills it from XML
 * attributes, and writeContent writes it back as an m:precondition element. Copies of it can be
 * compared with isSameContent or synced with syncFrom. rename compiles the expression, collects
 * the FormulaVar names found in the map and rewrites them in the text. getEffectiveExpression
 * resolves the reference by searching the preconditions of the container and its ancestors.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.report.IExpression;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

//前提条件
public class Precondition implements Cloneable {
	public String getId() {
		return this.conditionId;
	}
	
	/**
	 * super.clone makes a shallow copy, so the copy shares the compiled expression and container
	 * with this object; null is returned if cloning throws.
	 */
	@Override
	public Precondition clone() {
		try {
			return (Precondition) super.clone();
		}catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies expression, description, level and reference but keeps this object's id and
	 * container; the result is always true.
	 */
	public boolean syncFrom(Precondition p) {
		this.expression = p.expression;
		this.description = p.description;
		this.level = p.getLevel();
		this.reference = p.reference;
		
		return true;
	}
	
	String description;
	
	public CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}

	public void setCompiledExpression(CompiledExpression compiledExpression) {
		this.compiledExpression = compiledExpression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	ErrorLevel getLevel() {return level;};
	
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m", "precondition", "http://mapping.excel.org/2012/mapping");
		
		// Level is written only when it is not None, which is the field's default, so an element
		// without a level reads back as None.
		MapInfo.writeAttribute(writer, "id", conditionId);
		MapInfo.writeAttribute(writer, "desc", description);
		MapInfo.writeAttribute(writer, "test", expression);
		MapInfo.writeAttribute(writer, "ref", reference);

		if (getLevel() != ErrorLevel.None) {
			MapInfo.writeAttribute(writer, "level", level.toString());
		}
		
		writer.writeEndElement();
	}
	
	/**
	 * Unknown attribute names are ignored; a level value must be an exact ErrorLevel constant
	 * name, because it goes through valueOf.
	 */
	void readAttributes(XdmNode node) {
		try {
			for (Node n : node.getAttributes()) {
				XdmAttribute a = (XdmAttribute) n;
				String name = a.getLocalName();
				String value = a.getInnerText();

				if ("test".equals(name)) {
					expression = value;
				} else if ("ref".equals(name)) {
					reference = value;
				} else  if ("id".equals(name)) {
					this.conditionId = value;
				} else   if ("level".equals(name)) {
					this.level = ErrorLevel.valueOf(value);
				}else   if ("desc".equals(name)) {
					this.description = value;
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取表达式
	 */
	@JsonProperty("expr")
	public String getExpression()
	{
		return this.expression;
	}

	/**
	 * 判断内容是否相同
	 */
	boolean isSameContent(Precondition destination)
    {
		if (destination == null)
			return false;
				
		// Compares the five persisted values, and StringUtils.equals treats two nulls as equal;
		// container, note and compiledExpression take no part.
		if (StringUtils.equals(conditionId, destination.conditionId)
				&& StringUtils.equals(reference, destination.reference)
				&& StringUtils.equals(description, destination.description)
				&& StringUtils.equals(expression, destination.expression)
				&& this.level == destination.level)
			return true;
		
		return false;
	}
	
	/**
	 * Walks the expression tree depth first; a FormulaVar node's rename is collected in found and
	 * its subtree is not visited.
	 */
	void replaceVariables(IExpression n, Map<String, String> map, Map<String, String> found) {
		for (IExpression c : n.getChildren()) {
			if (c instanceof FormulaVar) {
				FormulaVar fv = (FormulaVar) c;
				String newName = map.get(fv.getName());
				if (newName != null) {
					// Collected here and replaced together afterwards.
					found.put(fv.getName(), newName);
				}
				continue;
			}
			
			if (c.getChildren() != null) {
				replaceVariables(c, map, found);
			}
		}
	}
	
	/**
	 * Replaces whole names only, not parts of longer names, all in one pass, so a new name that
	 * equals another old name is not renamed again.
	 */
	static String replaceNames(String text, Map<String, String> names) {
		// Example: with names {a→b, b→c} and text "a+b", one alternation matches "a" and "b"
		// separately and gives "b+c" rather than "c+c".
		if (text == null || names.isEmpty()) {
			return text;
		}
		StringBuilder alternatives = new StringBuilder();
		for (String name : names.keySet()) {
			alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(name));
		}
		// The lookarounds reject a match that has a letter, digit, underscore or dot before or
		// after it, so renaming x leaves x1, ab.x and x.y untouched.
		Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}_.])(?:" + alternatives + ")(?![\\p{L}\\p{N}_.])").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement makes any $ or backslash in a new name literal instead of a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(names.get(m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Recompiles the current expression and renames each variable found in the map; any failure is
	 * printed and leaves the expression unchanged.
	 */
	public void rename(Map<String, String> map) {
		try {
			// Parses the stored text rather than getEffectiveExpression, so an expression reached
			// through reference is not renamed here; the root's direct children get the same
			// FormulaVar test as replaceVariables.
			CompiledExpression expression = Parser.Compile(this.getExpression());
			Map<String, String> found = new HashMap<String, String>();
			if (expression.getChildren() != null) {
				for (IExpression expr : expression.getChildren()) {
					if (expr instanceof FormulaVar) {
						FormulaVar fv = (FormulaVar) expr;
						String newName = map.get(fv.getName());
						if (newName != null) {		
							found.put(fv.getName(), newName);
						}
						continue;
					}
					
					
					if (expr.getChildren() != null) {
						replaceVariables(expr, map, found);
					}
				}
			}
			// The text is rewritten rather than the tree, which keeps the original spacing; the
			// compiledExpression field stays as it was.
			this.expression = replaceNames(this.expression, found);
		}catch (Exception e) {	
			e.printStackTrace();
		}
	}

	/**
	 * 获取实际的表达式
	 */
	public String getEffectiveExpression()
	{
		// Walks up from container through getParent for at most 19 levels. It returns the first
		// non-empty expression of a precondition whose id equals reference, and otherwise returns
		// this object's own expression.
		if (!StringUtils.isEmpty(reference) && container != null) {
			IMapInfo mapInfo = container instanceof IMapInfo ? (IMapInfo) container : null;
			
			int depth = 0;		
			while (mapInfo != null && ++ depth < 20) {
				IConditionContainer cc = mapInfo instanceof IConditionContainer ?
						(IConditionContainer) mapInfo : null;
				
				if (cc != null && cc.getPreconditions() != null) {
					for (Precondition p : cc.getPreconditions()) {
						if (p != null && StringUtils.equals(p.getId(), reference)
								&& !StringUtils.isEmpty(p.expression)) {
							return p.expression;
						}
					}
				}
				
				mapInfo = mapInfo.getParent();
			}
		}
		
		return expression;
	}
	
	private String conditionId;
	/**
	 * The starting point of the reference search in getEffectiveExpression; nothing in this class
	 * sets it.
	 */
	IConditionContainer container;
	
    // 条件表达式
    String expression;

    // 注释
    String note;

    CompiledExpression compiledExpression;
    
    /**
     * None by default, and in that case writeContent omits the level attribute.
     */
    private ErrorLevel level = ErrorLevel.None;
    
    String reference;  //引用其它 Precondition 的表达式
}
