/*
 * Adds facts, units, contexts and footnotes to a report's XBRL instance, building them from meta
 * objects. init takes the instance, taxonomy set and identifier defaults from the report, builds
 * the unit and context id allocators, records the first footnoteLink and indexes the existing
 * facts by name. addFact resolves each concept, fills in a missing unit, decimals and context,
 * places the fact ahead of the footnote links and merges it into an equal existing fact.
 * addFootnote links facts to footnotes inside a footnoteLink and updates an existing footnote that
 * has the same language instead of adding a new one.
 */
package net.obsavex.xbrl.xpe;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.xpe.model.MetaContext;
import net.obsavex.xbrl.xpe.model.MetaFact;
import net.obsavex.xbrl.xpe.model.MetaFootnote;
import net.obsavex.xbrl.xpe.model.MetaUnit;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XpeInstanceEditor extends XpeMessageThrower {
	private XbrlInstance instance;
	private XpeReport report;
	private TaxonomySet taxonomySet;
	private String identifierValue;
	private String identifierScheme;
	private UnitIdAllocator unitIdBuilder;
	private ContextBuilder contextIdBuilder;
	/**
	 * One summary per extended link, created lazily by getOrCreateSummary; addFootnote picks the
	 * footnoteLink it writes to from this map's keys.
	 */
	private Map<ExtendedLink, ExtendedLinkSummary> extendedLinkSummaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
	/**
	 * New instance-level facts are inserted before this link, so facts stay ahead of the footnote
	 * links.
	 */
	private FootnoteLink firstFootnoteLink;
	/**
	 * Facts indexed by element name; loaded in init, extended by registerFact and searched by
	 * findExistingFact to detect duplicates.
	 */
	private Map<QName, List<Fact>> factsByName;

	XpeInstanceEditor(XpeReport report) throws XpeException {
		super(report.getSetting().getDefaultLang());
		this.report = report;
		init();
	}

	private ExtendedLinkSummary getOrCreateSummary(ExtendedLink link) {
		ExtendedLinkSummary r = extendedLinkSummaries.get(link);
		if (r == null) {
			r = new ExtendedLinkSummary(link, taxonomySet);
			extendedLinkSummaries.put(link, r);
		}
		return r;
	}

	private void init() throws XpeException {
		this.instance = report.getXbrlInstance();
		this.taxonomySet = report.getTaxonomySet();
		this.identifierValue = report.getSetting().identifierValue;
		this.identifierScheme = report.getSetting().identifierScheme;
		unitIdBuilder = new UnitIdAllocator(instance, report);
		contextIdBuilder = new ContextBuilder(instance, report);

		firstFootnoteLink = null;
		// Scans only the direct children of the instance, and records only elements named
		// footnoteLink that are FootnoteLink objects.
		for (XdmNode node = instance.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// node nature 2: element
			if (node.getNodeNature() == 2
					&& QNameConstants.footnoteLink.equals(node.getNodeName())) {
				if (node instanceof FootnoteLink) {
					FootnoteLink footnoteLink = (FootnoteLink) node;
					if (firstFootnoteLink == null)
						firstFootnoteLink = footnoteLink;
					getOrCreateSummary(footnoteLink);
				}
			}
		}

		if (instance == null) {
			factsByName = new HashMap<QName, List<Fact>>();
		} else {
			factsByName = instance.getAllFacts(true);
		}
	}

	/**
	 * Looks for a fact that is a direct child of the instance and that XdtEqual2 reports equal.
	 * Nil matches are removed from the document along the way but stay in factsByName. The first
	 * non-nil match is returned.
	 */
	private Fact findExistingFact(Fact fact) {
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list == null || list.size() <= 0)
			return null;
		for (Fact child : list) {
			if (child.getParent() == instance && child.XdtEqual2(fact)) {
				if (child.isNil()) {
					child.getParent().removeChild(child);
				} else {
					debug("find exists fact in instance: " + child);
					return child;
				}
			}
		}
		return null;
	}

	private void registerFact(Fact fact) {
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list == null) {
			list = new ArrayList<Fact>();
			factsByName.put(fact.getNodeName(), list);
		}
		list.add(fact);
	}

	static void debug(Object value) {
		LogWatch.debug(value);
	}

	void reset() throws XpeException {
		init();
		// This runs after init, so the summaries that init just created for the existing footnote
		// links are discarded as well.
		extendedLinkSummaries.clear();
	}

	/**
	 * For boolean items, the two Chinese yes/no words map to true/false and any other value
	 * becomes null. For date items, everything from the "T" on is dropped, so YYYY-MM-DDThh:mm
	 * becomes YYYY-MM-DD. Values of other types pass through unchanged.
	 */
	private String normalizeValue(XbrlConcept c, String value) {
		if (c.isTypeOf(ConceptType.BooleanItem)) {
			if ("是".equals(value)) {
				value = "true";
			} else if ("否".equals(value)) {
				value = "false";
			}
			if (!"true".equals(value) && !"false".equals(value))
				value = null;
		}else if(c.isTypeOf(ConceptType.DateItem)){
			if(!StringUtils.isEmpty(value) && value.contains("T")){
				value=value.substring(0,value.indexOf("T"));
			}
		}
		return value;
	}

	/**
	 * Declares the concept's prefix on the instance root so the prefix of each added fact
	 * resolves; repeated calls rewrite the same attribute.
	 */
	private void declareNamespace(XbrlConcept c) {
		String nsUri = c.getSchema().getTargetNamespace();
		instance.setAttribute("xmlns:" + c.getTargetPrefix(), nsUri);
	}

	/**
	 * Creates a fact from the meta fact under the given parent, recursing into tuple children. Throws
	 * when the concept is unknown.
	 */
	private Fact addFact(MetaFact fact, XbrlElement parent) throws XpeException {
		XbrlConcept concept = taxonomySet.getConcept(fact.getPrefixedName());
		if (concept == null) {
			throwMessage10(fact.getPrefixedName());
		}

		String value = normalizeValue(concept, fact.getValue());
		String contextRef = fact.getContextRef();
		String unitRef = fact.getUnitRef();
		// A numeric item with no unit gets a default unit: the default currency for monetary
		// items, shares for shares items, currency divided by shares for per-share items, and pure
		// otherwise.
		if (concept.isNumeric() && StringUtils.isEmpty(unitRef)) {
			if (concept.isMonetaryItem()) {
				unitRef = unitIdBuilder.createUnitForMeasure(report
						.getSetting().getDefaultCurrency());
			} else if (concept.isSharesItem()) {
				unitRef = unitIdBuilder.createUnitForMeasure("shares");
			} else if (QNameConstants.numPerShareItemType.equals(concept
					.getSchemaTypeName())) {
				unitRef = unitIdBuilder.createDivideUnit(report.getSetting()
						.getDefaultCurrency(), "shares");
			} else {
				unitRef = unitIdBuilder.createUnitForMeasure("pure");
			}
		}

		Fact newFact = instance.createFact(concept.getQName());
		// A requested id is kept only if no element in the document already uses it. Otherwise
		// XbrlHelper.setFactId sets an id on the new fact, and its return value is written back to
		// the meta fact.
		if (!StringUtils.isEmpty(fact.getId())) {
			if (instance.getOwnerDocument().getElementById(fact.getId()) == null) {
				newFact.setId(fact.getId());
			} else {
				fact.setId(XbrlHelper.setFactId(newFact));
			}
		}
		// Instance-level facts go before the first footnoteLink so facts stay ahead of footnote
		// links in document order.
		if (parent != instance)
			parent.appendChild(newFact);
		else if (firstFootnoteLink != null)
			instance.insertBefore(newFact, firstFootnoteLink);
		else
			instance.appendChild(newFact);
		declareNamespace(concept);

		if (concept.isItem()) {// item
			if (!StringUtils.isEmpty(value)) {
				newFact.setInnerText(value);
				if (concept.isNumeric() && !concept.isFraction()) {
					// Missing decimals come from the scale of the value: 12.50 gives 2, 1200 gives
					// 0 and 1.2E+3 gives -2. A value that BigDecimal cannot parse gets INF.
					String decimals = fact.getDecimals();
					if (StringUtils.isEmpty(decimals)) {
						try {
							BigDecimal bd = new BigDecimal(value);
							decimals = Integer.toString(bd.scale());
						} catch (Exception e) {
							decimals = "INF";
						}
					}
					newFact.setDecimals(decimals);
				}
			} else if (concept.isTypeOf(ConceptType.StringItem)) {
				newFact.setAttribute(QNameConstants.nil, "true");
			}

			if (concept.isNumeric() && !StringUtils.isEmpty(unitRef)) {
				newFact.setUnitRef(unitRef);
			}
			if (StringUtils.isEmpty(contextRef)) {
				// Without a context ref, the context builder derives one from the concept and the
				// meta fact.
				contextRef = contextIdBuilder.getFactContextRef(concept, fact);
			}
			newFact.setContextRef(contextRef);
		} else if (concept.isTuple()) { // tuple
			// Tuple children are added recursively under the new tuple; they skip the duplicate
			// check below because their parent is not the instance.
			for (MetaFact tf : fact.getChildren()) {
				addFact(tf, newFact);
			}
		}

		// 对于相同的数据项，只保留第一项。
		if (newFact.isItem() && parent == instance) {
			// When an equal fact exists, it takes the new text and the new node is removed. A nil
			// new fact also makes the old fact nil and strips its decimals and precision. The meta
			// fact then refers to the surviving fact.
			Fact existFact = findExistingFact(newFact);
			if (existFact == null) {
				registerFact(newFact);
			} else if (existFact != null) {
				existFact.setInnerText(newFact.getInnerText());
				instance.removeChild(newFact);
				if (newFact.isNil()) {
					existFact.setNil(true);
					existFact.removeAttributeNode(QNameConstants.decimals);
					existFact.removeAttributeNode(QNameConstants.precision);
				}
				newFact = existFact;
			}
		}
		fact.setFact(newFact);
		return newFact;
	}

	/**
	 * Marks the report setting as not up to date before any change and the document as modified
	 * afterwards; a null or empty list changes nothing.
	 */
	public void addFacts(List<MetaFact> facts) throws XpeException {
		if (facts == null || facts.size() == 0)
			return;
		report.getSetting().setUpToDate(false);
		for (MetaFact f : facts) {
			addFact(f, instance);
		}
		instance.getOwnerDocument().setModified(true);
	}

	/**
	 * Only fills in ids on the meta units through the allocator; a unit whose resolved id is empty
	 * keeps the id it already has.
	 */
	public void addUnits(List<MetaUnit> units) throws XpeException, IOException {
		if (units == null || units.size() == 0)
			return;

		for (MetaUnit u : units) {
			completeUnit(u);
		}
	}

	public void addContexts(List<MetaContext> contexts) throws XpeException,
			IOException {
		if (contexts == null || contexts.size() == 0)
			return;

		for (MetaContext c : contexts) {
			completeContext(c);
		}
	}

	/**
	 * An empty identifier value or scheme takes the report default before the context builder
	 * assigns the id, so the id reflects the filled-in identifier.
	 */
	private void completeContext(MetaContext c) throws XpeException {
		if (StringUtils.isEmpty(c.getIdentifierValue())) {
			c.setIdentifierValue(identifierValue);
		}
		if (StringUtils.isEmpty(c.getIdentifierScheme())) {
			c.setIdentifierScheme(identifierScheme);
		}
		c.setId(contextIdBuilder.getMetaContextRef(c));
	}

	private void completeUnit(MetaUnit u) {
		String id = unitIdBuilder.resolveMetaUnit(u);
		if (!StringUtils.isEmpty(id))
			u.setId(id);
	}

	@Override
	TaxonomySet getTaxonomySet() {
		return this.taxonomySet;
	}

	/**
	 * Skips footnotes that have neither a fact nor a fact id. A missing language falls back to the
	 * report's default language, then to the environment's default language.
	 */
	public void addFootnotes(List<MetaFootnote> footnotes) throws XpeException {
		if (footnotes == null || footnotes.size() == 0)
			return;
		for (MetaFootnote footnote : footnotes) {
			if (StringUtils.isEmpty(footnote.getFactId())
					&& footnote.getFact() == null)
				continue;
			if (StringUtils.isEmpty(footnote.getLang())) {
				String lang = report.getSetting().getDefaultLang();
				if (StringUtils.isEmpty(lang))
					lang = report.getFactory().getEnviroment().getDefaultLang();
				footnote.setLang(lang);
			}
			addFootnote(footnote);
			instance.getOwnerDocument().setModified(true);
		}
	}

	@SuppressWarnings("unchecked")
	private void addFootnote(MetaFootnote footnote) throws XpeException {
		Fact fact = footnote.getFact();
		if (fact == null) {
			XdmElement el = instance.getOwnerDocument().getElementById(
					footnote.getFactId());
			if (el == null) {
				throwMessage14(footnote.getFactId());
			}
			if (!(el instanceof Fact)) {
				throwMessage15(footnote.getFactId());
			}
			fact = (Fact) el;
			footnote.setFact(fact);
		}

		// A fact with no id takes the footnote's fact id when no element uses it yet; the value
		// returned by XbrlHelper.setFactId is then stored on the footnote.
		if (StringUtils.isEmpty(fact.getId())) {
			String id = footnote.getFactId();
			if (StringUtils.isEmpty(id) == false
					&& instance.getOwnerDocument().getElementById(id) == null) {
				fact.setId(id);
			}
		}
		footnote.setFactId(XbrlHelper.setFactId(fact));

		// 检查现有脚注是否与正在添加的脚注一致。
		for (Iterator<?> it = instance.getRelationshipSets().iterator(); it.hasNext();) {
			RelationshipSet rs = (RelationshipSet) it.next();
			List<Relationship> children = (List<Relationship>) (List<?>) rs.getChildren(fact);
			for (Relationship rel : children) {
				// A footnote already linked from this fact in the same language gets the new text
				// and nothing more is added, so repeated calls for one language update the
				// footnote instead of duplicating it.
				if (!(rel.toTarget() instanceof Footnote))
					continue;
				Footnote fn = (Footnote) rel.toTarget();
				if (fn.getLang().equals(footnote.getLang())) {
					fn.setInnerText(footnote.getValue());
					return;// Already exists
				}
			}
		}

		// add a new footnote
		ExtendedLink link = null;
		// The map is a HashMap, so when several links exist, which link ends up here depends on
		// its iteration order.
		if (extendedLinkSummaries.size() > 0) {
			// use the last link.
			for (ExtendedLink l : extendedLinkSummaries.keySet()) {
				link = l;
			}
		}

		FootnoteLink fl = null;
		if (link != null && link instanceof FootnoteLink) {
			fl = (FootnoteLink) link;
		} else {
			// With no footnote link in the summaries, a new footnoteLink is appended to the
			// instance; its summary is created just below.
			fl = instance.createFootnoteLink();
			instance.appendChild(fl);
		}
		ExtendedLinkSummary summary = getOrCreateSummary(fl);
		Loc fl_loc = null;
		String factId = fact.getId();
		// Reuses a loc that already points at this fact, so one loc serves all of the fact's
		// footnotes; otherwise a new loc labelled from the fact id is appended.
		for (ArcEnd end : (List<ArcEnd>) (List<?>) summary.getArcEnds(fact.getId())) {
			if (((Object) end) instanceof Loc) {
				Loc tmp = (Loc) (Object) end;
				if (tmp.getTarget() == fact) {
					fl_loc = tmp;
					break;
				}
			}
		}
		if (fl_loc == null) {
			fl_loc = fl.createLoc(fact, summary.getNextLabel(factId));
			fl.appendChild(fl_loc);
		}

		// Appends the footnote, then an arc from the loc to it, and records the relationship in
		// the summary so later lookups in the same session can see it.
		Footnote fn = fl.createFootnote(
				summary.getNextLabel("footnote_" + fact.getId()),
				footnote.getValue(), footnote.getLang());
		fl.appendChild(fn);
		Arc arc = fl.createArc(QNameConstants.footnoteArc,
				"http://www.xbrl.org/2003/arcrole/fact-footnote", "1.0");
		arc.setFrom(fl_loc.getLabel());
		arc.setTo(fn.getLabel());
		fl.appendChild(arc);
		summary.addRelationship(instance, fl_loc, fn, arc);

		instance.getOwnerDocument().setModified(true);
	}
}
