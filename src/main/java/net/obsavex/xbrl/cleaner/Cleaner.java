/*
 * Cleans and repairs an XBRL taxonomy set and, when one is given, its instance document. Hooks
 * such as bugFix, clean and bugFixTextBlock return false in this abstract base. Repairs edit
 * linkbases, schemas and the instance in place, then queue affected relationship sets in
 * pendingRelationshipSets. rebuildRelationshipSet later empties and refills those sets from the
 * linkbases, and reruns the XDT processor when a definition-link set is among them. Role and
 * concept renames are copied into an optional menu document, and removed role types are recorded
 * so removeUnusedMenu can prune a menu.xml beside the instance.
 */
package net.obsavex.xbrl.cleaner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtConstants;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import net.obsavex.xbrl.filing.ExtendMode;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

import system.qizx.api.DataModelException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.schema.XmlSchema;

/**
 * 清理工具类
 */
public abstract class Cleaner
{
	/**
	 * True exactly when the constructor received a non-null instance. The two-argument fixBug uses
	 * it to drop messages when an instance is being processed without a log stream.
	 */
	protected final boolean byInstance;

	// 正在处理的 Instance，可能为 null
	protected final XbrlInstance xbrlInstance;

	// 正在处理的 DTS
	protected final TaxonomySet dts;

	// 扩展的源文件
	protected XbrlSchema[] _entrySchemas;

	// 扩展的命名空间
	protected String extendNamespaceURI;

	// 扩展方式
	private ExtendMode extendMode;

	// 按roleURI比较关系集
	static class RoleURIComparator implements Comparator {
		/**
		 * Plain String.compareTo on role URIs, so the ordering is lexicographic and
		 * case-sensitive.
		 */
		public int compareRoleURIs(RelationshipSet o1, RelationshipSet o2) {
			return o1.getRoleURI().compareTo(o2.getRoleURI());
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Both arguments are cast, so anything other than a RelationshipSet raises
			// ClassCastException.
			return compareRoleURIs((RelationshipSet) o1, (RelationshipSet) o2);
		}
	}

	/**
	 * Current operation; it starts as None, and renameRoleURI switches it to ChangeRoleURI on
	 * entry, before any argument is checked.
	 */
	enum TargetAction {
		None, BugFix, Clean, ChangeConceptName, ChangeRoleURI, RemoveConcept, AdjustDecimals, UpgradeRoleURI
	}

	// 重新生成关系集
	Collection<RelationshipSet> pendingRelationshipSets = new HashSet<RelationshipSet>();

	/**
	 * Fiscal year bounds in month-day form starting with "--", such as "--01-01" and "--12-31".
	 * isCurrentFiscalYearComplete checks this form, and changeFactContext and canChangeContext
	 * depend on it.
	 */
	private String currentFiscalYearEndDate;
	private String currentFiscalYearStartDate;

	public String getCurrentFiscalYearEndDate() {
		return currentFiscalYearEndDate;
	}

	/**
	 * 清理未使用的Context和Unit
	 */
	protected void clearUnusedContextAndUnit() {
		// Without an instance there are no facts, contexts or units to check.
		if (xbrlInstance == null)
			return;

		List<Unit> units = xbrlInstance.getUnits();
		List<Context> contexts = xbrlInstance.getContexts();
		// Facts are collected once. Each unit and context is then kept only if some fact names its
		// id, so the scan costs (units + contexts) × facts comparisons.
		Map<?, List<Fact>> facts = xbrlInstance.getAllFacts(true);

		// A unit whose id no fact names in unitRef is detached from its parent. Because
		// StringUtils.equals treats two nulls as equal, a unit with a null id is kept when some
		// fact has a null unitRef.
		for (Unit unit : units) {
			String id = unit.getId();
			boolean find = false;
			for (List<Fact> objs : facts.values()) {
				for (Fact fact : objs) {
					if (StringUtils.equals(id, fact.getUnitRef())) {
						find = true;
						break;
					}
				}
				if (find)
					break;
			}
			if (!find)
				unit.getParent().removeChild(unit);
		}

		// The same scan for contexts, matching each id against contextRef.
		for (Context unit : contexts) {
			String id = unit.getId();
			boolean find = false;
			for (List<Fact> objs : facts.values()) {
				for (Fact fact : objs) {
					if (StringUtils.equals(id, fact.getContextRef())) {
						find = true;
						break;
					}
				}
				if (find)
					break;
			}
			if (!find)
				unit.getParent().removeChild(unit);
		}

	}

	public void setCurrentFiscalYearEndDate(String currentFiscalYearEndDate) {
		this.currentFiscalYearEndDate = currentFiscalYearEndDate;
	}

	/**
	 * Returns false unless both bounds are non-empty and begin with "--". A full date such as
	 * "2023-12-31" therefore counts as incomplete.
	 */
	protected boolean isCurrentFiscalYearComplete() {
		if (StringUtils.isEmpty(currentFiscalYearEndDate) || !currentFiscalYearEndDate.startsWith("--")
				|| StringUtils.isEmpty(currentFiscalYearStartDate) || !currentFiscalYearStartDate.startsWith("--")) {
			return false;
		}
		return true;
	}

	public String getCurrentFiscalYearStartDate() {
		return currentFiscalYearStartDate;
	}

	public void setCurrentFiscalYearStartDate(String currentFiscalYearStartDate) {
		this.currentFiscalYearStartDate = currentFiscalYearStartDate;
	}

	/**
	 * Subclasses rename concepts and their labels from the change list; each implementation
	 * defines what its result means.
	 */
	public abstract boolean changeConceptNameAndLabel(List<ChangeConceptInfo> changeInfos);

	/**
	 * Optional log sink for fixBug and reportBug. renameRoleURI sets it to null for a while to
	 * mute logging and then restores it.
	 */
	protected OutputStream out;

	public void setLogStream(OutputStream stream) {
		out = stream;
	}

	/**
	 * Optional menu tree. Its roleURI and rootElement attributes are rewritten by the rename
	 * helpers, which set menuChanged when any value changes.
	 */
	private Document menuDocument;

	public void setMenuDocument(Document menu) {
		menuDocument = menu;
	}

	public Document getMenuDocument() {
		return menuDocument;
	}

	private static QName roleURIName = QName.get("roleURI");
	private static QName rootElementName = QName.get("rootElement");

	private boolean menuChanged;

	public boolean isMenuChanged() {
		return menuChanged;
	}

	/**
	 * ROLE标识改变的时候，菜单中的引用对应改变
	 * 
	 * @param oldRoleURI
	 * @param newRoleURI
	 */
	protected void changeMenuRoleURI(String oldRoleURI, String newRoleURI) {
		// Does nothing without a menu or with either URI empty. Otherwise it rewrites each
		// descendant element whose roleURI equals the old value exactly.
		if (menuDocument == null || StringUtils.isEmpty(oldRoleURI) || StringUtils.isEmpty(newRoleURI))
			return;

		updateRoleURIAttributes(menuDocument.getRootElement(), oldRoleURI, newRoleURI);
	}

	public void changeRoleURIs() {
	}

	/**
	 * Depth-first recursion over the descendants of element. The starting element itself is not
	 * checked, so the menu's root element keeps its attribute.
	 */
	private void updateRoleURIAttributes(Element element, String oldRoleURI, String newRoleURI) {
		for (Element e : element.elements()) {
			Attribute a = e.attribute(roleURIName);
			if (a != null && oldRoleURI.equals(a.getValue())) {
				a.setValue(newRoleURI);
				menuChanged = true;
			}

			updateRoleURIAttributes(e, oldRoleURI, newRoleURI);
		}
	}

	/**
	 * 默认为修改第一个扩展，如只有一个扩展，返回该扩展
	 * 
	 * @return
	 */
	protected XbrlSchema getSingleEntry() {
		// Returns the first schema from getEntrySchema that is non-null and writable, skipping
		// null slots and read-only schemas. Returns null when none qualifies.
		XbrlSchema[] entrySchemas = getEntrySchema();
		if (entrySchemas == null || entrySchemas.length <= 0)
			return null;

		for (XbrlSchema schema : entrySchemas) {
			if (schema != null && !schema.isReadOnly())
				return schema;
		}
		return null;
	}

