/*
 * Holds a DTS on top of the XML schema set: its documents keyed by a normalized absolute URI, its
 * role and arcrole types, and its networks of relationships keyed by link namespace, local name
 * and role. Adding a schema registers it and its types and drops the concept-by-id cache; adding a
 * linkbase runs a TaxonomyProcessor, which calls back registerRelationship for each relationship
 * it builds. The identity set of processed links lets compile, ensureProcessed and
 * createRelationshipSet build a link only once, while unregisterLink and renameRole take links out
 * so they can be rebuilt. Most access to the documents, the networks and the processed set locks
 * on that collection.
 */
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaSet;

/**
 * A DTS: its schemas (concepts, role and arcrole types), its linkbases and the networks of relationships they
 * define. {@link XbrlLoader} fills it by the discovery rules of XBRL 2.1.
 */
public class TaxonomySet extends XmlSchemaSet {
	/**
	 * Keys come from key(), so different spellings of one location share an entry; insertion order
	 * makes getDocuments list documents in the order they were added.
	 */
	private final Map<String, IXbrlDocument> documents = new LinkedHashMap<>();
	/**
	 * Keys come from setKey, so a null role and the default link role name the same network.
	 */
	private final Map<String, RelationshipSet> relationshipSets = new LinkedHashMap<>();
	private final RoleTypeCollection roleTypes = new RoleTypeCollection();
	private final ArcroleTypeCollection arcroleTypes = new ArcroleTypeCollection();
	/**
	 * Compared by identity, so two distinct link elements are tracked separately even if they are
	 * equal by equals; a link in here is not rebuilt by ensureProcessed.
	 */
	private final Set<ExtendedLink> processed = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<String, Object> properties = new HashMap<>();
	/**
	 * Lazily built by getConceptById and set to null by conceptsChanged whenever schemas or
	 * concepts change.
	 */
	private Map<String, XbrlConcept> conceptsById;
	private TaxonomySet baseTaxonomySet;
	private HandlerContext handlerContext;
	private ProcessContext processContext;
	private String entryFile;
	private system.xml.NameTable nameTable;

	/**
	 * A derived set reuses its base's handler context and so its resolver; with no base the
	 * context is made on first use by getHandlerContext.
	 */
	public TaxonomySet(TaxonomySet base) {
		this.baseTaxonomySet = base;
		if (base != null)
			this.handlerContext = base.handlerContext;
	}

	@Override
	protected XmlSchema createSchema() {
		// Every schema made by the set shares the set's name table.
		return new XbrlSchema(null, getNameTable());
	}

	/** Imports are found through the DTS resolver (the cache, the zip mappings, the shipped schemas). */
	@Override
	protected InputSource resolveEntity(String ns, String location, String baseUri) {
		// A source that has a system id but no byte stream means the location was recognized but
		// no content was found, so the load fails here instead of reading nothing; a null source
		// is passed on unchanged.
		InputSource s = getHandlerContext().getXmlResolver().resolveEntity(ns, location, baseUri);
		if (s != null && s.getByteStream() == null)
			throw new IllegalStateException("document not found: " + s.getSystemId());
		return s;
	}

	public TaxonomySet getBaseTaxonomySet() {
		return baseTaxonomySet;
	}

	public HandlerContext getHandlerContext() {
		if (handlerContext == null)
			handlerContext = new HandlerContext();
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext context) {
		this.handlerContext = context;
	}

	public ProcessContext getProcessContext() {
		// Made on first use and bound to this set; each TaxonomyProcessor created here receives
		// it.
		if (processContext == null)
			processContext = new ProcessContext(this);
		return processContext;
	}

	public net.obsavex.xbrl.core.formula.FormulaContext getFormulaContext() {
		// Asking for the formula context also creates the process context if it does not exist
		// yet.
		return getProcessContext().formula();
	}

	public void setFormulaContext(net.obsavex.xbrl.core.formula.FormulaContext context) {
		getProcessContext().setFormulaContext(context);
	}

	/** The table of names the documents of the DTS share (made when first asked). */
	public synchronized system.xml.NameTable getNameTable() {
		// Synchronized so concurrent first calls still end up sharing one table.
		if (nameTable == null)
			nameTable = new system.xml.NameTable();
		return nameTable;
	}

