/*
 * Strips unreferenced content from the editable parts of a DTS and its instance: relationships in
 * linkbases, concepts in entry schemas, linkbase refs whose documents are empty or cannot be
 * resolved, imports of read-only schemas that only declare role types, and the xbrldi declarations
 * on the instance. clean sets the target action, delegates to runCleaning, and then removes the
 * xbrldi schemaLocation pair when no dimensional member name is pending. The private passes share
 * the fields factsByConcept, presentationSets, definitionSets and pendingNames. Those fields are
 * read here but never assigned, so they must be filled before the passes that use them run; a null
 * collection throws when it is iterated or queried.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.utils.NamespacePrefixList;

/**
 * 将XBRL报表清洗成符合上交所XBRL规范的实例.
 */

public class ShanghaiCleaner extends Cleaner
{
	/**
	 * Names treated as still in use: removeUnusedConcepts skips any concept whose name is here,
	 * and clean keeps the xbrldi declarations while explicitMember or typedMember is present.
	 */
	private HashSet<QName> pendingNames = new HashSet<QName>();
	/**
	 * Only the keys are consulted: in byInstance mode, a relationship set survives when any
	 * endpoint concept's name is a key.
	 */
	private Map<QName, List<Fact>> factsByConcept;
	private Map<QName, XbrlConcept> conceptsByName;
	/**
	 * removeUnusedConcepts keeps any concept contained in this or definitionSets, and
	 * purgeUnreferencedRelationships gathers every target of both collections.
	 */
	private Collection<RelationshipSet> presentationSets;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept currentConcept;

	/**
	 * 概念与关系集的组合键
	 */
	static class ConceptSetKey
	{
		/**
		 * The name is compared with equals, but the set is compared by identity, so two distinct
		 * RelationshipSet objects give different keys even if they are equal.
		 */
		private QName name;
		private RelationshipSet set;
		// cached hash code, computed lazily
		private int hash;

		public ConceptSetKey(QName name, RelationshipSet set)
		{
			this.name = name;
			this.set = set;
		}

		@Override
		public int hashCode()
		{
			// Zero doubles as "not yet computed", so a key whose combined hash is 0 recomputes it
			// on each call; the result is unchanged because the fields are only assigned in the
			// constructor.
			if (hash == 0)
			{
				// Because equal keys share the same set object, they always produce equal hashes,
				// which keeps this consistent with equals.
				hash = ((Object) name).hashCode() * 31 + ((Object) set).hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o instanceof ConceptSetKey)
			{
				ConceptSetKey other = (ConceptSetKey) o;
				if (((Object) other.name).equals(name) && other.set == set)
					return true;
				return false;
			}
			return false;
		}
	}

	/**
	 * 链接
	 */
	static class ConceptLink
	{
		/**
		 * The constructor sets only fromConcept, toConcept and set; otherSet, both relationships
		 * and summary stay null until assigned elsewhere.
		 */
		XbrlConcept toConcept;
		RelationshipSet set;
		RelationshipSet otherSet;

		XbrlConcept fromConcept;
		Relationship firstRelationship;
		Relationship reverseRelationship;

		ExtendedLinkSummary summary;

		@Override
		public String toString()
		{
			// For example, concepts A and B print as "A ->B".
			return fromConcept + " ->" + toConcept;
		}

		ConceptLink(XbrlConcept fc, XbrlConcept tc, RelationshipSet rs)
		{
			fromConcept = fc;
			toConcept = tc;
			this.set = rs;
		}
	}

	/**
	 * Only the concept is fixed at creation; the counter and the four concept sets start empty and
	 * are filled by callers.
	 */
	private static class ConceptUsage
	{
		final XbrlConcept concept;
		Set<Object> targets = new HashSet<Object>();
		MutableInteger count = new MutableInteger();
		Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> parentConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> childConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> siblingConcepts = new HashSet<XbrlConcept>();

