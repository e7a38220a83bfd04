/*
 * Builds an in-memory formula linkbase from a bundled template and adds to it what generated
 * formulas need: namespace prefixes, schemaLocation pairs, roleRefs and arcroleRefs, and filter
 * resources with their arcs. ensureLinkbase must run first, because the other methods read or
 * change the linkbase field it sets. The processedKeys set is shared between roles and arcroles,
 * so each URI is referenced once. The xfix custom functions are imported on demand, the first time
 * a rounding expression is requested.
 */
package net.obsavex.xbrl.excel.formula;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.formula.ConceptDataType;
import net.obsavex.xbrl.core.formula.ConceptDataTypeType;
import net.obsavex.xbrl.core.formula.CustomFunction;
import net.obsavex.xbrl.core.formula.DimensionFilterDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.VariableSet;
import net.obsavex.xbrl.core.formula.VariableSetFilterArc;
import net.obsavex.xbrl.core.messages.MessageManager;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.qizx.api.Node;

class FormulaLinkbaseBuilder {
	/**
	 * Null until ensureLinkbase loads the template; ensureNamespace, addArcroleRef and addRoleRef
	 * dereference it.
	 */
	protected Linkbase linkbase;
	XbrlInstance instance;
	TaxonomySet taxonomySet;
	FormulaExecutor executor;
	/**
	 * Namespace URIs already passed to ensureNamespace, created on the first call; a repeated URI
	 * skips only the prefix step, and the schemaLocation check runs every time.
	 */
	private Set<String> namespaces;

	FormulaLinkbaseBuilder(FormulaExecutor executor, XbrlInstance instance) {
		this.executor = executor;
		this.instance = instance;
		this.taxonomySet = instance.getOwnerDTS();
	}