	public synchronized void setNameTable(system.xml.XmlNameTable table) {
		// A null table clears the field so the next getNameTable makes a fresh one; any other
		// XmlNameTable that is not a NameTable is wrapped in a new NameTable.
		this.nameTable = table == null ? null
				: table instanceof system.xml.NameTable ? (system.xml.NameTable) table : new system.xml.NameTable(table);
	}

	/** The document the DTS was discovered from. */
	public String getEntryFile() {
		return entryFile;
	}

	public void setEntryFile(String entryFile) {
		this.entryFile = entryFile;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	// ---- documents ----

	static String key(Object uri) {
		// A null URI maps to the empty key.
		if (uri == null)
			return "";
		try {
			URI u = XbrlUrlResolver.toUri(uri.toString());
			if (!u.isAbsolute() && !uri.toString().isEmpty())
				u = new java.io.File(uri.toString()).getAbsoluteFile().toURI();
			return u.normalize().toString();
		} catch (Exception e) {
			// If the string cannot be turned into a URI, the raw text is the key, which
			// getDocument's second look-up also tries.
			return uri.toString();
		}
	}

	/** Adds a document (a schema, a linkbase) to the DTS; the relationships of a linkbase are built. */
	public void addDocument(IXbrlDocument doc) {
		String k = key(doc.getBaseURI());
		// Returning early when this very document is already filed keeps its relationships from
		// being built twice; a different document under the same key replaces the old entry.
		synchronized (documents) {
			if (documents.get(k) == doc)
				return;
			documents.put(k, doc);
		}
		if (doc instanceof XbrlSchema) {
			XbrlSchema schema = (XbrlSchema) doc;
			// add() also tries to file the schema in documents, but its putIfAbsent finds the
			// entry just made above.
			add(schema);
			for (RoleType rt : schema.getRoleTypes())
				roleTypes.add(rt);
			for (ArcroleType at : schema.getArcroleTypes())
				arcroleTypes.add(at);
			conceptsChanged();
		} else if (doc instanceof XbrlDocument) {
			XbrlDocument x = (XbrlDocument) doc;
			// Every non-schema document is attached to this set, but only one whose root is a
			// Linkbase is marked as a linkbase and has its extended links turned into
			// relationships.
			x.setSchemas(this);
			if (x.getDocumentElement() instanceof Linkbase) {
				x.addContentType(XbrlContentType.Linkbase);
				new TaxonomyProcessor(this, getProcessContext()).processLinkbase(x);
			}
		}
	}

	@Override
	public void add(XmlSchema schema) {
		// putIfAbsent keeps an entry addDocument may have made already; a schema without a source
		// URI is neither filed in documents nor has its role and arcrole types registered here.
		super.add(schema);
		if (schema instanceof XbrlSchema)
			((XbrlSchema) schema).getAppinfoDocument().setSchemas(this);
		if (schema instanceof XbrlSchema && schema.getSourceURI() != null) {
			synchronized (documents) {
				documents.putIfAbsent(key(schema.getSourceURI()), (XbrlSchema) schema);
			}
			for (RoleType rt : ((XbrlSchema) schema).getRoleTypes())
				roleTypes.add(rt);
			for (ArcroleType at : ((XbrlSchema) schema).getArcroleTypes())
				arcroleTypes.add(at);
		}
		conceptsChanged();
	}

	public void removeSchema(XmlSchema schema) {
		remove(schema);
		synchronized (documents) {
			// values().remove drops one entry holding this schema, whatever its key.
			documents.values().remove(schema);
		}
		if (schema instanceof XbrlSchema) {
			for (RoleType rt : ((XbrlSchema) schema).getRoleTypes())
				roleTypes.remove(rt);
			for (ArcroleType at : ((XbrlSchema) schema).getArcroleTypes())
				arcroleTypes.remove(at);
		}
		conceptsChanged();
	}

	public IXbrlDocument getDocument(String uri) {
		if (uri == null)
			return null;
		synchronized (documents) {
			// The normalized key is tried first, then the raw string, matching the fallback key()
			// uses for unparsable locations.
			IXbrlDocument d = documents.get(key(uri));
			if (d == null)
				d = documents.get(uri);
			return d;
		}
	}

	public IXbrlDocument getDocument(URI uri) {
		return uri == null ? null : getDocument(uri.toString());
	}

	public IXbrlDocument[] getDocuments() {
		synchronized (documents) {
			// Returns a snapshot, so callers can iterate without holding the lock while documents
			// are added.
			return documents.values().toArray(new IXbrlDocument[documents.size()]);
		}
	}

	public int getDocumentCount() {
		synchronized (documents) {
			return documents.size();
		}
	}

	/** The schema of a namespace (the first one), or null. */
	public XbrlSchema getSchema(String ns) {
		// The first XbrlSchema in the order getSchemas returns them wins; other schema kinds are
		// skipped.
		for (XmlSchema s : getSchemas(ns))
			if (s instanceof XbrlSchema)
				return (XbrlSchema) s;
		return null;
	}

	/** Loads a standard schema (by its namespace) into the DTS when it is not there yet. */
	public void attachStandardSchema(String ns) {
		// Does nothing when the namespace is already in the set or has no known standard location.
		if (contains(ns))
			return;
		String location = XbrlConstants.StandardSchemaLocations.get(ns);
		if (location == null)
			return;
		new XbrlLoader(this).loadInto(location);
	}

	/** Adds an import of a namespace to a schema and loads the imported schema into the DTS. */
	public void importCoreSchema(XbrlSchema schema, String ns, String location) {
		// ns must be non-null, since it is compared with equals.
		boolean present = false;
		for (system.xml.schema.XmlSchemaExternal e : schema.getExternals())
			if (e instanceof system.xml.schema.XmlSchemaImport
					&& ns.equals(((system.xml.schema.XmlSchemaImport) e).getNamespace()))
				present = true;
		// The import is added only once per namespace, and only then is the schema marked
		// modified.
		if (!present) {
			system.xml.schema.XmlSchemaImport imp = new system.xml.schema.XmlSchemaImport(schema);
			imp.setNamespace(ns);
			imp.setSchemaLocation(location);
			schema.getExternals().add(imp);
			schema.setModified(true);
		}
		// The schema is loaded only when its namespace is missing and a location is given.
		if (!contains(ns) && location != null)
			new XbrlLoader(this).loadInto(location);
		// Each import of the namespace still without a schema is bound to the first loaded schema
		// of it; later schemas find it already bound.
		for (XmlSchema s : getSchemas(ns))
			for (system.xml.schema.XmlSchemaExternal e : schema.getExternals())
				if (e instanceof system.xml.schema.XmlSchemaImport
						&& ns.equals(((system.xml.schema.XmlSchemaImport) e).getNamespace()) && e.getSchema() == null)
					e.setSchema(s);
	}

	// ---- concepts ----

	void conceptsChanged() {
		// Any change to schemas or concepts must call this, or getConceptById may answer from the
		// stale cache.
		conceptsById = null;
	}

	public XbrlConcept getConcept(QName name) {
		if (name == null)
			return null;
		// Only schemas of the name's namespace are searched; an element that is not an XbrlConcept
		// is skipped.
		for (XmlSchema s : getSchemas(name.getNamespaceURI())) {
			XmlSchemaElement e = s.getElementByName(name);
			if (e instanceof XbrlConcept)
				return (XbrlConcept) e;
		}
		return null;
	}

	/** A concept by prefixed name (prefix:name, with the DTS prefixes), else by id, else by name. */
	public XbrlConcept getConcept(String name) {
		if (name == null)
			return null;
		name = name.trim();
		int i = name.indexOf(':');
		// A colon after position zero means a prefixed name, e.g. "p:Assets" looks up the
		// namespace of "p"; an unknown prefix gives null without trying the id or local-name
		// look-ups.
		if (i > 0) {
			String ns = getNamespaceOfPrefix(name.substring(0, i));
			return ns == null ? null : getConcept(IQName.get(ns, name.substring(i + 1)));
		}
		// A name with no prefix, or with a leading colon, is tried as an id first, then as an
		// element name in every schema.
		XbrlConcept c = getConceptById(name);
		if (c != null)
			return c;
		for (XmlSchema s : getSchemas()) {
			XmlSchemaElement e = s.getElementByName(name);
			if (e instanceof XbrlConcept)
				return (XbrlConcept) e;
		}
		return null;
	}

	public XbrlConcept getConcept(Object name) {
		if (name instanceof QName)
			return getConcept((QName) name);
		return name == null ? null : getConcept(name.toString());
	}

	/** A concept by local name and namespace. */
	public XbrlConcept getConcept(String localName, Object ns) {
		// A null namespace means no namespace.
		return getConcept(IQName.get(ns == null ? "" : ns.toString(), localName));
	}

	public XbrlConcept getConceptById(String id) {
		if (id == null)
			return null;
		Map<String, XbrlConcept> map = conceptsById;
		XbrlConcept c = map == null ? null : map.get(id);
		// A cached hit is trusted only if the concept still has that id and still belongs to a
		// schema; otherwise it is treated as stale.
		if (c != null && id.equals(c.getId()) && c.getSchema() != null)
			return c;
		// On any miss the whole map is rebuilt from all schemas, so repeated look-ups of an
		// unknown id rebuild it each time; putIfAbsent lets the first schema in iteration order
		// win a duplicate id.
		map = new HashMap<>();
		for (XmlSchema s : getSchemas())
			for (XmlSchemaElement e : s.getElements().values())
				if (e instanceof XbrlConcept && e.getId() != null)
					map.putIfAbsent(e.getId(), (XbrlConcept) e);
		conceptsById = map;
		return map.get(id);
	}

	XbrlConcept getConceptById(XbrlSchema schema, String id) {
		// The set-wide match is used only if it lies in the given schema; otherwise that schema
		// alone is scanned. id must be non-null for the scan.
		XbrlConcept c = getConceptById(id);
		if (c != null && c.getSchema() == schema)
			return c;
		for (XmlSchemaElement e : schema.getElements().values())
			if (e instanceof XbrlConcept && id.equals(e.getId()))
				return (XbrlConcept) e;
		return null;
	}

	/** The prefix that a schema of the DTS declares for a namespace. */
	public String getPrefixOfNamespaceURI(String ns) {
		// Schemas of the namespace itself are asked first, then every schema, then the standard
		// prefix table; empty prefixes are skipped.
		for (XmlSchema s : getSchemas(ns)) {
			String p = s.getPrefixOfNamespace(ns);
			if (p != null && !p.isEmpty())
				return p;
		}
		for (XmlSchema s : getSchemas()) {
			String p = s.getPrefixOfNamespace(ns);
			if (p != null && !p.isEmpty())
				return p;
		}
		return XbrlConstants.StandardPrefixes.get(ns);
	}

	@Override
	public String getNamespaceOfPrefix(String prefix) {
		String ns = super.getNamespaceOfPrefix(prefix);
		// Falls back to a reverse look-up in the standard prefix table, returning the first
		// namespace whose standard prefix matches.
		if (ns == null)
			for (Map.Entry<String, String> e : XbrlConstants.StandardPrefixes.entrySet())
				if (e.getValue().equals(prefix))
					return e.getKey();
		return ns;
	}

	public RoleTypeCollection getRoleTypes() {
		return roleTypes;
	}

	public ArcroleTypeCollection getArcroleTypes() {
		return arcroleTypes;
	}

	// ---- relationships ----

	private static String setKey(QName linkName, String role) {
		// For example, a presentation link with a null role gets "namespace|presentationLink|"
		// followed by the default link role URI.
		return linkName.getNamespaceURI() + "|" + linkName.getLocalPart() + "|"
				+ (role == null ? XbrlConstants.LinkRoleDefault : role);
	}

	void markProcessed(ExtendedLink link) {
		synchronized (processed) {
			processed.add(link);
		}
	}

	void ensureProcessed(ExtendedLink link) {
		boolean done;
		synchronized (processed) {
			done = processed.contains(link);
		}
		// The check is made under the lock but the build is not; a link detached from any document
		// is skipped.
		if (!done && link.getOwnerDocument() != null)
			new TaxonomyProcessor(this, getProcessContext()).processLink(link);
	}

	void registerRelationship(Relationship r) {
		ExtendedLink link = r.getOwnerExtended();
		XbrlInstance inst = XbrlHelper.instanceOf(link);
		// Links inside an instance feed the instance's own networks, so their relationships stay
		// out of this set's networks.
		RelationshipSet set = inst != null ? inst.getRelationshipSet(link.getNodeName(), link.getRole())
				: getOrCreateRelationshipSet(link.getNodeName(), link.getRole());
		set.addRelaionship(r);
	}

	void unregisterRelationship(Relationship r) {
		ExtendedLink link = r.getOwnerExtended();
		XbrlInstance inst = XbrlHelper.instanceOf(link);
		// The set's network is only looked up, not created, and a missing one is ignored.
		RelationshipSet set = inst != null ? inst.getRelationshipSet(link.getNodeName(), link.getRole())
				: relationshipSets.get(setKey(link.getNodeName(), link.getRole()));
		if (set != null)
			set.removeRelaionship(r);
	}

	/**
	 * Leaves link.relationships as it is, but clearing the processed mark lets ensureProcessed or
	 * compile build the link again.
	 */
	void unregisterLink(ExtendedLink link) {
		for (Relationship r : new ArrayList<>(link.relationships))
			unregisterRelationship(r);
		synchronized (processed) {
			processed.remove(link);
		}
	}

	RelationshipSet getOrCreateRelationshipSet(QName linkName, String role) {
		synchronized (relationshipSets) {
			// A null role is stored as the default link role, so getRoleURI of any network made
			// here is non-null.
			return relationshipSets.computeIfAbsent(setKey(linkName, role),
					k -> new RelationshipSet(this, IQName.get(linkName.getNamespaceURI(), linkName.getLocalPart()),
							role == null ? XbrlConstants.LinkRoleDefault : role));
		}
	}

	/** The network of an extended link name and role, or null when no link of the DTS has them. */
	public RelationshipSet getRelationshipSet(QName linkName, String role) {
		synchronized (relationshipSets) {
			// Only looks up; a missing network gives null rather than being created.
			return relationshipSets.get(setKey(linkName, role));
		}
	}

	/** The network of an extended link, made empty when there is none yet. */
	public RelationshipSet createRelationshipSet(ExtendedLink link) {
		// The network is made first so it exists even when the link yields no relationships;
		// ensureProcessed then fills it unless the link was already built.
		RelationshipSet set = getOrCreateRelationshipSet(link.getNodeName(), link.getRole());
		ensureProcessed(link);
		return set;
	}

	public List<RelationshipSet> getRelationshipSets() {
		synchronized (relationshipSets) {
			// Returns a copy, so the filters below iterate without holding the lock.
			return new ArrayList<>(relationshipSets.values());
		}
	}

	/** The networks of a link element name. */
	public List<RelationshipSet> getRelationshipSets(QName linkName) {
		List<RelationshipSet> list = new ArrayList<>();
		for (RelationshipSet s : getRelationshipSets())
			if (s.getExtendedName().equals(linkName))
				list.add(s);
		return list;
	}

	/** The networks of a link role. */
	public List<RelationshipSet> getRelationshipSets(String role) {
		List<RelationshipSet> list = new ArrayList<>();
		for (RelationshipSet s : getRelationshipSets())
			if (s.getRoleURI().equals(role))
				list.add(s);
		return list;
	}

	public List<RelationshipSet> getPresentationRelationships() {
		return getRelationshipSets(QNameConstants.presentationLink);
	}

	public RelationshipSet getPresentationRelationships(String role) {
		return getRelationshipSet(QNameConstants.presentationLink, role);
	}

	public List<RelationshipSet> getCalculationRelationships() {
		return getRelationshipSets(QNameConstants.calculationLink);
	}

	public List<RelationshipSet> getDefinitionRelationships() {
		return getRelationshipSets(QNameConstants.definitionLink);
	}

	public List<RelationshipSet> getReferenceRelationships() {
		return getRelationshipSets(QNameConstants.referenceLink);
	}

	/** The label networks: link:labelLink and the generic links holding element-label arcs. */
	public List<RelationshipSet> getLabelRelationships() {
		List<RelationshipSet> list = getRelationshipSets(QNameConstants.labelLink);
		// A generic link network counts when at least one of its relationships has the
		// element-label arcrole; the break keeps it from being added more than once.
		for (RelationshipSet s : getRelationshipSets(QNameConstants.genericLink))
			for (Relationship r : s.getRelationships())
				if (XbrlConstants.ElementLabel.equals(r.arcrole())) {
					list.add(s);
					break;
				}
		return list;
	}

	public void removeRelationshipSets(RelationshipSet set) {
		synchronized (relationshipSets) {
			// Only the network is dropped; its links remain marked processed, so ensureProcessed
			// will not rebuild them into a new one.
			relationshipSets.values().remove(set);
		}
	}

	public void removeRelationshipSets(String role, QName linkName) {
		synchronized (relationshipSets) {
			relationshipSets.remove(setKey(linkName, role));
		}
	}

	/** Takes the relationships of a linkbase out of the networks (the document stays). */
	public void removeRelationships(XbrlDocument doc) {
		XdmElement root = doc.getDocumentElement();
		// Only linkbase roots are handled; because the document stays, a later compile finds its
		// links unprocessed and rebuilds them.
		if (root instanceof Linkbase)
			for (ExtendedLink l : ((Linkbase) root).getExtendedLinks())
				unregisterLink(l);
	}

	/** Takes a linkbase out of the DTS: its relationships and the document. */
	public void suspendLinkbase(XbrlDocument doc) {
		// After this, compile no longer sees the document, so its links are not rebuilt.
		removeRelationships(doc);
		synchronized (documents) {
			documents.values().remove(doc);
		}
	}

	/** Builds the relationships of linkbases (added or changed). */
	public void compileLinkbases(List<Linkbase> linkbases) {
		// Every link is rebuilt even if already processed; processLink first drops the link's
		// earlier relationships.
		TaxonomyProcessor p = new TaxonomyProcessor(this, getProcessContext());
		for (Linkbase lb : linkbases)
			for (ExtendedLink l : lb.getExtendedLinks())
				p.processLink(l);
	}

	/** Builds the relationships of every linkbase not processed yet, and links the schemas' imports. */
	@Override
	public void compile() {
		// Builds only links not yet marked processed.
		for (IXbrlDocument d : getDocuments())
			if (d instanceof XbrlDocument && ((XbrlDocument) d).getDocumentElement() instanceof Linkbase)
				for (ExtendedLink l : ((Linkbase) ((XbrlDocument) d).getDocumentElement()).getExtendedLinks())
					ensureProcessed(l);
		// Unbound imports and includes are tied to documents already in the set, resolving each
		// location against the schema's source URI; nothing is loaded here.
		for (XmlSchema s : getSchemas())
			for (system.xml.schema.XmlSchemaExternal e : s.getExternals())
				if (e.getSchema() == null && e.getSchemaLocation() != null) {
					URI uri = getHandlerContext().getXmlResolver().resolveUri(s.getSourceURI(), e.getSchemaLocation());
					IXbrlDocument d = getDocument(uri);
					if (d instanceof XmlSchema)
						e.setSchema((XmlSchema) d);
				}
	}

	/** Makes the look-ups of a changed schema again (concepts, role and arcrole types). */
	public void reprocess(XbrlSchema schema) {
		// Types are only added, so a role or arcrole type the schema no longer declares stays
		// registered.
		for (RoleType rt : schema.getRoleTypes())
			roleTypes.add(rt);
		for (ArcroleType at : schema.getArcroleTypes())
			arcroleTypes.add(at);
		for (XmlSchemaElement e : schema.getElements().values())
			if (e instanceof XbrlConcept)
				((XbrlConcept) e).reset();
		conceptsChanged();
	}

	/** A link of a name and role in an editable linkbase (made in one that has links of that name if needed). */
	public ExtendedLink getEditableExtendedLink(QName linkName, String role) {
		// An existing link in the network is reused only if its document is writable and the link
		// is still attached to a parent.
		RelationshipSet set = getRelationshipSet(linkName, role);
		if (set != null)
			for (ExtendedLink l : set.getExtendedLinks())
				if (l.getOwnerDocument() != null && !l.getOwnerDocument().isReadOnly() && l.getParent() != null)
					return l;
		// Otherwise the first editable linkbase the helper returns gets a new link; null is
		// returned when there is none.
		for (Linkbase lb : XbrlHelper.getEditableLinkbases(this, linkName)) {
			ExtendedLink l = lb.addExtendedLink(linkName, role);
			RoleType rt = roleTypes.getSingle(role);
			// A roleRef is added only when a role type of that URI is known.
			if (rt != null)
				lb.addRoleRef(rt);
			// The new link has no arcs, so it is marked processed and its network made now,
			// letting getRelationshipSet find it.
			markProcessed(l);
			getOrCreateRelationshipSet(linkName, role);
			return l;
		}
		return null;
	}

	/** Follows a changed role URI: roleRefs, links and resources using it, and the network keys. */
	void renameRole(RoleType roleType, String oldUri, String newUri) {
		// The role type is rekeyed first so look-ups by the new URI find it.
		roleTypes.rekey(roleType);
		for (IXbrlDocument d : getDocuments()) {
			if (!(d instanceof XbrlDocument))
				continue;
			XdmElement root = ((XbrlDocument) d).getDocumentElement();
			if (!(root instanceof Linkbase))
				continue;
			Linkbase lb = (Linkbase) root;
			boolean changed = false;
			for (RoleRef ref : lb.getRoleRefs())
				if (oldUri.equals(ref.getRoleURI())) {
					ref.setRoleURI(newUri);
					changed = true;
				}
			for (ExtendedLink l : lb.getExtendedLinks())
				if (oldUri.equals(l.getRole())) {
					// Unregistering must happen before the role changes, since the network is
					// found by the link's current role; the rebuild then files the relationships
					// under the new role, leaving the old network in place.
					unregisterLink(l);
					l.setRole(newUri);
					ensureProcessed(l);
					changed = true;
				}
			// Only a linkbase that actually had a roleRef or link renamed is marked modified.
			if (changed)
				((XbrlDocument) d).setModified(true);
		}
	}

	// ---- dimensions ----

	/** The dimensional relationship sets of the DTS by link role (compiled by the XBRL Dimensions processor). */
	public Map<String, net.obsavex.xbrl.core.dimension.XdtDRS> getAllDRS() {
		return net.obsavex.xbrl.core.dimension.XdtProcessor.getAllDRS(this);
	}

	/** The default member of a dimension (dimension-default arc), or null. */
	public QName getDefaultDimensionMember(QName dimension) {
		QName[] all = getDimensionDefault(dimension);
		// Takes the first default in the order getDimensionDefault found them.
		return all.length == 0 ? null : all[0];
	}

	/** The default members of a dimension over all definition networks. */
	public QName[] getDimensionDefault(QName dimension) {
		// An unknown dimension gives an empty array; the ordered set removes defaults repeated
		// across networks while keeping first-seen order.
		XbrlConcept dim = getConcept(dimension);
		Set<QName> result = new LinkedHashSet<>();
		if (dim != null)
			for (RelationshipSet rs : getDefinitionRelationships())
				for (Relationship r : rs.getEffectiveChildren(dim))
					if (XbrlConstants.DimensionDefault.equals(r.arcrole()) && r.toConcept() != null)
						result.add(r.toConcept().getQName());
		return result.toArray(new QName[result.size()]);
	}

	/** The dimensions that have a default member. */
	public Collection<QName> hasDefaultDimensions() {
		Set<QName> result = new LinkedHashSet<>();
		// Uses the raw relationships of each network and keeps the dimension side of
		// dimension-default arcs whose isOptional() is true.
		for (RelationshipSet rs : getDefinitionRelationships())
			for (Relationship r : rs.getRelationships())
				if (r.isOptional() && XbrlConstants.DimensionDefault.equals(r.arcrole()) && r.fromConcept() != null)
					result.add(r.fromConcept().getQName());
		return result;
	}

	/** Reads a document of the DTS through its resolver. */
	InputStream open(String uri) throws IOException {
		InputStream in = getHandlerContext().getXmlResolver().open(uri);
		// A null stream from the resolver becomes an IOException naming the URI.
		if (in == null)
			throw new IOException("document not found: " + uri);
		return in;
	}

	@Override
	public String toString() {
		// Prints "null" for the entry file when none was set.
		return "DTS " + entryFile + " (" + getDocumentCount() + " documents)";
	}
}