		ConceptUsage(XbrlConcept concept)
		{
			this.concept = concept;
		}
	}

	private String text;

	static final BigDecimal TOLERANCE = new BigDecimal("0.1");

	/**
	 * Walks editable linkbase documents and inspects only definition and presentation links. In
	 * byInstance mode, the whole DTS relationship set for the link's role is emptied when none of
	 * its endpoint concepts has facts. Otherwise, a definition set is emptied when none of its
	 * relationships touches a presentation set returned for the same role.
	 */
	private void purgeLinkbaseRelationships()
	{
		IXbrlDocument[] docs = dts.getDocuments();
		for (IXbrlDocument doc : docs)
		{
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument)
			{
				XbrlDocument docu = (XbrlDocument) doc;
				if (docu.getDocumentElement() instanceof Linkbase)
				{
					Linkbase link = (Linkbase) docu.getDocumentElement();
					// roleRefs are keyed by URI so addMissingRoleRef can see which roles are
					// already referenced; a later roleRef with the same URI replaces an earlier
					// one in the map.
					Map<String, RoleRef> map = mapRoleRefs(link);
					Set<String> urisHasRoleType = new HashSet<String>();
					// removeUnusedRoleRef runs only when the linkbase held at least one definition
					// or presentation link.
					boolean haveLinks = false;
					for (ExtendedLink extLink : link.getExtendedLinks())
					{
						QName name = extLink.getNodeName();
						if (!name.equals(QNameConstants.definitionLink)
								&& !name.equals(QNameConstants.presentationLink))
							continue;
						haveLinks = true;

						List<Relationship> testList = extLink.getRelationships();
						if (testList != null)
						{
							// The loop runs over a snapshot, so changes made to the link's
							// relationships during this pass do not alter the list being walked.
							testList = new ArrayList<Relationship>(testList);

							// The standard link role needs no roleRef, so only custom roles are
							// checked.
							if (!"http://www.xbrl.org/2003/role/link".equals(extLink.getRole()))
							{
								addMissingRoleRef(extLink, map);
							}

							HashSet<XbrlConcept> set = new HashSet<XbrlConcept>();
							for (Relationship test : testList)
							{
								if (test.isRemoved())
									continue;
								XbrlConcept conf = test.fromConcept();
								if (conf != null)
									set.add(conf);

								XbrlConcept ct = test.toConcept();
								if (ct != null)
								{
									set.add(ct);
								}
								else
								{
									// When the arc ends on a resource instead of a concept, the
									// resource's role is recorded and later passed to
									// removeUnusedRoleRef.
									if (test.toTarget() instanceof Resource)
									{
										String href = ((Resource) test.toTarget()).getRole();
										if (href != null)
										{
											urisHasRoleType.add(href);
										}
									}
								}
							}

							if (byInstance)
							{
								// The set fetched by element name and role spans the whole DTS,
								// not just this one extended link.
								RelationshipSet rs = dts.getRelationshipSet(name, extLink.getRole());
								if (rs == null)
								{
									System.out.println("NULL = " + extLink.getRole());
									// A role with no relationship set skips both the fact test and
									// the definition check for this link.
									continue;
								}

								// Example: with arcs A->B and B->C where only C has facts, the
								// scan stops at the second arc and nothing is purged; if no
								// concept has facts, every target is purged.
								boolean hasNoFacts = true;
								for (Relationship r : rs.getRelationships())
								{
									XbrlConcept conf = r.fromConcept();
									if (conf != null && factsByConcept.containsKey(conf.getQName()))
									{
										hasNoFacts = false;
										break;
									}

									XbrlConcept ct = r.toConcept();
									if (ct != null && factsByConcept.containsKey(ct.getQName()))
									{
										hasNoFacts = false;
										break;
									}
								}

								if (hasNoFacts)
								{
									// Targets are gathered into a separate set first, so purging
									// does not happen while the relationships are being walked.
									HashSet<Object> targets = new HashSet<Object>();
									rs.getAllTargets(targets);
									for (Object target : targets)
									{
										rs.purgeRelationships(target);
									}
								}
								// In byInstance mode, the presentation-link check below never
								// runs.
								continue;
							}

							if (name.equals(QNameConstants.definitionLink))
							{
								// 检查定义链接是否和展示链接关联.
								List<RelationshipSet> pcls = findPresentationSets(extLink.getRole());
								RelationshipSet rs = dts.getRelationshipSet(QNameConstants.definitionLink,
										extLink.getRole());
								if (rs != null)
								{
									// The scan stops at the first relationship whose from or to
									// target appears in any presentation set with the same role.
									boolean hasNoPresent = true;
									for (Relationship r : rs.getRelationships())
									{
										Object fromTarget = r.fromTarget();
										Object toTarget = r.toTarget();
										boolean find = false;
										for (RelationshipSet prs : pcls)
										{
											if (prs.contains(fromTarget) || prs.contains(toTarget))
											{
												find = true;
												hasNoPresent = false;
												break;
											}
										}
										if (find)
											break;
									}

									if (hasNoPresent)
									{
										HashSet<Object> targets = new HashSet<Object>();
										rs.getAllTargets(targets);
										for (Object target : targets)
										{
											rs.purgeRelationships(target);
											fixBug("remove " + target + " @" + rs);
										}
									}
								}
							}
						}
						else
						{
							// A link whose relationship list is null and that has no child
							// elements is detached from its parent.
							if (extLink.elements().length == 0 && extLink.getParent() != null)
							{
								extLink.getParent().removeChild(extLink);
							}
						}
					}
					if (haveLinks)
					{
						removeUnusedRoleRef(link, urisHasRoleType);
					}
				}
			}
		}
	}

	/**
	 * Removes concepts from editable entry schemas that are neither pending nor contained in any
	 * presentation or definition set.
	 */
	private void removeUnusedConcepts()
	{
		for (XbrlSchema xs : getEntrySchema())
		{
			if (xs != null && !xs.isReadOnly())
			{
				List<XbrlConcept> unusedConcepts = new ArrayList<XbrlConcept>();
				Map<QName, Object> elements = xs.getElements();
				if (elements != null && !elements.isEmpty())
				{
					Set<Map.Entry<QName, Object>> entrySet = elements.entrySet();
					for (Map.Entry<QName, Object> e : entrySet)
					{
						QName name = e.getKey();
						// Schema elements that are not concepts are skipped.
						XbrlConcept concept = (e.getValue() instanceof XbrlConcept) ? (XbrlConcept) e.getValue() : null;
						if (concept == null)
							continue;

						if (pendingNames.contains(name))
							continue;

						if (containedInAnySet(concept, presentationSets))
						{
							continue;
						}

						if (containedInAnySet(concept, definitionSets))
							continue;
						unusedConcepts.add(concept);
					}
				}

				// Removal happens after the scan, so the elements map is not changed while it is
				// being iterated.
				for (XbrlConcept c : unusedConcepts)
				{
					// Only removals that removeConcept reports as successful are logged.
					boolean remove = xs.removeConcept(dts, c, true);
					if (remove)
					{
						fixBug("remove concept: " + c + " not used.", true);
					}
				}
			}
		}
	}

	/**
	 * isEmptyLinkbase returns false for documents that do not resolve, so refs to missing
	 * documents survive here; removeNotFoundLinkbaseRefs handles those.
	 */
	private void removeEmptyLinkbaseRefs()
	{
		for (XbrlSchema xs : getEntrySchema())
		{
			if (xs != null && !xs.isReadOnly())
			{
				for (LinkbaseRef lrf : xs.getLinkbaseRefs())
				{
					if (isEmptyLinkbase(dts.getDocument(lrf.getDiscoveredUri(null))))
					{
						xs.removeLinkbaseRef(lrf);
					}
				}
			}
		}
	}

	private void removeNotFoundLinkbaseRefs()
	{
		// The first exception is logged and ends the pass, so any remaining schemas are left
		// unchecked.
		try
		{
			for (XbrlSchema xs : getEntrySchema())
			{
				if (xs != null && !xs.isReadOnly())
				{
					for (LinkbaseRef lrf : xs.getLinkbaseRefs())
					{
						if (dts.getDocument(lrf.getDiscoveredUri(null)) == null)
						{
							// This flag makes clean report that something changed.
							_hasBugFixed = true;
							xs.removeLinkbaseRef(lrf);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWatch.error("removeNotFoundLinkbaseRef: " + e.getMessage());
		}
	}

	/**
	 * A null document, one that is not an XbrlDocument, or one whose root is not a Linkbase all
	 * count as not empty.
	 */
	private boolean isEmptyLinkbase(IXbrlDocument doc)
	{
		if (doc == null || !(doc instanceof XbrlDocument))
			return false;
		XbrlDocument xdoc = (XbrlDocument) doc;
		if (xdoc.getDocumentElement() instanceof Linkbase)
		{
			Linkbase link = (Linkbase) xdoc.getDocumentElement();
			return link.isEmpty();
		}
		return false;
	}

	/**
	 * For each editable entry schema, resolves every import and, when the imported schema is
	 * read-only and declares only role types, unbinds every prefix mapped to its namespace. The
	 * import element itself is left in place.
	 */
	private void removeUnusedNamespaces()
	{
		XbrlSchema[] arrayOfXbrlSchema = this.getEntrySchema();
		for (XbrlSchema sourceSchema : arrayOfXbrlSchema)
		{
			if (sourceSchema == null || sourceSchema.isReadOnly())
				continue;

			List<XmlSchemaExternal> importes = new ArrayList<XmlSchemaExternal>(sourceSchema.getExternals());
			for (XmlSchemaExternal ext : importes)
			{
				if (ext instanceof XmlSchemaImport)
				{
					XmlSchemaImport i = (XmlSchemaImport) ext;
					XmlSchema schema = i.getSchema();
					if (schema == null)
					{
						// When the import holds no schema, the first schema the DTS registers for
						// that namespace is used.
						XmlSchema[] sList = dts.getSchemas(i.getNamespace());
						if (sList != null && sList.length > 0)
							schema = sList[0];
					}

					if (schema == null || !(schema instanceof XbrlSchema))
						continue;

					XbrlSchema xs = (XbrlSchema) schema;
					if (xs.isReadOnly())
					{
						// Example: a read-only schema with two role types and nothing else
						// qualifies; one that also declares a single element does not.
						if (xs.getElements().isEmpty() && xs.getAttributes().isEmpty()
								&& xs.getArcroleTypes().isEmpty() && !xs.getRoleTypes().isEmpty())
						{
							String namespaceIri = xs.getTargetNamespace();
							if (!StringUtils.isEmpty(namespaceIri))
							{
								NamespacePrefixList nsp = sourceSchema.getNamespaceContext();
								Iterator<String> prefixIter = nsp.getPrefixes(namespaceIri);
								while (prefixIter.hasNext())
								{
									String rem = prefixIter.next();
									nsp.remove(rem, namespaceIri);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same import resolution as removeUnusedNamespaces, but each resolved XBRL schema is handed to
	 * removeUnusedImport, which may remove the import.
	 */
	private void cleanImportedSchemas()
	{
		XbrlSchema[] arrayOfXbrlSchema = this.getEntrySchema();
		for (XbrlSchema sourceSchema : arrayOfXbrlSchema)
		{
			if (sourceSchema == null || sourceSchema.isReadOnly())
				continue;

			List<XmlSchemaExternal> importes = new ArrayList<XmlSchemaExternal>(sourceSchema.getExternals());
			for (XmlSchemaExternal ext : importes)
			{
				if (ext instanceof XmlSchemaImport)
				{
					XmlSchemaImport i = (XmlSchemaImport) ext;
					XmlSchema schema = i.getSchema();
					if (schema == null)
					{
						XmlSchema[] sList = dts.getSchemas(i.getNamespace());
						if (sList != null && sList.length > 0)
							schema = sList[0];
					}

					if (schema == null || !(schema instanceof XbrlSchema))
						continue;
					removeUnusedImport((XbrlSchema) schema, sourceSchema, i);
				}
			}
		}
	}

	/**
	 * Acts only on read-only schemas that have role types but no elements and no arcrole types;
	 * attributes are not checked here. The schema is left alone when any of its role URIs has a
	 * relationship set with at least one relationship.
	 */
	private void removeUnusedImport(XbrlSchema xs, XmlSchema sourceSchema, XmlSchemaImport item)
	{
		if (xs.isReadOnly() && xs.getElements().isEmpty() && xs.getArcroleTypes().isEmpty()
				&& !xs.getRoleTypes().isEmpty())
		{
			boolean find = false;
			for (RoleType rt : xs.getRoleTypes())
			{
				Collection<RelationshipSet> sets = dts.getRelationshipSets(rt.getRoleURI());
				for (RelationshipSet r : sets)
				{
					// Relationship sets that have no relationships do not count as a use of the
					// role.
					if (r.getRelationships().size() == 0)
						continue;
					find = true;
					break;
				}
				if (find)
					break;
			}
			if (find)
				return;

			// The prefixes are unbound even when isSchemaUnused later keeps the import.
			String namespaceIri = xs.getTargetNamespace();
			if (!StringUtils.isEmpty(namespaceIri))
			{
				NamespacePrefixList nsp = sourceSchema.getNamespaceContext();
				Iterator<String> prefixIter = nsp.getPrefixes(namespaceIri);
				while (prefixIter.hasNext())
				{
					String rem = prefixIter.next();
					nsp.remove(rem, namespaceIri);
				}
			}

			// When the import goes, its role types are also removed from the DTS and their URIs
			// are recorded in removedRoleTypes.
			if (isSchemaUnused(xs, (XbrlSchema) sourceSchema))
			{
				sourceSchema.removeItem(item);

				for (RoleType rt : xs.getRoleTypes())
				{
					this.dts.getRoleTypes().remove(rt);
					this.removedRoleTypes.add(rt.getRoleURI());
				}
			}
		}
	}

	/**
	 * Gathers every generic-link relationship that starts at one of the schema's role types. Each
	 * read-only document owning such an arc must contain no other relationships; if so, the source
	 * schema's linkbaseRefs to that document are removed. It returns false at the first document
	 * holding any other relationship, and refs already removed for earlier documents stay removed.
	 */
	private boolean isSchemaUnused(XbrlSchema xs, XbrlSchema sourceSchema)
	{
		List<Relationship> types = null;
		Collection<RelationshipSet> sets = dts.getRelationshipSets(QNameConstants.genericLink);
		for (RelationshipSet rs : sets)
		{
			for (RoleType rt : xs.getRoleTypes())
			{
				List<Relationship> l = rs.getChildren(rt);
				for (Relationship r : l)
				{
					if (types == null)
						types = new ArrayList<Relationship>();

					// Grouped relationships are flattened into their individual members.
					if (r.isSingle())
						types.add(r);
					else
					{
						for (Relationship i : r.toArray())
						{
							types.add(i);
						}
					}
				}
			}
		}
		if (types != null && types.size() != 0)
		{
			List<XbrlDocument> docs = new ArrayList<XbrlDocument>();

			for (Relationship rel : types)
			{
				XbrlDocument doc = rel.arc().getOwnerDocument();
				// Editable documents are skipped, and each owning document is checked only once.
				if (docs.contains(doc) || !doc.isReadOnly())
					continue;

				Linkbase base = (doc.getDocumentElement() instanceof Linkbase) ? (Linkbase) doc.getDocumentElement()
						: null;
				if (base == null)
					continue;

				boolean find = true;
				// Example: a document holding three relationships, two of which are in types, sets
				// find to false and makes the method return false.
				for (ExtendedLink link : base.getExtendedLinks())
				{
					for (Relationship r : link.getRelationships())
					{
						if (types.contains(r))
							continue;
						find = false;
						break;
					}

					if (!find)
						break;
				}

				if (find)
				{
					for (LinkbaseRef lrf : sourceSchema.getLinkbaseRefs())
					{
						URI hrefuri = lrf.getDiscoveredUri(null);
						IXbrlDocument rdoc = dts.getDocument(hrefuri);
						if (doc == rdoc)
						{
							sourceSchema.removeLinkbaseRef(lrf);
						}
					}
					docs.add(doc);
				}
				else
					return false;
			}

			return true;
		}
		// Reached both when no role-type relationships exist and when every owning document held
		// only those relationships.
		return true;
	}

	/**
	 * Any Throwable from runCleaning is printed rather than rethrown, so the xbrldi step still
	 * runs and the result reflects whatever was fixed before the failure.
	 */
	@Override
	public boolean clean(boolean removeRelationship, boolean buildAllDomainMember)
	{
		this._targetAction = TargetAction.Clean;
		try
		{
			runCleaning(removeRelationship, buildAllDomainMember);
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}

		// Without pending explicit or typed members, the xbrldi prefix and its schemaLocation pair
		// are dropped.
		if (!pendingNames.contains(QNameConstants.explicitMember)
				&& !pendingNames.contains(QNameConstants.typedMember))
		{
			xbrlInstance.removeAttributeNode("xmlns:xbrldi");
			String schemlocation = xbrlInstance.getAttributeValue(QNameConstants.schemaLocation);
			// An instance without a schemaLocation attribute has nothing to strip.
			if (schemlocation != null && schemlocation.contains("http://www.xbrl.org/2006/xbrldi-2006.xsd"))
			{
				schemlocation = schemlocation.replace("http://www.xbrl.org/2006/xbrldi-2006.xsd", "");
				schemlocation = schemlocation.replace("http://xbrl.org/2006/xbrldi", "").trim();
				if (StringUtils.isEmpty(schemlocation))
					xbrlInstance.removeAttributeNode(QNameConstants.schemaLocation);
				else
					xbrlInstance.setAttribute(QNameConstants.schemaLocation, schemlocation);
				_hasBugFixed = true;
				// Flags the instance's owner document as modified so the change is recorded on it.
				xbrlInstance.getOwnerDocument().setModified(true);
			}
		}
		return _hasBugFixed;
	}

	/**
	 * Collects every target of the presentation and definition sets, then purges label and
	 * reference relationships rooted at any concept outside that collection. Orphan locators in
	 * editable linkbases are pruned afterwards, once the purges are done.
	 */
	private void purgeUnreferencedRelationships()
	{
		HashSet<Object> conceptSet = new HashSet<Object>();
		for (RelationshipSet rs : presentationSets)
		{
			rs.getAllTargets(conceptSet);
		}
		for (RelationshipSet rs : definitionSets)
		{
			rs.getAllTargets(conceptSet);
		}

		Collection<RelationshipSet> lrs = dts.getLabelRelationships();
		for (RelationshipSet rs : lrs)
		{
			// Only roots that are concepts are purged; Loc roots are left untouched.
			for (Object obj : rs.getRootNodes())
			{
				if (obj instanceof XbrlConcept)
				{
					if (!conceptSet.contains(obj))
					{
						rs.purgeRelationships(obj);
					}
				}
				else
				{
					if (obj instanceof Loc)
					{
					}
				}
			}
		}

		lrs = dts.getReferenceRelationships();
		for (RelationshipSet rs : lrs)
		{
			for (Object obj : rs.getRootNodes())
			{
				if (obj instanceof XbrlConcept)
				{
					if (!conceptSet.contains(obj))
					{
						rs.purgeRelationships(obj);
					}
				}
			}
		}

		IXbrlDocument[] docs = dts.getDocuments();
		for (IXbrlDocument doc : docs)
		{
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument)
			{
				XbrlDocument docu = (XbrlDocument) doc;
				if (docu.getDocumentElement() instanceof Linkbase)
				{
					Linkbase link = (Linkbase) docu.getDocumentElement();
					for (ExtendedLink extLink : link.getExtendedLinks())
					{
						pruneOrphanLocators(extLink);
					}
				}
			}
		}
	}

	private Map<String, RoleRef> mapRoleRefs(Linkbase link)
	{
		Map<String, RoleRef> map = new HashMap<String, RoleRef>();
		for (RoleRef r : link.getRoleRefs())
		{
			map.put(r.getRoleURI(), r);
		}

		return map;

	}

	/**
	 * Does nothing without an instance. Walks every extended link in editable linkbases, not just
	 * definition and presentation links. In byInstance mode, presentation links go to
	 * pruneUnreferencedConcepts with the collected concepts, and calculation links go to
	 * pruneDefinitionTargets. Unlike purgeLinkbaseRelationships, removeUnusedRoleRef runs for
	 * every linkbase.
	 */
	private void cleanLinkbaseRelationships()
	{
		if (this.xbrlInstance == null)
			return;

		IXbrlDocument[] docs = dts.getDocuments();
		for (IXbrlDocument doc : docs)
		{
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument)
			{
				XbrlDocument docu = (XbrlDocument) doc;
				if (docu.getDocumentElement() instanceof Linkbase)
				{
					Linkbase link = (Linkbase) docu.getDocumentElement();
					Map<String, RoleRef> map = mapRoleRefs(link);
					Set<String> urisHasRoleType = new HashSet<String>();
					for (ExtendedLink extLink : link.getExtendedLinks())
					{
						QName name = extLink.getNodeName();
						boolean isDefinitionLink = name.equals(QNameConstants.definitionLink);

						List<Relationship> testList = extLink.getRelationships();
						if (testList != null)
						{
							testList = new ArrayList<Relationship>(testList);

							if (!"http://www.xbrl.org/2003/role/link".equals(extLink.getRole()))
							{
								addMissingRoleRef(extLink, map);
							}

							HashSet<XbrlConcept> set = new HashSet<XbrlConcept>();
							for (Relationship test : testList)
							{
								if (test.isRemoved())
									continue;

								// The endpoints of dimension-default arcs in definition links are
								// not added, so they never reach the concept set or the role
								// collection.
								if (isDefinitionLink
										&& "http://xbrl.org/int/dim/arcrole/dimension-default".equals(test.arcrole()))
								{
									continue;
								}

								XbrlConcept conf = test.fromConcept();
								if (conf != null)
									set.add(conf);

								XbrlConcept ct = test.toConcept();
								if (ct != null)
								{
									set.add(ct);
								}
								else
								{
									if (test.toTarget() instanceof Resource)
									{
										String href = ((Resource) test.toTarget()).getRole();
										if (href != null)
										{
											urisHasRoleType.add(href);
										}
									}
								}
							}

							if (byInstance)
							{
								if (name.equals(QNameConstants.presentationLink))
									pruneUnreferencedConcepts(set,
											dts.getRelationshipSet(name, extLink.getRole()));
								else if (name.equals(QNameConstants.calculationLink))
									pruneDefinitionTargets(dts.getRelationshipSet(name, extLink.getRole()));
							}
							// Orphan locators are pruned for every link that has a relationship
							// list, whether or not byInstance is set.
							pruneOrphanLocators(extLink);
						}
						else
						{
							if (extLink.elements().length == 0 && extLink.getParent() != null)
							{
								extLink.getParent().removeChild(extLink);
							}
						}
					}
					removeUnusedRoleRef(link, urisHasRoleType);
				}
			}
		}
	}
}