	/**
	 * When the linkbase has no prefix for the name's namespace, the prefix is taken from the first
	 * taxonomy schema for that URI; nothing is declared if there is no such schema or it has no
	 * prefix.
	 */
	void ensureNamespace(QName name) {
		String uri = name.getNamespaceURI();
		if (namespaces == null) {
			namespaces = new HashSet<String>();
		}
		if (!namespaces.contains(uri)) {
			namespaces.add(uri);
			String prefix = linkbase.getPrefixOfNamespace(uri);
			if (StringUtils.isEmpty(prefix)) {
				XmlSchema[] schemas = taxonomySet.getSchemas(uri);
				if (schemas != null && schemas.length > 0) {
					prefix = schemas[0].getPrefixOfNamespace(uri);
					if (!StringUtils.isEmpty(prefix)) {
						linkbase.setAttribute("xmlns:" + prefix, uri);
					}
				}
			}
		}
		// A "uri location" pair is appended only when the attribute does not already contain the
		// URI as a substring and XbrlHelper knows a location for it.
		String schemaLocation = linkbase.getAttributeValue(QNameConstants.schemaLocation);
		if (!schemaLocation.contains(uri)) {
			String url = XbrlHelper.getSchemaLocation(uri);
			if (url != null) {
				schemaLocation += " " + uri + " " + url;
				linkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation);
			}
		}
	}

	/**
	 * One set for both addArcroleRef and addRoleRef, so a URI is recorded by whichever method
	 * handles it first.
	 */
	private HashSet<String> processedKeys = new HashSet<String>();

	/**
	 * Standard arcroles are only marked as handled; others are looked up in the taxonomy, then in
	 * the core XBRL set. An arcrole found in neither is not recorded, so a later call searches
	 * again.
	 */
	void addArcroleRef(Arc arc, String arcroleUri) {
		if (processedKeys.contains(arcroleUri))
			return;
		if (arc.isStandardArcrole(arcroleUri)) {
			processedKeys.add(arcroleUri);
			return;
		}
		ArcroleType[] items = taxonomySet.getArcroleTypes().get(arcroleUri);
		if (items == null || items.length == 0)
			items = XbrlLoader.getXbrlCore().getArcroleTypes().get(arcroleUri);
		if (items != null && items.length > 0) {
			linkbase.addArcroleRef(arc, items[0]);
			processedKeys.add(arcroleUri);
		}
	}

	void addRoleRef(String roleUri) {
		if (processedKeys.contains(roleUri))
			return;
		RoleType[] items = taxonomySet.getRoleTypes().get(roleUri);
		if (items == null || items.length == 0)
			items = XbrlLoader.getXbrlCore().getRoleTypes().get(roleUri);
		// The defining schema is found by the base URI of the roleType's document, first among
		// core documents and then in the taxonomy; its target namespace is added to schemaLocation
		// if it is not already there.
		if (items != null && items.length > 0) {
			String s = items[0].getOwnerDocument().getBaseURI();
			IXbrlDocument xsd = XbrlLoader.getXbrlCore().getDocument(s);
			XbrlSchema schema = (xsd instanceof XbrlSchema) ? (XbrlSchema) xsd : null;
			if (schema == null) {
				xsd = taxonomySet.getDocument(s);
				schema = (xsd instanceof XbrlSchema) ? (XbrlSchema) xsd : null;
			}
			if (schema != null) {
				String ns = schema.getTargetNamespace();
				if (!StringUtils.isEmpty(ns)) {
					String schemaLocation = linkbase.getAttributeValue(QNameConstants.schemaLocation);
					if (StringUtils.isEmpty(schemaLocation) || !schemaLocation.contains(ns)) {
						// A null attribute counts as empty, so the first pair starts with a space.
						schemaLocation = (schemaLocation == null ? "" : schemaLocation) + " " + ns + " " + schema.getBaseURI();
						linkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation);
					}
				}
			}
			linkbase.addRoleRef(items[0]);
			processedKeys.add(roleUri);
		}
	}

	/**
	 * Gives half of one unit in the variable's decimals place: for variable "a" with decimals 2,
	 * power(10, -2) is 0.01, and 0.01 div 2 gives 0.005. The xfix functions it calls are imported
	 * on first use.
	 */
	String getRoundingFunction(String fv) {
		if (!initialized) {
			importXfixFunctions();
		}
		return "xfix:power( 10 , -1 * xfix:decimals( $" + fv + ") ) div 2 ";
	}

	/**
	 * Returns the first label whose language starts with "zh" and whose role is the standard label
	 * role; otherwise returns the prefixed name.
	 */
	String getLabelOrPrefixedName(XbrlConcept concept) {
		for (Object item : concept.getLabels(taxonomySet)) {
			Label label = (Label) item;
			if (label.getLang().startsWith("zh") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
				return label.getInnerText();
			}
		}
		return concept.getPrefixedName();
	}
	/**
	 * Read by addSeparateMemberFilter, which dereferences both when it creates the filter
	 * resource.
	 */
	XbrlConcept memberConcept, dimensionConcept;
	boolean enabled;

	/**
	 * Attaches to the variable set an explicit-dimension filter for dimensionConcept with member
	 * memberConcept; with applyComplement true the filter is negated. The resource is created once
	 * per link, found by its label, but every call appends a new arc.
	 */
	void addSeparateMemberFilter(ExtendedLink link, VariableSet vs, boolean applyComplement) {
		if (!enabled)
			return;
		ExtendedLinkSummary sum = new ExtendedLinkSummary(link, taxonomySet);
		final String M_NAME = "filter_SeparateMember__";
		if (sum.hasArcEnd(M_NAME) == false) {
			ExplicitDimension filter = (ExplicitDimension) link.createResource(QNameConstants.dfExplicitDimension,
					M_NAME, null);
			link.appendChild(filter);

			DimensionFilterDimension dim = filter.createDimension();
			filter.appendChild(dim);
			QNameElement qe = filter.createQname();
			dim.appendChild(qe);
			qe.setInnerText(dimensionConcept.getPrefixedName());

			ExplicitDimensionMember arg = filter.createMember();
			filter.appendChild(arg);
			qe = filter.createQname();
			arg.appendChild(qe);
			qe.setInnerText(memberConcept.getPrefixedName());
		}
		VariableSetFilterArc arc = (VariableSetFilterArc) link.createArc(QNameConstants.variableSetFilterArc,
				"http://xbrl.org/arcrole/2008/variable-set-filter", "9");
		link.appendChild(arc);
		arc.setFrom(vs.getLabel());
		arc.setTo(M_NAME);
		arc.setComplement(applyComplement);
	}

	/**
	 * True when any roleType for the URI has a definition text containing "Separate"; a URI with
	 * no roleTypes gives false.
	 */
	boolean isSeparateRole(String roleUri) {
		RoleType[] roles = taxonomySet.getRoleTypes().get(roleUri);
		if (roles != null) {
			for (RoleType r : roles) {
				String s = r.getDefinitionText();
				if (s != null && (s.contains("Separate") || s.contains("Separated")))
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Like getLabelOrPrefixedName, but uses the given taxonomy and label role, and falls back to
	 * the local name.
	 */
	String getLabelOrName(XbrlConcept concept, TaxonomySet tax, String role) {
		for (Object item : concept.getLabels(tax)) {
			Label label = (Label) item;
			if (label.getLang().startsWith("zh") && label.getRole().equals(role)) {
				return label.getInnerText();
			}
		}
		return concept.getName();
	}

	/**
	 * Links the fact variable to a non-strict conceptDataType filter on monetaryItemType, labelled
	 * lb_monetaryItem. The resource is looked for only among the link's direct children and is
	 * created if absent. The arc, with complement and cover off, is appended only when createArc
	 * returns a VariableFilterArc.
	 */
	void addMonetaryItemFilter(ExtendedLink link, FactVariable fv) {
		final String NAME = "lb_monetaryItem";
		boolean exist = false;
		for (XdmNode node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Resource) {
				if (NAME.equals(((Resource) node).getLabel())) {
					exist = true;
					break;
				}
			}
		}
		if (exist == false) {
			ConceptDataType dt = new ConceptDataType("cf", "conceptDataType", "http://xbrl.org/2008/filter/concept",
					link.getOwnerDocument());
			dt.setAttribute(QNameConstants.strict, "false");
			dt.setXlinkType();
			dt.setLabel(NAME);
			ConceptDataTypeType t = dt.createDataType();
			dt.appendChild(t);
			QNameElement qe = t.createQNameElement();
			qe.setInnerText("xbrli:monetaryItemType");
			t.appendChild(qe);
			link.appendChild(dt);
		}
		Arc newArc = link.createArc(QNameConstants.variableFilterArc, "http://xbrl.org/arcrole/2008/variable-filter", "2.0");
		if (newArc instanceof VariableFilterArc) {
			VariableFilterArc arc = (VariableFilterArc) newArc;
			arc.setComplement(false);
			arc.setCover(false);
			arc.setFrom(fv.getLabel());
			arc.setTo(NAME);
			link.appendChild(newArc);
		}
	}

	/**
	 * Set when the taxonomy already defines the xfix functions, or when at least one generic link
	 * is copied in; it stays false when the linkbase is null or the load fails, so later calls try
	 * again.
	 */
	private boolean initialized;

	/**
	 * Imports the xfix custom function links into the linkbase unless the
	 * taxonomy already defines them.
	 */
	private void importXfixFunctions() {
		if (initialized)
			return;
		if (linkbase == null)
			return;
		// The taxonomy's generic links are searched for a custom function named instantDuration in
		// the xfix namespace; finding it means the set is present and nothing is imported.
		Collection<RelationshipSet> rss = taxonomySet.getRelationshipSets(QNameConstants.genericLink);
		IQName name = IQName.get("http://www.xbrl.org/2008/function/instance/extension", "instantDuration");
		for (RelationshipSet relationshipSet : rss) {
			Iterator<?> targets = relationshipSet.getFromTargets().iterator();
			while (targets.hasNext()) {
				Object obj = targets.next();
				if (obj instanceof CustomFunction) {
					if (name.equals(((CustomFunction) obj).getFunctionName())) {
						initialized = true;
						return;
					}
				}
			}
		}
		// Otherwise the bundled xfix resource is parsed, and each top-level genericLink element is
		// deep-copied into the linkbase's document and appended to the linkbase.
		XbrlDocument doc = new XbrlDocument("http://www.xbrl.org/2008/function/instance/extension.xsd",
				taxonomySet.getNameTable());
		InputStream input = openResource("/net/obsavex/xbrl/excel/formula/xfix-2012-05-01.xml");
		try {
			doc.load(input);
			doc.setSchemas(taxonomySet);
			XdmNode docElem = doc.getDocumentElement();
			for (XdmNode node = docElem.getFirstChild(); node != null; node = node.getNextSibling()) {
				// node nature 2: element
				if (node.getNodeNature() == Node.ELEMENT && QNameConstants.genericLink.equals(node.getNodeName())) {
					try {
						XdmNode r = linkbase.getOwnerDocument().importNode(node, true);
						linkbase.appendChild(r);
						initialized = true;
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing before ensureLinkbase has built the linkbase, or for a null concept.
	 */
	void registerConceptNamespace(XbrlConcept concept) {
		if (linkbase != null && concept != null) {
			ensureNamespace(concept.getQName());
		}
	}

	static final String LINK_ROLE = "http://www.xbrl.org/2008/role/link";
	public static final String DEFAULT_BASE_URI = "http://filling.roma.org/gen/formula.xml";
	private static final boolean ENABLED = true;

	/**
	 * Builds the linkbase once from the bundled SampleFormula template, using uri as the base URI,
	 * or DEFAULT_BASE_URI when uri is empty. Later calls return the same linkbase and ignore uri.
	 * Prefixes cas and ifrs are declared when the taxonomy maps them, and null is returned if the
	 * template fails to parse.
	 */
	protected Linkbase ensureLinkbase(String uri) {
		if (StringUtils.isEmpty(uri)) {
			uri = DEFAULT_BASE_URI;
		}
		if (linkbase == null) {
			XbrlDocument doc = new XbrlDocument(uri, taxonomySet.getNameTable());
			InputStream input = openResource("/net/obsavex/xbrl/excel/formula/SampleFormula.xml");
			try {
				doc.load(input);
				doc.setSchemas(taxonomySet);
				linkbase = (Linkbase) doc.getDocumentElement();
				String s = taxonomySet.getNamespaceOfPrefix("cas");
				if (!StringUtils.isEmpty(s)) {
					linkbase.setAttribute("xmlns:cas", s);
				}
				s = taxonomySet.getNamespaceOfPrefix("ifrs");
				if (!StringUtils.isEmpty(s)) {
					linkbase.setAttribute("xmlns:ifrs", s);
				}
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		return linkbase;
	}

	/**
	 * Tries MessageManager's class loader first, then Class.getResource with the same name; any
	 * error is printed, and the result is null when neither yields a stream.
	 */
	protected static InputStream openResource(String name) {
		InputStream input = MessageManager.class.getClassLoader().getResourceAsStream(name);
		try {
			if (input == null) {
				URL url = MessageManager.class.getResource(name);
				input = url.openConnection().getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}
}