	/**
	 * 改变概念的代码变化
	 * 
	 * @param oldConceptName
	 * @param newConceptName
	 */
	protected void changeMenuConcept(String oldConceptName, String newConceptName) {
		if (menuDocument == null || StringUtils.isEmpty(oldConceptName) || StringUtils.isEmpty(newConceptName))
			return;

		XbrlSchema schema = getSingleEntry();
		if (schema == null)
			return;

		// A name without a colon is qualified with the prefix the entry schema declares for
		// extendNamespaceURI. If no such prefix exists, the method stops without touching the
		// menu.
		if (!oldConceptName.contains(":")) {
			String prefix = schema.getPrefixOfNamespace(extendNamespaceURI);
			if (StringUtils.isEmpty(prefix))
				return;
			oldConceptName = prefix + ":" + oldConceptName;
		}
		if (!newConceptName.contains(":")) {
			String prefix = schema.getPrefixOfNamespace(extendNamespaceURI);
			if (StringUtils.isEmpty(prefix))
				return;
			newConceptName = prefix + ":" + newConceptName;
		}

		// 防错处理
		if (dts.getConcept(newConceptName) == null)
			return;

		// Menu rootElement values hold concept names with the colon replaced by an underscore, so
		// "p:Cash" is matched as "p_Cash". The earlier DTS lookup skips the rename when the new
		// concept does not exist.
		updateRootElementAttributes(menuDocument.getRootElement(), oldConceptName.replace(":", "_"),
				newConceptName.replace(":", "_"));
	}

	/**
	 * The same recursive walk as updateRoleURIAttributes, applied to rootElement attributes.
	 */
	private void updateRootElementAttributes(Element element, String oldConceptName, String newConceptName) {
		for (Element e : element.elements()) {
			Attribute a = e.attribute(rootElementName);
			if (a != null && oldConceptName.equals(a.getValue())) {
				a.setValue(newConceptName);
				menuChanged = true;
			}
			updateRootElementAttributes(e, oldConceptName, newConceptName);
		}
	}

// 删除未使用的菜单引用

	protected Collection<String> removedRoleTypes = new HashSet<String>();

