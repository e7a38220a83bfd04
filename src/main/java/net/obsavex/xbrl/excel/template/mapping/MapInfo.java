/*
 * Models one node of a tree that maps named Excel ranges to mapping entries, with the shared
 * behaviour of every node kind. Each node keeps a parent link and a lazily created child list. It
 * holds a primary key action and code, plus extra actions kept as JSON text (otherKeyActionsRaw)
 * and parsed on demand. XML attributes are read into those fields, and any other attribute goes
 * into a map that can be written back out. computeXY resolves each child's named range on the
 * parent's sheet, checks that the parent contains it, recurses into the child, then calls offset
 * with the parent range.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.SheetInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

public abstract class MapInfo implements IMapInfo {
	private static final Logger log = LoggerFactory.getLogger(MapInfo.class);

	public MapInfo(WorkbookMapping doc) {
		ownerWorkbook = doc;
	}

	/**
	 * Returns true when the value matches the primary action or any parsed extra action; a null
	 * value is always false.
	 */
	public boolean hasKeyAction(KeyActionType value) {
		if (null != value) {
			if (getKeyAction() == value) {
				return true;
			} else {
				for (DefaultKeyAction action : getOtherActions()) {
					if (action.getKeyAction() == value) {
						return true;
					}
				}
				return false;
			}
		} else {
			return false;
		}
	}

	public KeyActionType getKeyAction() {
		// A stored null reads as None, so callers of this getter never see null, even after
		// setKeyAction(null).
		return keyAction == null ? KeyActionType.None : keyAction;
	}

	public void setKeyAction(KeyActionType value) {
		keyAction = value;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(String value) {
		// Empty input is stored as null; anything else is trimmed, e.g. " A1 " becomes "A1", and
		// whitespace-only text becomes "".
		keyCode = StringUtils.isEmpty(value) ? null : value.trim();
	}

	public String getKeyActionTitle() {
		return keyActionTitle;
	}

	public void setKeyActionTitle(String value) {
		keyActionTitle = value;
	}

	@JsonIgnore
	public DefaultKeyAction[] getOtherActions() {
		// Parses the JSON text once and caches the result; setters that replace the text reset the
		// cache so the next call reparses.
		if (parsedOtherActions == null) {
			parsedOtherActions = DefaultKeyAction.parse(otherKeyActionsRaw);
		}
		return parsedOtherActions;
	}

	KeyActionType keyAction = KeyActionType.None;
	String keyCode;
	String keyActionTitle;
	String otherKeyActionsRaw;
	private DefaultKeyAction[] parsedOtherActions;

	public void setOtherKeyActionsRaw(String value) {
		otherKeyActionsRaw = value;
		// Drops the cached array so it cannot go stale against the new text.
		parsedOtherActions = null;
	}

	@JsonIgnore
	public String getOtherKeyActionsRaw() {
		return otherKeyActionsRaw;
	}

	public void addOtherKeyAction(DefaultKeyAction info) {
		if (info == null)
			return;
		// The raw JSON is what gets stored, so the new action is appended to the parsed array,
		// serialized back and the cache cleared.
		otherKeyActionsRaw = DefaultKeyAction.toJsonString(ArrayUtil.append(getOtherActions(), info, DefaultKeyAction.class));
		parsedOtherActions = null;
	}

	/**
	 * Checks the primary action first, then returns the code of the first extra action of that
	 * type, or null if none matches.
	 */
	public String getKeyCode(KeyActionType keyActionType) {
		if (getKeyAction() == keyActionType) {
			return getKeyCode();
		}

		DefaultKeyAction[] acts = getOtherActions();
		if (acts != null && acts.length > 0) {
			for (DefaultKeyAction action : acts) {
				if (action != null && keyActionType == action.getKeyAction()) {
					return action.getKeyCode();
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Default writes nothing; node kinds with content override it.
	 */
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {

	}

	public MapType getMapType() {
		return MapType.None;
	}

	static final String[] emptyStopWords = new String[0];
	static final String emptyText = "";

	@JsonIgnore
	public String[] getStopWords() {
		return emptyStopWords;
	}

	public String getPrimaryConcept() {
		return emptyText;
	}

	/**
	 * Stays null until the first appendChild, so callers must handle a null list as "no children".
	 */
	List<IMapInfo> children;

	public List<IMapInfo> getChildren() {
		return children;
	}

	public void appendChild(IMapInfo child) {
		// Detaching from the old parent first keeps a node in one child list only; moving a child
		// from A to B removes it from A's list.
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}
		if (children == null) {
			children = new ArrayList<>();
		}
		child.setParent(this);
		children.add(child);
	}

	public void addRange(Iterable<IMapInfo> rangeList) {
		for (IMapInfo range : rangeList) {
			appendChild(range);
		}
	}

	public boolean removeChild(IMapInfo child) {
		// The parent link is cleared even when the child is not in this list.
		child.setParent(null);
		if (children != null)
			return children.remove(child);
		else
			return false;
	}

	/**
	 * The base node only recurses; subclasses holding ranges clear their own.
	 */
	public void clearRanges() {
		if (children != null) {
			for (IMapInfo child : children) {
				child.clearRanges();
			}
		}
	}

	abstract void readContent(XdmNode r) throws DataModelException;

	public IMapInfo parent;

	protected XlRange _xyRange;

	public XlRange getXyRange() {
		return _xyRange;
	}

	/**
	 * Stores currRange as this node's range, then resolves each child by name on the same sheet. A
	 * missing name or a range the parent does not contain is logged and sets the result to false,
	 * and the loop goes on with the remaining children.
	 */
	public boolean computeXY(IBuilder builder, XlRange currRange) {
		_xyRange = currRange;
		boolean valid = true;
		if (getChildren() == null)
			return valid;
		Sheet sheet = _xyRange.getCellRange().getWorkSheet();
		for (IMapInfo child : getChildren()) {
			String rangeName = child.getName();
			Range first = builder.getRange(sheet, rangeName);
			if (first == null) {
				log.error("获取不到Sheet[" + sheet.getSheetName() + "]中相应单元格：" + rangeName);
				valid = false;
				continue;
			}

			XlRange range = XlRange.create(first);

			if (_xyRange.contains(range)) {
				// The child recurses before its range is offset, so its own containment checks use
				// the range as created from the name lookup.
				child.computeXY(builder, range);
				range.offset(_xyRange);
			} else {
				log.error("获取不到Sheet[" + sheet.getSheetName() + "]中父节点不包含子节点：" + rangeName);
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * 用标签来计算坐标偏移量，减少POI 访问名称次数
	 */
	public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
		return computeXYWithContext(builder, ctx);
	}

	/**
	 * sheetInfo is not used; this behaves like the two-argument overload.
	 */
	public boolean computeXY(IBuilder builder, XlRangeContext ctx, SheetInfo sheetInfo) {
		return computeXYWithContext(builder, ctx);
	}

	private boolean computeXYWithContext(IBuilder builder, XlRangeContext context) {
		// A range already recorded in the context wins; otherwise the caller's context.currRange
		// is taken as this node's range.
		XlRange parentRange = context.getXlRange(this);
		if (parentRange == null)
			parentRange = context.currRange;
		boolean valid = true;
		try {
			if (getChildren() == null)
				return valid;
			Sheet sheet = parentRange.getCellRange().getWorkSheet();
			for (IMapInfo child : getChildren()) {
				String rangeName = child.getName();
				Range first = builder.getRange(sheet, rangeName);
				if (first == null) {
					log.error("获取不到Sheet[" + sheet.getSheetName() + "]中相应单元格：" + rangeName);
					valid = false;
					continue;
				}

				XlRange range = XlRange.create(first);

				if (parentRange.contains(range)) {
					// currRange is set before recursing so the child falls back to its own range
					// if the context has none recorded for it.
					context.currRange = range;
					child.computeXY(builder, context);
					range.offset(parentRange);
					// The offset child range is recorded so later lookups of this child get it
					// from the context.
					context.putXY(child, range);
				} else {
					log.error("获取不到Sheet[" + sheet.getSheetName() + "]中父节点(" + getName() + ")不包含子节点：" + rangeName);
					valid = false;
				}
			}
		} catch (Exception e) {
			// Any exception is printed and the validity gathered so far is returned.
			e.printStackTrace();
		}
		return valid;
	}

	/**
	 * A node never contains itself. Both ranges are looked up by name in the active workbook, and
	 * any exception during lookup or comparison yields false.
	 */
	public boolean rangeContain(IMapInfo anotherMapInfo) {
		if (this == anotherMapInfo)
			return false;
		try {
			Workbook ws = ownerWorkbook.getActiveWorkbook();
			Range source = RangeUtils.getRange(ws, this.name);
			Range other = RangeUtils.getRange(ws, anotherMapInfo.getName());
			return source.contains(other);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The base node only forwards the name to its children.
	 */
	public void addTraceFunction(String functionName) {
		if (children != null) {
			for (IMapInfo child : children) {
				child.addTraceFunction(functionName);
			}
		}
	}

	public void removeTraceFunction() {

	}

	@JsonIgnore
	SheetMapping getSheetMapping() {
		// Starts from the parent, so a SheetMapping never finds itself.
		IMapInfo info = parent;
		while (info != null) {
			SheetMapping entity = info instanceof SheetMapping ? (SheetMapping) info : null;
			if (entity != null) {
				return entity;
			}
			info = info.getParent();
		}
		return null;
	}

	WorkbookMapping ownerWorkbook;

	@JsonIgnore
	public WorkbookMapping getOwnerDocument() {
		// Returns the cached owner, or walks the ancestors and caches the first WorkbookMapping
		// found; null if there is none.
		if (ownerWorkbook != null)
			return ownerWorkbook;
		IMapInfo info = getParent();
		while (info != null) {
			if (info instanceof WorkbookMapping) {
				ownerWorkbook = (WorkbookMapping) info;
				return ownerWorkbook;
			}
			info = info.getParent();
		}
		return ownerWorkbook;
	}

	public String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	@JsonIgnore
	public IMapInfo getParent() {
		return parent;
	}

	/**
	 * 序列化时，保存父节点名字。
	 */
	@JsonProperty("parent")
	public String getParentName() {
		// getParent is ignored by the serializer, so only this name is written and the parent
		// back-link is not followed.
		if (parent != null)
			return parent.getName();
		return null;
	}

	public void setParent(IMapInfo value) {
		parent = value;
	}

	/**
	 * Holds attributes with no field of their own, keyed by local name or
	 * "namespaceURI:localName"; it is created on first use.
	 */
	private HashMap<String, String> unhandledAttributes;

	void readAttribute(XdmAttribute attr) {
		// Interning lets the == comparisons with the string literals below work, since literals
		// are interned.
		String localName = attr.getLocalName().intern();
		String content = attr.getInnerText();
		if ("keyCode" == localName) {
			setKeyCode(content);
		} else if ("keyAction" == localName) {
			try {
				// On a parse or lookup failure the error is logged and keyAction keeps its
				// previous value.
				keyAction = KeyActionType.valueOf(Int32.parse(content, 0));
			} catch (Exception e) {
				log.error("excel invalid keyAction" + content + "@" + getName(), e);
			}

		} else if ("keyActionTitle" == localName) {
			keyActionTitle = content;
		} else if ("otherKeyActions" == localName) {
			otherKeyActionsRaw = content;
		} else {
			if (unhandledAttributes == null) {
				unhandledAttributes = new HashMap<>();
			}
			String key = StringUtils.isEmpty(attr.getNamespaceURI()) ? attr.getLocalName() : attr.getNamespaceURI() + ":" + attr.getLocalName();
			unhandledAttributes.put(key, attr.getInnerText());
		}
	}

	/**
	 * 保存XMLStream无法处理的属性
	 */
	void writeUnhandledAttributes(XMLStreamWriter writer) throws XMLStreamException {
		if (unhandledAttributes != null) {
			for (Map.Entry<String, String> entry : unhandledAttributes.entrySet()) {
				// Empty values are skipped so no empty attributes are written.
				if (!StringUtils.isEmpty(entry.getValue()))
					writer.writeAttribute(entry.getKey(), entry.getValue());
			}
		}
	}

	public void setUnhandlerAttribute(String key, String value) {
		if (StringUtils.isEmpty(key))
			return;
		// Interned for the same == comparisons as in readAttribute.
		key = key.intern();

		if ("keyCode" == key) {
			setKeyCode(value);
		} else if ("keyAction" == key) {
			try {
				keyAction = KeyActionType.valueOf(Int32.parse(value, 0));
			} catch (Exception e) {
				log.error("excel invalid keyAction" + value + "@" + getName(), e);
			}

		} else if ("keyActionTitle" == key) {
			keyActionTitle = value;
		} else if ("otherKeyActions" == key) {
			otherKeyActionsRaw = value;
		}
		// Unlike readAttribute, known keys are also stored in the map here, so they are written by
		// writeUnhandledAttributes too; an empty value removes the key.
		if (StringUtils.isEmpty(value)) {
			if (unhandledAttributes != null) {
				unhandledAttributes.remove(key);
			}
		} else {
			if (unhandledAttributes == null) {
				unhandledAttributes = new HashMap<>();
			}
			unhandledAttributes.put(key, value);
		}
	}

	public String getUnhandlerAttribute(String key) {
		if (unhandledAttributes != null && key != null) {
			return unhandledAttributes.get(key);
		}
		return null;
	}

	@JsonIgnore
	public boolean isRegexMatch() {
		return false;
	}

	public boolean isRegexMatch(String rawText) {
		// The default accepts any text.
		return true;
	}

	@JsonIgnore
	public boolean containRegexMatch() {
		return false;
	}

	public static void writeAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
		// Null or empty values produce no attribute.
		if (!StringUtils.isEmpty(value))
			writer.writeAttribute(name, value);
	}

	@JsonIgnore
	public IMapInfo getNextSibling() {
		IMapInfo p = getParent();
		if (p == null || p.getChildren() == null)
			return null;
		List<IMapInfo> list = p.getChildren();
		int len = list.size();
		// Stops before the last index so the last child has no next sibling; nodes are compared by
		// identity.
		for (int i = 0; i < len - 1; i++) {
			if (list.get(i) == this) {
				return list.get(i + 1);
			}
		}
		return null;
	}

	/**
	 * Depth-first search in child order; the first MapDimension whose concept equals the argument
	 * wins, and only MapInfo children with children are searched below.
	 */
	public MapDimension getDimension(String concept) {
		if (getChildren() == null)
			return null;
		for (IMapInfo child : getChildren()) {
			if (child instanceof MapDimension) {
				MapDimension dimension = (MapDimension) child;
				if (StringUtils.equals(concept, dimension.getConcept()))
					return dimension;
			} else if (child.getChildren() != null && child instanceof MapInfo) {
				MapDimension dimensionChild = ((MapInfo) child).getDimension(concept);
				if (dimensionChild != null)
					return dimensionChild;
			}
		}
		return null;
	}

	public void removeKeyActionType(KeyActionType keyActionType) {
		if (keyAction == keyActionType) {
			keyAction = KeyActionType.None;
		}
		DefaultKeyAction[] acts = getOtherActions();
		if (acts != null && acts.length > 0) {
			List<DefaultKeyAction> recs = new ArrayList<>();
			// The array is walked backwards, so the kept actions end up in reverse order, e.g.
			// [A,B,C] minus B stores [C,A].
			for (int i = acts.length - 1; i > -1; i--) {
				if (acts[i].getKeyAction() != keyActionType) {
					recs.add(acts[i]);
				}
			}
			// The text is rewritten only when something was removed.
			if (recs.size() != acts.length) {
				otherKeyActionsRaw = DefaultKeyAction.toJsonString(recs.toArray(new DefaultKeyAction[recs.size()]));
				parsedOtherActions = null;
			}
		}
	}

	public String toString(TaxonomySet dts) {
		return toString();
	}

	public boolean isStatementItem(boolean table) {
		return false;
	}

	/**
	 * Returns true if any ancestor is a MapTuple, or, when includeSheet is set, a SheetMapping
	 * with a concept. With checkLogic set, an item with a parent concept or a ChildTupleCol or
	 * ChildTupleRow action also counts.
	 */
	public boolean isTupleChild(boolean checkLogic, boolean includeSheet) {
		IMapInfo p = getParent();
		while (p != null) {
			if (p instanceof MapTuple) {
				return true;
			}
			if (p instanceof SheetMapping) {
				if (includeSheet && !StringUtils.isEmpty(((SheetMapping) p).getConcept())) {
					return true;
				}
			}
			p = p.getParent();
		}
		if (!checkLogic)
			return false;

		if (this instanceof MapItemType) {
			if (!StringUtils.isEmpty(((MapItemType) this).getParentConcept()))
				return true;
		}
		if (hasKeyAction(KeyActionType.ChildTupleCol) || hasKeyAction(KeyActionType.ChildTupleRow)) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public int getContentPriority() {
		IMapInfo p = this;
		int parentCount = 0;
		// Checks this node and up to nine ancestors, ten in all; the first non-empty
		// ContentPriority code decides, and 0 is returned if none is found.
		while (p != null && parentCount < 10) {
			String text = p.getKeyCode(KeyActionType.ContentPriority);
			if (text != null && text.length() != 0) {
				if ("2".equals(text)) {
					return 2;
				}
				if ("1".equals(text)) {
					return 1;
				}
				// Codes other than "1" and "2" go through Int32.parse with 0 as the second
				// argument.
				return Int32.parse(text, 0);
			}
			p = p.getParent();
		}
		return 0;
	}

	/**
	 * A code matches when it equals compareTo or when one of its '|' parts does, e.g. "A|B"
	 * matches "B". The primary action is checked first, then every extra action of the same type.
	 */
	public boolean hasKeyCode(KeyActionType type, String compareTo) {
		if (StringUtils.isEmpty(compareTo))
			return false;

		if (getKeyAction() == type) {
			if (StringUtils.equals(compareTo, getKeyCode())) {
				return true;
			} else if (!StringUtils.isEmpty(getKeyCode()) && ArrayUtils.contains(StringUtils.split(getKeyCode(), '|'), compareTo)) {
				return true;
			}
		}

		DefaultKeyAction[] acts = getOtherActions();
		if (acts != null && acts.length > 0) {
			for (DefaultKeyAction action : acts) {
				if (action != null && type == action.getKeyAction()) {
					if (StringUtils.equals(compareTo, action.getKeyCode())) {
						return true;
					} else if (!StringUtils.isEmpty(action.getKeyCode()) && ArrayUtils.contains(StringUtils.split(action.getKeyCode(), '|'), compareTo)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

}