	protected void removeUnusedMenu() {
		// Works only when removeUnusedRoleType has recorded removed role URIs and an instance is
		// loaded. menu.xml is looked for in the instance's directory, and the method returns
		// quietly if the file is absent.
		if (removedRoleTypes.size() == 0 || xbrlInstance == null)
			return;

		try {
			String path;
			String url = xbrlInstance.getOwnerDocument().getBaseURI();
			// A base URI with the file scheme is converted through URI so escaped characters
			// decode. Any other base URI is used as a plain path.
			if (url.startsWith("file:")) {
				path = new File(new URI(url)).getParent() + File.separator + "menu.xml";
			} else {
				path = new File(url).getParent() + File.separator + "menu.xml";
			}
			if (!new File(path).exists())
				return;

			XbrlDocument doc = new XbrlDocument(path, new NameTable());
			doc.load(path);

			ArrayList<XdmElement> tobeRemovedNodes = new ArrayList<XdmElement>();

			for (String roleType : removedRoleTypes) {
				// Each role URI is placed inside a single-quoted XPath literal. Matching text and
				// table elements are collected first and detached in a second loop, after every
				// query has been read.
				ItemSequence sequence = doc.selectItems("//*[@roleURI='" + roleType + "']");
				while (sequence.moveToNextItem()) {
					if (sequence.isNode()) {
						Node n = sequence.getNode();
						if (n instanceof XdmElement) {
							XdmElement e = (XdmElement) n;
							if (e.getLocalName().equals("text") || e.getLocalName().equals("table"))
								tobeRemovedNodes.add(e);
						}
					}
				}
			}

			// 开始移除对象
			for (XdmElement n : tobeRemovedNodes) {
				n.getParent().removeChild(n);
			}

			// Clearing the set makes a second call do nothing until more role types are removed.
			removedRoleTypes.clear();

			// 去除没有子节点的结点
			boolean removed = true;
			// Removing a childless node can leave its parent childless, so the query repeats until
			// a pass removes nothing. Example: a node whose only child was a removed table goes in
			// the first pass, and its now-empty parent node in the second.
			while (removed) {
				removed = false;
				ItemSequence sequence = doc.selectItems("/menu//node[not(*)]");
				while (sequence.moveToNextItem()) {
					if (sequence.isNode()) {
						Node n = sequence.getNode();
						if (n instanceof XdmElement) {
							XdmElement e = (XdmElement) n;
							XdmElement parent = e.getParent();
							// A node whose parent is the document itself is left in place.
							if (parent != null && parent != doc) {
								parent.removeChild(e);
								removed = true;
							}
						}
					}
				}
			}

			// 保存菜单结构
			doc.save(path);

		} catch (URISyntaxException ex) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void reportBug(String bugInfo) {
		// Empty messages are ignored. Others get a "bug: " prefix unless they already start with
		// "bug" and go to standard output. They are also written as UTF-8 to the log stream,
		// followed by CRLF when they lack a trailing newline. Write errors are printed and
		// swallowed.
		if (StringUtils.isEmpty(bugInfo))
			return;

		if (!bugInfo.startsWith("bug")) {
			bugInfo = "bug: " + bugInfo;
		}
		System.out.println(bugInfo);

		if (out != null && bugInfo != null) {
			try {
				out.write(bugInfo.getBytes("UTF-8"));
				if (!bugInfo.endsWith("\n")) {
					out.write("\r\n".getBytes());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set by fixBug and by individual repairs, and never reset in this class. It therefore tells
	 * whether any fix happened during this cleaner's lifetime, and renameRoleURI returns it.
	 */
	protected boolean _hasBugFixed;

	public boolean bugFix() {
		return false;
	}

	public boolean reGenerateDefinitionLink() {
		return false;
	}

	public boolean clean() {
		return clean(true);
	}

	public boolean clean(boolean removeRelationship) {
		return clean(removeRelationship, false);
	}

	/**
	 * clean() and clean(boolean) both end here with buildAllDomainMember false, and
	 * removeRelationship defaults to true. The base result is false unless a subclass overrides
	 * it.
	 */
	public boolean clean(boolean removeRelationship, boolean buildAllDomainMember) {
		return false;
	}

	/**
	 * The base returns an empty map, so no role is renamed unless a subclass overrides it.
	 */
	public Map<String, String> renameRoleURI2013() {
		return new HashMap<String, String>(0);
	}

	protected void fixBug(String bugInfo) {
		// Prefixes "fix: " and sets _hasBugFixed even when no log stream exists. The message goes
		// to standard output, and also to the log stream with CRLF appended when it lacks a
		// trailing newline.
		bugInfo = "fix: " + bugInfo;
		System.out.println(bugInfo);

		_hasBugFixed = true;
		if (out != null) {
			try {
				if (bugInfo != null) {
					out.write(bugInfo.getBytes("UTF-8"));
					if (!bugInfo.endsWith("\n")) {
						out.write("\r\n".getBytes());
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void fixBug(String bugInfo, boolean isXSDFix) {
		// When an instance is being processed and no log stream is set, the message is dropped
		// entirely: nothing is printed and _hasBugFixed is left unchanged. Otherwise it behaves
		// like fixBug(String).
		if (byInstance) {
			if (out == null)
				return;
		}
		fixBug(bugInfo);
	}

	/**
	 * 改变Fact挂接的Context为扩展时间
	 */
	protected void changeFactContext(Fact newFact, XbrlConcept newConcept, Context ctx) {
		// Moves newFact onto a context shaped like ctx whose period suits the concept. Duration
		// concepts get the fiscal year, and instant concepts get the end of ctx's period. An
		// existing matching context is reused; otherwise ctx is copied with a new period and a
		// unique id. Other period types leave the fact unchanged.
		PeriodType type = newConcept.getPeriodType();
		Pair pd = ctx.getPeriodDuration();
		// The year is the first four characters of the period's end value, so "2023-12-31" gives
		// "2023".
		String year = ((String) pd.getValue()).substring(0, 4);

		// 新建的Context插入到第一个Context/Unit/Fact之前
		XdmNode refNode = null;
		// New contexts go before the first Context, Unit or Fact, so they never land after facts
		// that refer to them. If none exists, refNode stays null.
		for (XdmNode n = xbrlInstance.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Context || n instanceof Unit || n instanceof Fact) {
				refNode = n;
				break;
			}
		}

		if (type == PeriodType.Duration) {
			try {
				Context newCtx = null;
				// replaceFirst swaps the leading "-" of each bound for the year. With year "2023",
				// "--01-01" becomes "2023-01-01" and "--12-31" becomes "2023-12-31". Both fiscal
				// bounds must be non-null here.
				String start = currentFiscalYearStartDate.replaceFirst("-", year);
				String end = currentFiscalYearEndDate.replaceFirst("-", year);
				// 尝试在现有的Context中寻找
				for (Context c : xbrlInstance.getContexts()) {
					// Each existing context is compared with ctx, given the target start and end.
					// The first match is reused and nothing new is created.
					if (c.XdtEqual(ctx, start, end)) {
						newCtx = c;
						break;
					}
				}
				// 如果找不到，则自己创建
				if (newCtx == null) {
					// importNode with the deep flag copies ctx and its children. The copy keeps
					// everything except its period children, which are replaced by the new start
					// and end dates.
					newCtx = (Context) ctx.getOwnerDocument().importNode(ctx, true);
					Period p = newCtx.getPeriod();
					p.removeAll();
					StartDate startDate = p.createStartDate();
					startDate.setInnerText(start);
					p.appendChild(startDate);
					EndDate endDate = p.createEndDate();
					endDate.setInnerText(end);
					p.appendChild(endDate);

					xbrlInstance.insertBefore(newCtx, refNode);

					// 生成新的id
					newCtx.process(getProcessContext());
					// The computed id is made unique by appending a counter that starts at 2. If
					// "c1" is taken, "c12" is tried next, then "c13", until no element in the
					// instance document has that id.
					String id = newCtx.getCompuatedId();
					int i = 1;
					String newId = id;
					XbrlDocument doc = xbrlInstance.getOwnerDocument();
					while (doc.getElementById(newId) != null) {
						newId = id + (++i);
					}
					if (newId != id) {
						id = newId;
					}
					newCtx.setId(id);
					doc.setModified(true);

					fixBug("create context " + id);
				}
				newFact.setContextRef(newCtx.getId());
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		// 其他时间概念
		else if (type == PeriodType.Instant) {
			try {
				Context newCtx = null;

				// The instant is the end value of ctx's period, so a duration ending 2023-12-31
				// moves to an instant on that date.
				String instant = (String) pd.getValue();
				for (Context c : xbrlInstance.getContexts()) {
					// For instants, XdtEqual gets null as the start and the instant as the end.
					if (c.XdtEqual(ctx, null, instant)) {
						newCtx = c;
						break;
					}
				}
				// 如果找不到，则自己创建
				if (newCtx == null) {
					newCtx = (Context) ctx.getOwnerDocument().importNode(ctx, true);
					Period p = newCtx.getPeriod();
					p.removeAll();
					Instant i = p.createInstant();
					i.setInnerText(instant);
					p.appendChild(i);
					xbrlInstance.insertBefore(newCtx, refNode);

					// 生成新的id
					newCtx.process(getProcessContext());
					String id = newCtx.getCompuatedId();
					int n = 1;
					String newId = id;
					XbrlDocument doc = xbrlInstance.getOwnerDocument();
					while (doc.getElementById(newId) != null) {
						newId = id + (++n);
					}
					if (newId != id) {
						id = newId;
					}
					newCtx.setId(id);
					doc.setModified(true);

					fixBug("create context " + id);
				}
				newFact.setContextRef(newCtx.getId());
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
	}

	private ProcessContext processContext;

	protected ProcessContext getProcessContext() {
		// Created on first use from the DTS and reused for context processing and for the XDT
		// processor run.
		if (processContext == null) {
			processContext = new ProcessContext(dts);
		}
		return processContext;
	}

	/**
	 * 返回当前是否可以修改Facts
	 * 
	 * @return
	 */
	protected boolean canChangeContext(boolean baseInfoOK, List<Fact> facts) {
		// 如果关键信息不完整，则不能改
		if (!baseInfoOK)
			return false;
		// Facts may be re-dated only if each context period starts and ends on the fiscal
		// month-day. substring(1) turns "--12-31" into "-12-31", so the end "2023-12-31" passes
		// and "2023-06-30" fails. A context without a period fails. A fact without a context, or
		// an empty start or end value, is not checked, and a null or empty list passes.
		if (facts != null && facts.size() != 0) {
			String start = currentFiscalYearStartDate.substring(1);
			String end = currentFiscalYearEndDate.substring(1);
			for (Fact fact : facts) {
				Context ctx = fact.getContext();
				if (ctx != null) {
					Period p = ctx.getPeriod();
					if (p == null)
						return false;
					Pair pd = p.getPeriodDuration();
					if (!StringUtils.isEmpty((String) pd.getKey()) && !((String) pd.getKey()).endsWith(start)) {
						return false;
					}
					if (!StringUtils.isEmpty((String) pd.getValue()) && !((String) pd.getValue()).endsWith(end)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void setExtendNamespaceURI(String extendNamespaceURI) {
		this.extendNamespaceURI = extendNamespaceURI;
	}

	public Cleaner(XbrlInstance xbrlInstance, TaxonomySet dts) {
		this.dts = dts;
		this.xbrlInstance = xbrlInstance;
		// byInstance is fixed here from whether an instance was supplied.
		this.byInstance = this.xbrlInstance != null;
	}

	/**
	 * 添加重新刷新的关系集
	 * 
	 * @param relationshipSet
	 */
	void addRelationshipSet(RelationshipSet relationshipSet) {
		// Nulls are ignored, and a set queued twice is held once. Queued sets are refilled on the
		// next rebuildRelationshipSet call.
		if (relationshipSet == null)
			return;
		pendingRelationshipSets.add(relationshipSet);
	}

	/**
	 * 寻找入口点，返回当前所有命名空间为 extendNamespaceURI 的文件
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected XbrlSchema[] getEntrySchema() {
		// The result is cached once a non-empty namespace has been looked up, so later namespace
		// changes have no effect. An empty namespace returns a fresh empty array that is not
		// cached.
		if (this._entrySchemas != null)
			return this._entrySchemas;

		String ns = extendNamespaceURI;
		if (StringUtils.isEmpty(ns))
			return new XbrlSchema[0];

		XmlSchema[] result = dts.getSchemas(ns);
		// When the DTS has no schema indexed for the namespace, every schema is scanned. The first
		// writable XbrlSchema with that target namespace becomes the only entry.
		if (result == null || result.length == 0) {
			for (XmlSchema schema : dts.getSchemas()) {
				if (schema instanceof XbrlSchema) {
					XbrlSchema schema2 = (XbrlSchema) schema;
					if (schema2.isReadOnly())
						continue;

					if (ns.equals(schema.getTargetNamespace())) {
						this._entrySchemas = new XbrlSchema[] { schema2 };
						return this._entrySchemas;
					}
				}
			}
			this._entrySchemas = new XbrlSchema[0];
			return this._entrySchemas;
		} else if (result.length == 1) {
			if (result[0] instanceof XbrlSchema) {
				this._entrySchemas = new XbrlSchema[] { (XbrlSchema) result[0] };
			} else {
				this._entrySchemas = new XbrlSchema[0];
			}
			return this._entrySchemas;
		}

		// With several schemas, the array keeps result.length slots and XbrlSchema entries are
		// packed at the front. Other kinds of schema leave null slots at the end, which
		// getSingleEntry and createRoleType skip.
		this._entrySchemas = new XbrlSchema[result.length];
		int j = 0;
		for (int i = 0; i < result.length; i++) {
			XmlSchema xmlSchema = result[i];
			if (xmlSchema instanceof XbrlSchema) {
				this._entrySchemas[j++] = (XbrlSchema) xmlSchema;
			}
		}
		return this._entrySchemas;
	}

	protected RoleType createRoleType(String newRoleURI, String id, String definition) {
		// The role type is created only in the first writable entry schema and returned. The
		// result is null when no writable schema exists.
		XbrlSchema[] entrySchemas = getEntrySchema();

		for (XbrlSchema schema : entrySchemas) {
			if (schema == null || schema.isReadOnly())
				continue;

			RoleType roleType = schema.createRoleType(newRoleURI, id);

			schema.addRoleType(roleType);
			if (!StringUtils.isEmpty(definition)) {
				Definition d = roleType.createDefinition();
				// 定义以[...]开头时，将其替换为以id中"_"之后的部分为前缀
				if (definition.startsWith("[") && definition.contains("]")) {
					int pos;
					// A definition that starts with a bracketed code has that code replaced by the
					// part of id after its first underscore. Example: "[1] Notes" with id
					// "role_Notes" gives "[Notes]  Notes", with two spaces because the old space
					// is kept. When "][" or "] [" appears, everything up to the last "]" is
					// dropped instead.
					if (definition.contains("][") || definition.contains("] [")) {
						pos = definition.lastIndexOf("]");
					} else {
						pos = definition.indexOf("]");
					}

					definition = definition.substring(pos + 1);
					id = id.toString();
					pos = id.indexOf("_");
					if (pos != -1) {
						id = id.substring(pos + 1);
					}
					definition = "[" + id + "] " + definition;
				}
				d.setInnerText(definition);
				roleType.appendChild(d);
			}

			// The new type is declared usable on presentation, definition and calculation links,
			// then added to the DTS role-type index so later lookups find it.
			roleType.appendChild(roleType.createUsedOn(QNameConstants.presentationLink));
			roleType.appendChild(roleType.createUsedOn(QNameConstants.definitionLink));
			roleType.appendChild(roleType.createUsedOn(QNameConstants.calculationLink));
			dts.getRoleTypes().add(roleType);
			return roleType;
		}
		return null;
	}

	void addArcroleRef(Linkbase linkbase, String arcroleURI) {
		// Adds nothing when the DTS does not know the arcrole type. Otherwise the reference is
		// prepended as the linkbase's first child.
		ArcroleType type = dts.getArcroleTypes().getSingle(arcroleURI);
		if (type != null) {
			ArcroleRef arcroleRef = linkbase.createArcroleRef();
			arcroleRef.setArcroleType(type);
			linkbase.prependChild(arcroleRef);
		}
	}

	/**
	 * Linkbases already handled by addMissingArcroleRefs, so each one is checked at most once per
	 * cleaner.
	 */
	private Set<Linkbase> processedLinkbases;

	void addMissingArcroleRefs(Linkbase linkbase) {
		if (linkbase == null)
			return;

		if (processedLinkbases == null)
			processedLinkbases = new HashSet<Linkbase>();

		if (processedLinkbases.contains(linkbase))
			return;
		processedLinkbases.add(linkbase);

		// 检查是否有未处理的
		Set<String> roles = new HashSet<String>();
		List<ArcroleRef> arcroleRefs = linkbase.getArcroleRefs();
		for (ArcroleRef roleRef : arcroleRefs) {
			roles.add(roleRef.getArcroleURI());
		}

		// Each XDT arcrole that the linkbase does not reference yet is added through
		// addArcroleRef.
		for (String string : XdtConstants.getXdtArcroles()) {
			if (!roles.contains(string))
				addArcroleRef(linkbase, string);
		}
	}

	protected String getNextLabel(ExtendedLinkSummary ds, String label) {
		// Everything from the first underscore is dropped, then suffixes from 2 upward are tried
		// until a label has no arc ends in ds. Example: "loc_1" becomes "loc"; if "loc_2" is taken
		// and "loc_3" is free, "loc_3" is returned.
		int pos = label.indexOf("_");
		if (pos != -1)
			label = label.substring(0, pos);

		int i = 2;
		String newLabel = label + "_" + i;
		while (true) {
			if (ds.getArcEnds(newLabel).size() == 0)
				return newLabel;

			newLabel = label + "_" + (++i);
		}
	}

	/**
	 * 出现重复Arc时，复制目标端点，或删除labelLink中重复的Arc
	 */
	protected void bugFixDuplicateArc() {
		// Only writable linkbase documents are examined, and within them only extended links that
		// report a syntax error. Arcs are keyed by their from and to labels; the first arc with a
		// key stays and each later one is repaired.
		try {
			IXbrlDocument[] documents = dts.getDocuments();
			Map<ArcKey, Arc> arcTos = new HashMap<Cleaner.ArcKey, Arc>();
			for (IXbrlDocument doc : documents) {
				if (doc.isReadOnly() || !doc.getContentType().contains(XbrlContentType.Linkbase)
						|| !(doc instanceof XbrlDocument))
					continue;

				XbrlDocument xdoc = (XbrlDocument) doc;
				if (!(xdoc.getDocumentElement() instanceof Linkbase))
					continue;

				Linkbase lb = (Linkbase) xdoc.getDocumentElement();
				for (ExtendedLink ex : lb.getExtendedLinks()) {
					if (!ex.isSyntaxError())
						continue;

					// The key map is cleared for each extended link, so equal labels in different
					// links are not treated as duplicates.
					arcTos.clear();
					ExtendedLinkSummary ds = new ExtendedLinkSummary(ex, dts);
					for (Arc arc : ds.getArcs()) {
						String from = arc.getFrom();
						String to = arc.getTo();
						ArcKey k = new ArcKey(from, to);
						if (arcTos.containsKey(k)) {
							// 复制一个端点
							List<?> ends = ds.getArcEnds(to);
							// If the to label names exactly one element, that element is copied
							// under a fresh label and inserted just before the original. The
							// duplicate arc is pointed at the copy, so the two arcs no longer
							// share both endpoints.
							if (ends.size() == 1 && ends.get(0) instanceof XdmElement) {
								XdmElement end = (XdmElement) ends.get(0);
								XdmNode clone = null;
								try {
									clone = end.getOwnerDocument().importNode(end, true);
								} catch (DataModelException e) {
									e.printStackTrace();
								}
								if (clone instanceof ArcEnd && clone instanceof XdmElement) {
									ArcEnd newEnd = (ArcEnd) clone;
									String label = this.getNextLabel(ds, to);
									newEnd.setLabel(label);
									end.getParent().insertBefore((XdmNode) newEnd, end);
									arc.setTo(label);
									ds.putEnd(newEnd);
									// The link's relationship set is queued, and the rebuild at
									// the end reloads it with the new endpoint.
									pendingRelationshipSets.add(dts.getRelationshipSet(ex.getNodeName(), ex.getRole()));
									_hasBugFixed = true;
								} else {
									LogWatch
											.error("dup arc, fix error, clone end is not an ArcEnd." + to + " @" + ex.getRole());
								}
								continue;
							}

							// Reached when the to label does not name exactly one element. Only
							// label links are repaired, by removing the duplicate arc from the
							// document and from the link's relationship list; other link types are
							// only logged.
							boolean fixed = false;
							if (ex != null && QNameConstants.labelLink.equals(ex.getNodeName())) {
								arc.getParent().removeChild(arc);
								ex.getOwnerDocument().setModified(true);
								List<Relationship> relationships = ex.getRelationships();
								// The loop runs backwards so removing by index does not skip
								// entries.
								for (int i = relationships.size() - 1; i > -1; i--) {
									if (relationships.get(i).arc() == arc) {
										relationships.remove(i);
									}
								}
								pendingRelationshipSets.add(dts.getRelationshipSet(ex.getNodeName(), ex.getRole()));
								_hasBugFixed = true;
								fixed = true;
							}
							if (!fixed)
								LogWatch.error("dup arc, dup label, not fix." + to + " @" + ex.getRole());
							continue;
						}

						arcTos.put(k, arc);
					}
				}
			}
			// Runs once after all linkbases are scanned, refilling every queued set together. Any
			// exception stops the scan and is printed.
			rebuildRelationshipSet();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final class ArcKey {
		/**
		 * A null label is stored as an empty string, so a missing label and an empty one are
		 * treated as the same key.
		 */
		ArcKey(String from, String to) {
			this.from = from == null ? "" : from;
			this.to = to == null ? "" : to;
		}

		private String from;
		private String to;
		private int hash;

		@Override
		public boolean equals(Object obj) {
			// Hash codes are compared first as a quick rejection. Equal keys always have equal
			// hashes, so this never rejects a real match.
			if (obj == null || this.hashCode() != obj.hashCode() || !(obj instanceof ArcKey)) {
				return false;
			}
			ArcKey other = (ArcKey) obj;
			if (this.from.equals(other.from) && this.to.equals(other.to))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			// The hash is the sum of both label hashes, computed lazily and cached; a sum of 0 is
			// recomputed on each call. ("a","b") and ("b","a") share a hash but are not equal.
			if (this.hash == 0) {
				this.hash = this.from.hashCode() + this.to.hashCode();
			}
			return this.hash;
		}

		@Override
		public String toString() {
			return "" + this.from + " - " + this.to;
		}
	}

	/**
	 * 重新生成记录到pendingRelationshipSets
	 * 
	 * 重新加载关系集(因为其他组件可能新增或删除了XLink)
	 */
	protected void rebuildRelationshipSet() {
		// Each queued set is emptied, then refilled from the matching extended links of every
		// linkbase in the DTS, read-only ones included. A link matches when it has the same
		// element name and role. Roots are added only when the set does not already contain them.
		if (pendingRelationshipSets == null || pendingRelationshipSets.size() == 0)
			return;

		// A queued definition-link set means dimensional relationships may have changed, so the
		// XDT processor reruns over the whole DTS after refilling.
		boolean runPDK = false;
		for (RelationshipSet rs : pendingRelationshipSets) {
			rs.clear();
			if (!runPDK && rs.getExtendedName().equals(QNameConstants.definitionLink)) {
				runPDK = true;
			}
		}

		// 重新加载
		IXbrlDocument[] documents = dts.getDocuments();
		for (IXbrlDocument doc : documents) {
			if (!doc.getContentType().contains(XbrlContentType.Linkbase) || !(doc instanceof XbrlDocument))
				continue;

			XbrlDocument xdoc = (XbrlDocument) doc;
			if (!(xdoc.getDocumentElement() instanceof Linkbase))
				continue;

			Linkbase lb = (Linkbase) xdoc.getDocumentElement();
			for (ExtendedLink ex : lb.getExtendedLinks()) {
				RelationshipSet rs = dts.getRelationshipSet(ex.getNodeName(), ex.getRole());
				if (pendingRelationshipSets.contains(rs)) {
					for (Relationship rel : ex.getRelationships()) {
						rs.addRelaionship(rel);
					}
					for (Object root : ex.getTargets()) {
						if (!rs.contains(root)) {
							rs.addRoot(root);
						}
					}
				}
			}
		}
		if (runPDK) {
			XdtProcessor processor = new XdtProcessor(dts);
			processor.procesDTS(getProcessContext());
		}

		// The queue is emptied only after refilling and processing finish.
		pendingRelationshipSets.clear();
	}

	/**
	 * 重新生成关系集
	 */
	public void rebuildRelationshipSet(RelationshipSet rs) {
		// Queues rs and every other set of the same link type whose role URI starts with rs's role
		// URI, then rebuilds. Example: rebuilding "r/Balance" also rebuilds "r/BalanceDetail". A
		// null rs just refills whatever is already queued.
		if (rs != null) {
			String roleURI = rs.getRoleURI();
			pendingRelationshipSets.add(rs);
			for (RelationshipSet r : dts.getRelationshipSets(rs.getExtendedName())) {
				// 同时加入roleURI以该roleURI开头的关系集
				if (r.getRoleURI().equals(roleURI))
					continue;

				if (r.getRoleURI().startsWith(roleURI)) {
					pendingRelationshipSets.add(r);
				}
			}
		}
		rebuildRelationshipSet();
	}

	protected TargetAction _targetAction = TargetAction.None;
	/**
	 * The instance's footnote links, loaded on first use by getOrCreateFootnoteLink and extended
	 * when it creates a link.
	 */
	private List<FootnoteLink> footnoteLinks;
	/**
	 * Generic-link relationship sets, fetched once by removeUnusedRoleType and reused on later
	 * removals.
	 */
	protected Collection<RelationshipSet> genericLinkRS;;

	/**
	 * DTS 对象中的新 arc 创建完毕，记录到 pendingRelationshipSets 中
	 * 
	 * @return true for ok
	 */
	public boolean renameRoleURI(String oldRoleURI, String newRoleURI, String newId) {
		// Renames a role URI across the DTS, or changes only its id when both URIs are equal.
		// Returns false for an empty URI, no writable entry schema, or an old URI without "/". It
		// also returns false for an unknown or read-only old role type, or a new URI already in
		// use.
		_targetAction = TargetAction.ChangeRoleURI;

		if (StringUtils.isEmpty(oldRoleURI) || StringUtils.isEmpty(newRoleURI)) {
			return false;
		}

		// bugFix runs first with logging muted, so pending repairs are applied before the rename
		// without writing to the log stream.
		OutputStream oldOut = out;
		out = null;
		bugFix();
		out = oldOut;

		XbrlSchema schema = null;
		XbrlSchema[] entrySchemas = getEntrySchema();

		// The last writable entry schema is kept. It is also searched for the old role type when
		// the DTS index lacks it.
		for (XbrlSchema s : entrySchemas) {
			if (s == null || s.isReadOnly())
				continue;
			schema = s;
		}
		if (schema == null) {
			return false;
		}

		int pos = oldRoleURI.lastIndexOf("/");
		if (pos == -1) {
			fixBug("old roleURI: " + oldRoleURI + " is invalid.", true);
			return false;
		}

		String oldTypeName = oldRoleURI.substring(pos + 1);

		// 找到老的节点
		RoleType[] rt = dts.getRoleTypes().get(oldRoleURI);
		if (rt == null || rt.length == 0) {
			// DTS中找不到时，从扩展文件中查找
			rt = schema.getRoleTypes().get(oldRoleURI);
		}

		if (rt == null || rt.length == 0) {
			fixBug("old roleURI: " + oldRoleURI + " is not exists.", true);
			return false;
		}

		// Every role type with the old URI must be in a writable document; the first one found is
		// the one changed.
		for (RoleType r : rt) {
			if (r.getOwnerDocument().isReadOnly()) {
				fixBug("old roleURI: " + oldRoleURI + " is readOnly.", true);
				return false;
			}
		}

		RoleType oldRoleType = rt[0];

		// 如果只是修改ID
		if (oldRoleURI.equals(newRoleURI)) {
			// 如果ID一样则直接返回成功
			if (oldRoleType.getId().equals(newId))
				return true;

			// 则检查ID存在不
			if (schema.getElementById(newId) != null)
				throw new IllegalArgumentException("new id: " + newId + " is used.");

			// Reached only for an id-only change to an unused id. Any read-only linkbase holding a
			// link with this role returns false before anything is modified.
			List<Linkbase> affectedLinkbases = new ArrayList<Linkbase>();

			// 进行权限检查
			for (RelationshipSet rs : dts.getRelationshipSets(oldRoleURI)) {
				for (Linkbase lb : getLinkbases(rs.getExtendedLinks())) {
					if (lb.getOwnerDocument().isReadOnly()) {
						return false;
					}
					affectedLinkbases.add(lb);
				}
			}
			oldRoleType.setId(newId);
			schema.setModified(true);
			// 修改Linkbase中的roleRef
			for (Linkbase l : affectedLinkbases) {
				// Each affected linkbase's roleRef is bound again to the role type after its id
				// changes.
				RoleRef ref = l.getRoleRef(oldRoleURI);
				if (ref != null) {
					ref.setRoleType(oldRoleType);
					l.getOwnerDocument().setModified(true);
				}
			}

			return true;
		}

		// 不能与老的冲突
		RoleType existsRoleType[] = dts.getRoleTypes().get(newRoleURI);
		// From here on a full rename runs, and the new URI must not already exist in the DTS.
		if (existsRoleType != null && existsRoleType.length != 0) {
			fixBug("new roleURI: " + newRoleURI + " is exists.", true);
			return false;
		}

		Collection<Linkbase> affectedLinkbases = new HashSet<Linkbase>();
		HashSet<String> createdRoleTypes = new HashSet<String>();
		List<RelationshipSet> relationshipSets = new ArrayList<RelationshipSet>();

		// 批量修改
		/**
		 * 创建并修改： <br>
		 * 1. RoleType <br>
		 * 2. RoleRef <br>
		 * 
		 * 需要修改： <br>
		 * 1. XLink: role参数 <br>
		 */

		// 遍历相关的关系集
		for (RelationshipSet rs : dts.getRelationshipSets(oldRoleURI)) {
			// The sets are copied to a list first because the loop below removes each one from the
			// DTS.
			relationshipSets.add(rs);
		}

		String oldRoleURIString;
		for (RelationshipSet rs : relationshipSets) {
			oldRoleURIString = rs.getRoleURI();
			// Every occurrence of the old URI inside the set's role URI is replaced. With old
			// "r/Old" and new "r/New", a set with role "r/Old2" becomes "r/New2".
			String newRoleURIString = oldRoleURIString.replace(oldRoleURI, newRoleURI);

			pos = newRoleURIString.lastIndexOf('/');
			if (pos == -1)
				continue;

			String newTypeName = newRoleURIString.substring(pos + 1);
			String oldId = oldRoleType.getId();

			// Without an explicit id, the old id has the old URI's last path segment replaced by
			// the new one. Example: "role_Old" with segments "Old" and "New" becomes "role_New".
			String newId2 = null;
			// 省参
			if (StringUtils.isEmpty(newId)) {
				newId2 = oldId.replace(oldTypeName, newTypeName);
			} else {
				newId2 = newId;
			}

			RoleType newRoleType = null;

			// 尚未创建
			if (!createdRoleTypes.contains(newRoleURIString)) {
				// Each distinct new URI gets one role type with the old definition, plus every
				// usedOn of the old type it lacks. The menu references are also rewritten. A URI
				// met again reuses the type from the DTS index.
				createdRoleTypes.add(newRoleURIString);
				newRoleType = createRoleType(newRoleURIString, newId2, oldRoleType.getDefinitionText());
				for (UsedOn u : oldRoleType.getUsedOns()) {
					try {
						system.qizx.api.QName qname = u.getQName();
						if (!newRoleType.canUsedOn(qname)) {
							newRoleType.appendChild(newRoleType.createUsedOn(qname));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				fixBug("create roleType = " + newRoleURIString);
				_hasBugFixed = true;

				// 处理文件
				changeMenuRoleURI(oldRoleURIString, newRoleURIString);
			} else {
				// 找到已创建的RoleType
				newRoleType = dts.getRoleTypes().getSingle(newRoleURIString);
			}

			Collection<ExtendedLink> extendedLinks = rs.getExtendedLinks();
			for (Linkbase lb : getLinkbases(extendedLinks)) {
				affectedLinkbases.add(lb);

				// 添加RoleRef
				RoleRef roleRef = lb.getRoleRef(newRoleURIString);
				// Each linkbase holding a link of this set gets a roleRef for the new URI if it
				// lacks one. Old roleRefs are pruned after the loop.
				if (roleRef == null) {
					roleRef = lb.createRoleRef(newRoleURIString, null);
					lb.prependChild(roleRef);
					roleRef.setRoleType(newRoleType);
				}
			}

			// 修改XLink.role
			for (ExtendedLink ex : extendedLinks) {
				// The links take the new role and the old set is dropped. Summarising each link
				// again yields the renamed sets, which are queued for rebuilding.
				ex.setRole(newRoleURIString);
			}

			dts.removeRelationshipSets(rs);

			// 重新生成关系集
			for (ExtendedLink ex : extendedLinks) {
				ExtendedLinkSummary as = new ExtendedLinkSummary(ex, dts);
				RelationshipSet rs2 = as.getRelationshipSet();
				if (rs2 != null)
					pendingRelationshipSets.add(rs2);
			}
		}
		// 暂停日志输出
		OutputStream old = out;
		// With out null, duplicate-roleRef messages skip the log stream. One set is shared across
		// all affected linkbases, so a role kept by one also keeps its roleRef in the others.
		out = null;

		if (affectedLinkbases != null && affectedLinkbases.size() > 0) {
			// 删除未使用的RoleType refs
			HashSet<String> set = new HashSet<String>();
			for (Linkbase lb : affectedLinkbases) {
				this.removeUnusedRoleRef(lb, set);
			}
		}
		if (pendingRelationshipSets.size() > 0) {
			rebuildRelationshipSet();
		}
		// The old role type is removed if no linkbase still references it. This call also rebuilds
		// any sets still queued.
		this.removeUnusedRoleType(oldRoleType);
		out = old;
		// Returns whether any fix happened during this cleaner's life, not only in this call.
		return _hasBugFixed;
	}

	/**
	 * 脚注情况检查
	 */
	public void mergeFootnote() {
		// Groups fact-to-footnote relationships by footnote text with spaces removed, then relinks
		// facts so facts with the same text share one footnote. A footnote reached from one fact
		// is filed under its text in factsWithOnlyOneFootnote. A footnote reached from several
		// facts is filed under itself in factsWithMultiFootnote and under its text in
		// footnotesWithSameContent.
		Map<String, List<Fact>> factsWithOnlyOneFootnote = new HashMap<String, List<Fact>>();
		Map<Footnote, List<Fact>> factsWithMultiFootnote = new HashMap<Footnote, List<Fact>>();
		Map<String, List<Footnote>> footnotesWithSameContent = new HashMap<String, List<Footnote>>();
		for (RelationshipSet set : xbrlInstance.getRelationshipSets()) {
			List<Relationship> rs = set.getRelationships();
			for (Relationship r : rs) {
				if (r.toTarget() instanceof Footnote && r.fromTarget() instanceof Fact) {
					Fact fact = (Fact) r.fromTarget();
					Footnote f = (Footnote) r.toTarget();
					String footnoteInnerText = f.getInnerText().replaceAll(" ", "");
					List<Fact> facts = new ArrayList<Fact>();
					// Example: footnote F1 is reached from facts A and B, so it is a multi-fact
					// footnote. F2 from C and F3 from D have equal text, so C and D end up
					// together under that text.
					if (set.getParentTargets(f).size() > 1) {
						// 依靠footnote进行分组（脚注对应多个Fact的情况）
						if (factsWithMultiFootnote.containsKey(f)) {
							if (!factsWithMultiFootnote.get(f).contains(fact)) {
								factsWithMultiFootnote.get(f).add(fact);
							}
						} else {
							facts.add(fact);
							factsWithMultiFootnote.put(f, facts);
						}

						if (footnotesWithSameContent.containsKey(footnoteInnerText)) {
							if (!footnotesWithSameContent.get(footnoteInnerText).contains(f)) {
								footnotesWithSameContent.get(footnoteInnerText).add(f);
							}
						} else {
							List<Footnote> footnotes = new ArrayList<Footnote>();
							footnotes.add(f);
							footnotesWithSameContent.put(footnoteInnerText, footnotes);
						}
					} else {
						// 依靠脚注内容进行分组（脚注只对应一个Fact的情况）
						if (factsWithOnlyOneFootnote.containsKey(footnoteInnerText)) {
							if (!factsWithOnlyOneFootnote.get(footnoteInnerText).contains(fact)) {
								factsWithOnlyOneFootnote.get(footnoteInnerText).add(fact);
							}
						} else {
							facts.add(fact);
							factsWithOnlyOneFootnote.put(footnoteInnerText, facts);
						}
					}
				}
			}
		}

		List<String> removedFootnoteKey = new ArrayList<String>();
		// 去除一个footnote只对应一个Fact的情况（这种在footnotesWithSameContent中也有，一定要先处理factsWithOnlyOneFootnote）
		for (Map.Entry<String, List<Fact>> entry : factsWithOnlyOneFootnote.entrySet()) {
			List<Fact> factList = entry.getValue();
			// A text with two or more single-fact footnotes has its facts purged from every
			// relationship set, ready to be relinked to one footnote. A text with a single fact is
			// set aside.
			if (factList.size() < 2) {
				String key = entry.getKey().replaceAll(" ", "");
				removedFootnoteKey.add(key);
			} else {
				for (Fact fact : factList) {
					for (RelationshipSet set : xbrlInstance.getRelationshipSets()) {
						set.purgeRelationships(fact);
					}
				}
			}
		}
		// A set-aside text stays only if some multi-fact footnote has the same text; its fact is
		// then purged for merging. Otherwise the key is dropped and the fact keeps its footnote.
		// Keys were gathered in a list so the map is not changed during entry iteration.
		for (String key : removedFootnoteKey) {
			// 如果不包含，先不删除，两次有重复
			if (footnotesWithSameContent.containsKey(key.replaceAll(" ", ""))) {
				for (Fact fact : factsWithOnlyOneFootnote.get(key)) {
					for (RelationshipSet set : xbrlInstance.getRelationshipSets()) {
						set.purgeRelationships(fact);
					}
				}
			} else {
				factsWithOnlyOneFootnote.remove(key);
			}
		}

		// 一个Fact对应一个footnote的情况直接合并（要注意可能footnote内容重复，要查重）
		for (Map.Entry<String, List<Fact>> entry : factsWithOnlyOneFootnote.entrySet()) {
			// Each remaining text group joins the first multi-fact footnote with that text, or a
			// new footnote when there is none.
			String key = entry.getKey();
			List<Fact> facts = entry.getValue();
			Footnote f = null;
			if (footnotesWithSameContent.containsKey(key.replaceAll(" ", ""))) {
				f = footnotesWithSameContent.get(key).get(0);
			}
			mergeFactsIntoFootnote(facts, f, key);
		}

		// 一个Footnote对应多个Fact
		for (Map.Entry<String, List<Footnote>> entry : footnotesWithSameContent.entrySet()) {
			// Among multi-fact footnotes with equal text, the first is kept. The facts of every
			// later one are purged and moved onto it; the first footnote's own facts stay linked
			// and are not added again.
			List<Footnote> fs = entry.getValue();
			if (fs.size() < 2)
				continue;
			List<Fact> facts = new ArrayList<Fact>();
			for (int i = 1; i < fs.size(); i++) {
				List<Fact> tempFacts = factsWithMultiFootnote.get(fs.get(i));
				// 从关系集中删除footnote的联系
				for (Fact fact : tempFacts) {
					for (RelationshipSet set : xbrlInstance.getRelationshipSets()) {
						set.purgeRelationships(fact);
					}
				}
				facts.addAll(tempFacts);
			}
			mergeFactsIntoFootnote(facts, fs.get(0), entry.getKey());
		}

		factsWithOnlyOneFootnote = null;
		factsWithMultiFootnote = null;
		footnotesWithSameContent = null;
	}

	private void mergeFactsIntoFootnote(List<Fact> facts, Footnote f, String content) {
		// Every merge goes into the instance's footnote link for the default link role, which is
		// created if missing.
		FootnoteLink footnoteLink = getOrCreateFootnoteLink((String) null);
		ExtendedLinkSummary ds = new ExtendedLinkSummary(footnoteLink, xbrlInstance.getOwnerDTS());

		if (f == null) {
			// A new footnote's label comes from one past the highest fact id number, passed
			// through getNextLabel to avoid clashes. Its language is "zh".
			int maxId = XbrlHelper.getMaxFactId(xbrlInstance.getOwnerDocument());
			maxId++;
			f = footnoteLink.createFootnote(ds.getNextLabel("footnote_dp" + maxId), content, "zh");
			footnoteLink.appendChild(f);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("合并脚注 ：");
		sb.append(" label=").append(f.getLabel()).append("@");
		sb.append("value=[").append(f.getInnerText()).append("]\r\n");
		sb.append("  包含 ：\r\n");
		for (Fact fact : facts) {
			String id = fact.getId();
			if (StringUtils.isEmpty(id)) {
				XbrlHelper.setFactId(fact);
				id = fact.getId();
			}

			Loc loc = null;
			// A fact without an id is given one first. A locator in this link that targets the
			// same fact object is reused; otherwise a new one with a free label is appended.
			for (Object arcEnd : ds.getArcEnds(fact.getId())) {
				if (arcEnd instanceof Loc) {
					Loc l = (Loc) arcEnd;
					if (l.getTarget() == fact) {
						loc = l;
						break;
					}
				}
			}

			if (loc == null) {
				loc = footnoteLink.createLoc(fact, ds.getNextLabel(id));
				footnoteLink.appendChild(loc);
			}

			// Each fact gets a fact-footnote arc from its locator to the footnote, registered with
			// the summary so no full rebuild is needed. The whole merge is logged as one fixBug
			// message.
			Arc arc = footnoteLink.createArc(QNameConstants.footnoteArc, "http://www.xbrl.org/2003/arcrole/fact-footnote",
					"1.0");
			arc.setFrom(loc.getLabel());
			arc.setTo(f.getLabel());
			footnoteLink.appendChild(arc);

			ds.addRelationship(xbrlInstance, loc, f, arc);
			sb.append(" > 元素：").append(fact).append("\r\n");
			_hasBugFixed = true;
		}
		fixBug(sb.toString());
	}

	/**
	 * 从Instance文件中查找指定role的FootnoteLink，找不到则创建
	 * 
	 * @param xlinkRole
	 * @return
	 */
	private FootnoteLink getOrCreateFootnoteLink(String xlinkRole) {
		// A null or empty role means the standard XBRL link role.
		if (StringUtils.isEmpty(xlinkRole)) {
			xlinkRole = "http://www.xbrl.org/2003/role/link";
		}

		// The instance's links are read once and cached. A link created here is added to both the
		// instance and the cache, so later calls return it.
		if (footnoteLinks == null) {
			footnoteLinks = xbrlInstance.getFootnoteLinks();
		}
		for (FootnoteLink footnoteLink : footnoteLinks) {
			if (footnoteLink.getRole().equals(xlinkRole)) {
				return footnoteLink;
			}
		}
		FootnoteLink ff = xbrlInstance.createFootnoteLink();
		xbrlInstance.appendChild(ff);
		footnoteLinks.add(ff);
		return ff;
	}

	/**
	 * 移除未使用的Role
	 * 
	 * @param roleType
	 */
	protected boolean removeUnusedRoleType(RoleType roleType) {
		// Returns false for a null or read-only role type and true otherwise, whether or not
		// anything was removed. Queued sets are rebuilt first so relationship counts are current.
		if (roleType == null)
			return false;

		boolean shouldRemove = false;
		boolean shouldRemoveGenericLink = false;
		rebuildRelationshipSet();
		// 删除对应的定义
		Set<String> referencedRoleTypes = null;
		if (roleType.getOwnerDocument().isReadOnly()) {
			return false;
		}

		String uri = roleType.getRoleURI();
		// A role whose relationship sets still hold any relationship is kept. Only a role with
		// none is considered for removal.
		for (RelationshipSet rs : dts.getRelationshipSets(uri)) {
			if (rs.getRelationships().size() != 0) {
				shouldRemove = true;
				break;
			}
		}

		// Removal also needs no linkbase roleRef to name the URI. The type is dropped from the DTS
		// index, recorded for removeUnusedMenu, and removed from the schema found by its document
		// URI.
		if (!shouldRemove) {
			if (referencedRoleTypes == null) {
				referencedRoleTypes = getReferencedRoleTypes(dts);
			}
			// 如果RoleType没有使用，则移除
			if (!referencedRoleTypes.contains(uri)) {
				URI docUri = roleType.getOwnerDocument().getDocUri();
				dts.getRoleTypes().remove(roleType);
				removedRoleTypes.add(roleType.getRoleURI()); // 记录未使用的RoleType,便于在menu.xml中删除响应的element
				IXbrlDocument doc = dts.getDocument(docUri);
				if (doc != null && doc instanceof XbrlSchema) {
					XbrlSchema schema = (XbrlSchema) doc;
					if (schema.removeRoleType(roleType)) {
						// 删除RoleType缓存
						dts.getRoleTypes().remove(roleType);
						removedRoleTypes.add(roleType.getRoleURI()); // 记录未使用的RoleType,便于在menu.xml中删除响应的element

						// 删除与GenericLink中包含的关系
						if (genericLinkRS == null) {
							genericLinkRS = (Collection<RelationshipSet>) dts.getRelationshipSets(QNameConstants.genericLink);
						}
						// Generic-link relationships targeting the removed type are purged or
						// prohibited. If any generic set ends up empty, removeUnusedGenericLink
						// prunes empty generic links and their roleRefs.
						for (RelationshipSet r : genericLinkRS) {
							r.purgeOrProhibitTarget(roleType);
							if (r.getRelationships().size() == 0) {
								shouldRemoveGenericLink = true;
							}
						}
					}
				} else {
					LogWatch.error("roleType:" + uri + ", the schema file not found.");
				}
			}
		}
		// 如果GenericLink已经没有任何关系链，则移除GenericLink
		if (shouldRemoveGenericLink) {
			removeUnusedGenericLink();
		}

		return true;
	}

	protected Set<String> getReferencedRoleTypes(TaxonomySet dts) {
		// Collects role URIs named by roleRef elements in every linkbase, read-only ones included.
		// A URI counts as referenced even if no link uses it.
		HashSet<String> referedRoleTypeURIs = new HashSet<String>();
		// 找到所有Linkbase中的RoleUri
		IXbrlDocument[] documents = dts.getDocuments();
		for (IXbrlDocument doc : documents) {
			if (!doc.getContentType().contains(XbrlContentType.Linkbase) || !(doc instanceof XbrlDocument))
				continue;

			XbrlDocument xdoc = (XbrlDocument) doc;
			if (!(xdoc.getDocumentElement() instanceof Linkbase))
				continue;
			Linkbase lb = (Linkbase) xdoc.getDocumentElement();
			List<RoleRef> roleRefs = lb.getRoleRefs();
			for (int i = roleRefs.size() - 1; i > -1; i--) {
				RoleRef roleRef = roleRefs.get(i);
				String roleURI = roleRef.getRoleURI();
				if (roleURI != null) {
					referedRoleTypeURIs.add(roleURI);
				}
			}
		}
		return referedRoleTypeURIs;
	}

	protected void removeUnusedGenericLink() {
		// 删除未使用的RoleType refs
		IXbrlDocument[] documents = dts.getDocuments();
		// Only writable linkbases are touched, and only those in which every extended link is a
		// generic link. A linkbase with any other link type keeps all its roleRefs.
		for (IXbrlDocument doc : documents) {
			if (doc.isReadOnly() || !doc.getContentType().contains(XbrlContentType.Linkbase)
					|| !(doc instanceof XbrlDocument))
				continue;

			XbrlDocument xdoc = (XbrlDocument) doc;
			if (!(xdoc.getDocumentElement() instanceof Linkbase))
				continue;
			Linkbase lb = (Linkbase) xdoc.getDocumentElement();

			// 仅当所有扩展链接都是GenericLink时才清理roleRef
			boolean allRemoved = true;
			Set<String> headRoleType = new HashSet<String>();
			for (ExtendedLink ex : lb.getExtendedLinks()) {
				if (!ex.getNodeName().equals(QNameConstants.genericLink)) {
					allRemoved = false;
					break;
				}

				List<Relationship> rsList = ex.getRelationships();
				if (rsList != null) {
					rsList = new ArrayList<Relationship>(rsList);
				}
				// Empty generic links are removed. For the others, the roles of resource targets
				// are collected so their roleRefs survive.
				if (ex.isEmpty() && ex.getParent() != null) {
					ex.getParent().removeChild(ex);
				} else {
					for (Relationship r : rsList) {
						if (r.toTarget() instanceof Resource) {
							Resource resource = (Resource) r.toTarget();
							String instantString = resource.getRole();
							if (instantString != null) {
								headRoleType.add(instantString);
							}
						}
					}
				}
			}

			if (allRemoved) {
				removeUnusedRoleRef(lb, headRoleType);
			}
		}
	}

	/**
	 * Removes empty extended links that have a role, adding the roles of the remaining links to
	 * headRoleType. It then removes roleRefs that repeat a URI or whose URI is not in
	 * headRoleType. headRoleType is the caller's set and is modified.
	 */
	protected void removeUnusedRoleRef(Linkbase lb, Set<String> headRoleType) {
		Set<String> set;
		List<RoleRef> roleRefs = lb.getRoleRefs();

		// 去除空的关系集
		for (ExtendedLink ext : lb.getExtendedLinks()) {
			String role = ext.getRole();
			if (role == null)
				continue;
			if (ext.isEmpty()) {
				if (ext.getParent() != null)
					ext.getParent().removeChild(ext);
			} else {
				headRoleType.add(role);
			}
		}

		set = new HashSet<String>();

		// Walking backwards keeps the last roleRef for each URI and removes earlier repeats.
		for (int i = roleRefs.size() - 1; i > -1; i--) {
			RoleRef ref = roleRefs.get(i);

			// 去除重复
			String uri = ref.getRoleURI();
			if (set.contains(uri)) {
				ref.getOwnerDocument().setModified(true);
				ref.getParent().removeChild(ref);
				fixBug("remove dup roleRef = " + uri, true);
				continue;
			}
			set.add(uri);

			// A roleRef with a null URI is kept.
			if (uri == null || headRoleType.contains(uri))
				continue;

			if (ref.getParent() != null) {
				ref.getOwnerDocument().setModified(true);
				ref.getParent().removeChild(ref);
			}
		}
	}

	protected Collection<Linkbase> getLinkbases(Collection<ExtendedLink> extendedLinks) {
		Set<Linkbase> result = new HashSet<Linkbase>();
		// Collects distinct owning linkbases; links without an owner are skipped.
		for (ExtendedLink ex : extendedLinks) {
			Linkbase lb = ex.getOwnerLinkbase();
			if (lb != null && !result.contains(lb)) {
				result.add(lb);
			}
		}
		return result;
	}

	public ExtendMode getExtendMode() {
		// An unset or None mode is computed from the DTS; an explicit Redefine or Reuse is
		// returned unchanged.
		if (this.extendMode == null)
			this.extendMode = ExtendMode.None;

		// Redefine is assumed. It becomes Reuse when some read-only linkbase has a presentation,
		// definition or calculation link as a direct child. Linkbases marked file-not-found, or
		// whose base URI starts with the local zip prefix, are not considered. Without a DTS the
		// mode stays None.
		if (this.extendMode == ExtendMode.None && dts != null) {
			// 默认认为重定义处理
			this.extendMode = ExtendMode.Redefine;
			IXbrlDocument[] documents = dts.getDocuments();
			lbLoop: for (IXbrlDocument doc : documents) {
				if (doc == null || !doc.getContentType().contains(XbrlContentType.Linkbase)
						|| doc.getContentType().contains(XbrlContentType.FileNotFound)) {
					continue;
				}
				// 如果包含任何只读的lb文件
				if (doc.isReadOnly() && doc.getBaseURI() != null && !doc.getBaseURI().startsWith("http://zip.local/")) {
					// 认为复用处理
					if (doc instanceof XbrlDocument) {
						XbrlDocument xdoc = (XbrlDocument) doc;
						if (!(xdoc.getDocumentElement() instanceof Linkbase))
							continue;

						Linkbase lb = (Linkbase) xdoc.getDocumentElement();
						// Only direct children of the linkbase element are examined, and the
						// labelled break stops all scanning at the first match.
						for (XdmNode node = lb.getFirstChild(); node != null; node = node.getNextSibling()) {
							// 元素节点
							if (node.getNodeNature() == Node.ELEMENT) {
								if (QNameConstants.presentationLink.equals(node.getNodeName())
										|| QNameConstants.definitionLink.equals(node.getNodeName())
										|| QNameConstants.calculationLink.equals(node.getNodeName())) {
									this.extendMode = ExtendMode.Reuse;
									break lbLoop;
								}
							}
						}
					}
				}
			}

		}
		return this.extendMode;
	}

	public void setExtendMode(ExtendMode extendMode) {
		this.extendMode = extendMode;
	}

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean bugFixTextBlock() {
		return false;
	}

	/**
	 * 修复RoleType的id出现重复的情况，删除未被使用的重复RoleType
	 */
	@SuppressWarnings("unchecked")
	protected void bugFixDuplicateRoleTypeId() {
		// For each id shared by several role types, removes every one whose role URI has no
		// relationship set at all. An existing but empty set counts as use. Any error stops the
		// work and is printed.
		if (dts == null)
			return;
		try {
			// Ids are copied to a list before removals change the role-type index.
			ArrayList<String> sortedKeys = new ArrayList<String>();
			for (String key : dts.getRoleTypes().getRoleTypeIds()) {
				sortedKeys.add(key);
			}

			for (String key : sortedKeys) {
				RoleType[] roleTypes = dts.getRoleTypes().getRoleTypeById(key);
				if (roleTypes == null || roleTypes.length <= 1)
					continue;

				for (RoleType roleType : roleTypes) {
					// 是否已使用？
					boolean isUsed = false;
					for (RelationshipSet rs : dts.getRelationshipSets(roleType.getRoleURI())) {
						isUsed = true;
						break;
					}
					// A type is removed only when its owning schema is found in the DTS. When
					// every duplicate is in use, all are kept.
					if (!isUsed) {
						String baseURI = roleType.getOwnerDocument().getBaseURI();
						IXbrlDocument document = dts.getDocument(baseURI);
						if (document != null && document instanceof XbrlSchema) {
							XbrlSchema schema = (XbrlSchema) document;
							schema.removeRoleType(roleType);
							dts.getRoleTypes().remove(roleType);
							schema.setModified(true);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
