package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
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
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.utils.NamespacePrefixList;

public class CasCleaner extends Cleaner {
	private HashSet<QName> qnameSet;

	private Map<QName, List<Fact>> factsByConcept;

	private Collection<RelationshipSet> presentationRelationships;

	private Collection<RelationshipSet> definitionSets;

	private XbrlConcept currentConcept;

	private Map<ExtendedLink, String> linkRoles;

	static class QNameRelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		public QNameRelationshipKey(QName qname, RelationshipSet set) {
			this.name = qname;
			this.relationshipSet = set;
		}

		@Override
		public int hashCode() {
			// Caches the hash lazily; 0 means not yet computed, so a key whose real hash is 0
			// recomputes on every call. Both name and relationshipSet must be non-null before
			// hashCode is called.
			if (hash == 0) {
				hash = 31 * name.hashCode() + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof QNameRelationshipKey) {
				QNameRelationshipKey obj2 = (QNameRelationshipKey) obj;
				// The relationship set is compared by identity while the name is compared by
				// value, so two equal-looking sets from different objects are different keys.
				return (obj2.name.equals(name) && obj2.relationshipSet == relationshipSet);
			}
			return false;
		}
	}

	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context ctx) {
			context = ctx;
			// The hash is taken once at construction; if the context changes afterwards, the key
			// stays in its old bucket.
			hash = ctx.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey k2 = (obj instanceof ContextKey) ? (ContextKey) obj : null;
			if (k2 == null) {
				return false;
			}
			if (k2.context == context) {
				return true;
			}
			// Identical contexts match at once; otherwise XdtEqual decides, and it must agree with
			// computeHashCode for map lookups to work.
			return context.XdtEqual(k2.context);
		}
	}

	static class ConceptLink {
		XbrlConcept toConcept;

		RelationshipSet relationshipSet;

		RelationshipSet secondRelationshipSet;

		XbrlConcept fromConcept;

		Relationship firstRelationship;

		Relationship secondRelationship;

		ExtendedLinkSummary summary;

		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		@Override
		public int hashCode() {
			// Hashes only the target concept's QName while equals also checks the source, so links
			// that differ only in source share a bucket but stay distinct.
			return toConcept.getQName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConceptLink) {
				ConceptLink link = (ConceptLink) obj;
				// Concepts are compared by identity, not by QName.
				return link.fromConcept == fromConcept && link.toConcept == toConcept;
			}
			return false;
		}

		ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet set) {
			fromConcept = from;
			toConcept = to;
			relationshipSet = set;
		}
	}

	static class StringPair {
		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String localName) {
			// Null becomes "", so getters never return null after a setter runs; resetting hash
			// forces recomputation on the next hashCode.
			this.localName = localName != null ? localName : "";
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String first) {
			this.first = first != null ? first : "";
			hash = 0;
		}

		private String localName, first;

		int hash;

		@Override
		public int hashCode() {
			// Example: first "a" and localName "b" give "a".hashCode() + 17 * "b".hashCode() = 97
			// + 17 * 98 = 1763.
			if (hash == 0)
				hash = getFirst().hashCode() + (getLocalName().hashCode() * 17);
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof StringPair) {
				StringPair nv2 = (StringPair) object;
				// Throws NullPointerException if either pair never had its setters called, because
				// the fields start out null.
				if (first.equals(nv2.first) && localName.equals(nv2.localName))
					return true;
			}
			return false;
		}
	}

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

	/**
	 * Prunes presentation and definition links in every writable linkbase. In reuse mode a
	 * separate pass is used, which prunes a network only when it has optional arcs.
	 */
	private void cleanLinkbases() {
		if (this.getExtendMode().isReuseMode()) {
			cleanLinkbasesForReuse();
			return;
		}

		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument) {
				XbrlDocument xdoc = (XbrlDocument) doc;
				if (xdoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
					Map<String, RoleRef> roleRefMap = mapRoleRefs(lkb);

					// 查找所有直接使用了linkbase（引用的role也要保留）
					Set<String> linkRoles = new HashSet<String>();

					boolean hasConceptNetwork = false;

					for (ExtendedLink elm : lkb.getExtendedLinks()) {
						QName qname = elm.getNodeName();

						if (qname.equals(QNameConstants.definitionLink) || qname.equals(QNameConstants.presentationLink)) {
							hasConceptNetwork = true;
							List<Relationship> rels = elm.getRelationships();
							// A link with no relationships is removed only when it also has no
							// child elements; otherwise it is kept and skipped.
							if (rels == null || rels.size() == 0) {
								// 移除空线
								if (elm.elements().length == 0 && elm.getParent() != null)
									elm.getParent().removeChild(elm);
								continue;
							}

							// Iterates over a copy, since later steps may remove relationships
							// from the live list.
							List<Relationship> rels2 = new ArrayList<Relationship>(rels);

							if (!"http://www.xbrl.org/2003/role/link".equals(elm.getRole()))
								fixRoleRef(elm, roleRefMap);

							// The links set is filled but not read afterwards; the loop matters
							// only for collecting resource roles into linkRoles.
							HashSet<XbrlConcept> links = new HashSet<XbrlConcept>();
							for (Relationship rel : rels2) {
								if (rel.isRemoved())
									continue;
								XbrlConcept cpt = rel.fromConcept();
								if (cpt != null)
									links.add(cpt);
								cpt = rel.toConcept();
								if (cpt != null)
									links.add(cpt);
								else {
									if (rel.toTarget() instanceof Resource) {
										Resource rc = (Resource) (rel.toTarget());
										String role = rc.getRole();
										if (role != null)
											linkRoles.add(role);
									}
								}
							}

							// In instance mode a whole network is purged when none of its from or
							// to concepts has a fact. The definition-overlap check below is
							// skipped for these links.
							if (this.byInstance) {
								// 查找Fact:有Fact的线保留
								RelationshipSet rst = dts.getRelationshipSet(qname, elm.getRole());
								if (rst == null) {
									// When the DTS has no set for this link's role, the link is
									// left untouched.
									System.out.println("NULL = " + elm.getRole());
									continue;
								}
								boolean clean = true;
								for (Relationship rel : rst.getRelationships()) {
									XbrlConcept cpt = rel.fromConcept();
									if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
										clean = false;
										break;
									}

									cpt = rel.toConcept();
									if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
										clean = false;
										break;
									}
								}
								if (clean) {
									HashSet<XbrlConcept> cpts = new HashSet<XbrlConcept>();
									rst.getAllTargets(cpts);
									rst.purgeOrProhibitTarget(cpts);
								}
								continue;
							}
							if (qname.equals(QNameConstants.definitionLink)) {
								List<RelationshipSet> rsts = findRoleSets(elm.getRole());
								RelationshipSet rst = dts.getRelationshipSet(QNameConstants.definitionLink, elm.getRole());
								// 是否与同一role的其他关系网络有交集
								if(rst != null) {
									boolean exclude = true;
									
									for(Relationship rel : rst.getRelationships()) {
										Object fromT = rel.fromTarget();
										Object toT = rel.toTarget();
										
										boolean b = false;
										for (RelationshipSet rs : rsts) {
											if( rs.contains(fromT) || rs.contains(toT)) {
												b = true;
												break;
											}
										}
										// 有元素出现在这些网络中
										if(b) {	
											exclude = false;
											break;
										}
									}
									if(exclude) {
										HashSet<Object> ts = new HashSet<Object> ();
										rst.getAllTargets(ts);
										rst.purgeOrProhibitTarget(ts);
										for(Object obj : ts)
											this.fixBug("remove " + obj + " @" + rst);
									}
								}
							}
						}
					}

					// Role references are pruned only in linkbases that held a definition or
					// presentation link, keeping the roles that resources use.
					if (hasConceptNetwork)
						this.removeUnusedRoleRef(lkb, linkRoles);
				}
			}
		}

	}

	private void cleanLinkbasesForReuse() {

		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument) {
				XbrlDocument xdoc = (XbrlDocument) doc;
				if (xdoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
					Map<String, RoleRef> roleRefMap = mapRoleRefs(lkb);

					// 查找所有直接使用了linkbase（引用的role也要保留）
					Set<String> linkRoles = new HashSet<String>();

					boolean hasConceptNetwork = false;

					for (ExtendedLink elm : lkb.getExtendedLinks()) {
						QName qname = elm.getNodeName();

						if (qname.equals(QNameConstants.definitionLink) || qname.equals(QNameConstants.presentationLink)) {
							hasConceptNetwork = true;
							List<Relationship> rels = elm.getRelationships();
							if (rels == null || rels.size() == 0) {
								// 移除空线
								if (elm.elements().length == 0 && elm.getParent() != null)
									elm.getParent().removeChild(elm);
								continue;
							}

							List<Relationship> rels2 = new ArrayList<Relationship>(rels);

							if (!"http://www.xbrl.org/2003/role/link".equals(elm.getRole()))
								fixRoleRef(elm, roleRefMap);

							for (Relationship rel : rels2) {
								if (rel.isRemoved())
									continue;
								if (rel.toTarget() instanceof Resource) {
									Resource rc = (Resource) (rel.toTarget());
									String role = rc.getRole();
									if (role != null)
										linkRoles.add(role);
								}
							}

							if (this.byInstance) {

								RelationshipSet rst = dts.getRelationshipSet(qname, elm.getRole());
								if (rst == null) {
									continue;
								}

								boolean clean = true;
								boolean hasOpt = false;
								// Scanning stops at the first optional child that has a fact. A
								// fact on a from concept clears clean but does not end the scan.
								for (Object fromT : rst.getFromTargets()) {
									XbrlConcept cpt = (fromT instanceof XbrlConcept) ? (XbrlConcept) fromT : null;
									if (cpt != null && factsByConcept.containsKey(cpt.getQName()))
										clean = false;

									// 可选子节点上有Fact时停止查找
									boolean stop = false;
									for (Relationship rel : rst.getChildren(fromT)) {
										if (rel.isOptional()) {
											if (!hasOpt)
												hasOpt = true;

											cpt = rel.toConcept();
											if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
												clean = false;
												stop = true;
												break;
											}
										}
									}

									if (stop)
										break;
								}
								// The network is purged only if it has at least one optional arc
								// and no relevant facts; networks without optional arcs are always
								// kept.
								if (clean && hasOpt) {
									HashSet<Object> cpts = new HashSet<Object>();
									rst.getAllTargets(cpts);
									rst.purgeOrProhibitTargets(cpts);
								}
								continue;
							}

							if (qname.equals(QNameConstants.definitionLink)) {

								List<RelationshipSet> rsts = findRoleSets(elm.getRole());
								RelationshipSet rst = dts.getRelationshipSet(QNameConstants.definitionLink, elm.getRole());
								// 是否与同一role的其他关系网络有交集
								if (rst != null) {
									boolean exclude = true;

									for (Relationship rel : rst.getRelationships()) {
										Object fromT = rel.fromTarget();
										Object toT = rel.toTarget();

										boolean b = false;
										for (RelationshipSet rs : rsts) {
											if (rs.contains(fromT) || rs.contains(toT)) {
												b = true;
												break;
											}
										}
										// 有元素出现在这些网络中
										if (b) {
											exclude = false;
											break;
										}
									}
									if (exclude) {
										HashSet<Object> ts = new HashSet<Object>();
										rst.getAllTargets(ts);
										rst.purgeOrProhibitTarget(ts);
										for (Object obj : ts)
											this.fixBug("remove " + obj + " @" + rst);
									}
								}
							}
						}
					}

					if (hasConceptNetwork)
						this.removeUnusedRoleRef(lkb, linkRoles);
				}
			}
		}

	}

	private void removeUnusedConcepts() {
		// remove unused elements
		for (XbrlSchema schema : this.getEntrySchema()) {
			if (schema == null || schema.isReadOnly())
				continue;

			List<XbrlConcept> cpts = new ArrayList<XbrlConcept>();
			Map<QName, ?> token = schema.getElements();
			if (token != null && !token.isEmpty()) {
				for (Map.Entry<QName, ?> e : token.entrySet()) {
					QName qname = (QName) e.getKey();
					XbrlConcept cpt = (e.getValue() instanceof XbrlConcept) ? (XbrlConcept) e.getValue() : null;
					// A concept is removed only when no fact uses its QName and it appears in no
					// presentation or definition set.
					if (cpt != null)
						if (!qnameSet.contains(qname) && !isInAnyRelationshipSet(cpt, this.presentationRelationships)
								&& !isInAnyRelationshipSet(cpt, this.definitionSets))
							cpts.add(cpt);
				}
			}

			for (XbrlConcept cpt : cpts) {
				// removeConcept may return false, and then nothing is reported.
				if (schema.removeConcept(dts, cpt, true))
					fixBug("remove concept: " + cpt + " not used.", true);
			}
		}
	}

	private void removeUnusedLinkbaseRefs() {
		for (XbrlSchema schema : this.getEntrySchema()) {
			if (schema == null || schema.isReadOnly())
				continue;

			List<LinkbaseRef> refs = schema.getLinkbaseRefs();
			for (LinkbaseRef ref : refs) {
				// A linkbase reference that resolves to no document is kept here, since
				// isEmptyLinkbase returns false for null.
				IXbrlDocument doc = dts.getDocument(ref.getDiscoveredUri(null));
				if (isEmptyLinkbase(doc)) {
					schema.removeLinkbaseRef(ref);
				}
			}
		}
	}

	private void removeNotFoundLinkbaseRefs() {
		try {
			for (XbrlSchema schema : this.getEntrySchema()) {
				if (schema == null || schema.isReadOnly())
					continue;

				List<LinkbaseRef> refs = schema.getLinkbaseRefs();
				for (LinkbaseRef ref : refs) {
					IXbrlDocument doc = dts.getDocument(ref.getDiscoveredUri(null));
					// Missing or unresolved linkbases are dropped and the schema is marked
					// modified; any exception ends the whole pass and is only logged.
					if (doc == null || doc.getContentType().contains(XbrlContentType.FileNotFound)) {
						_hasBugFixed = true;
						schema.removeLinkbaseRef(ref);
						schema.setModified(true);
					}
				}
			}
		} catch (Exception e) {
			LogWatch.error("removeNotFoundLinkbaseRef: " + e.getMessage());
		}
	}

	private void removeNotFoundRoleRefs() {
		try {
			for (IXbrlDocument doc : dts.getDocuments()) {
				if (doc == null || doc.isReadOnly())
					continue;

				if (doc instanceof XbrlDocument) {
					XbrlDocument xdoc = (XbrlDocument) doc;
					if (xdoc.getDocumentElement() instanceof Linkbase) {
						Linkbase lkb = (Linkbase) xdoc.getDocumentElement();

						List<RoleRef> roleRefs = lkb.getRoleRefs();
						for (RoleRef ref : roleRefs) {
							URI uri = ref.getDiscoveredUri(null);
							IXbrlDocument temp = dts.getDocument(uri);
							// Before a dangling roleRef is removed, the fragment after "#" is
							// looked up as a roleType id. Exactly one match rebinds the reference
							// and keeps it. No match, or several, leads to removal.
							if (temp == null || temp.getContentType().contains(XbrlContentType.FileNotFound)) {
								if (uri != null) {
									String href = uri.toString();
									int ix = href.indexOf("#");
									if (ix != -1) {
										String id = (href.substring(ix + 1));
										RoleType[] roleTypes = dts.getRoleTypes().getRoleTypeById(id);

										if (roleTypes.length == 1) {
											ref.setRoleType(roleTypes[0]);
											continue;
										} else if (roleTypes.length > 1) {
											LogWatch.warn("More RoleType with same roleURI. @removeNotFoundRoleRef");
										}
									}
								}

								_hasBugFixed = true;
								lkb.removeChild(ref);
								lkb.getOwnerDocument().setModified(true);
							}
						}

						List<ArcroleRef> arcroleRefs = lkb.getArcroleRefs();
						for (ArcroleRef ref : arcroleRefs) {
							URI uri = ref.getDiscoveredUri(null);
							IXbrlDocument temp = dts.getDocument(uri);
							// Arcrole references follow the same rule as roleRefs: a unique id
							// match rebinds, anything else removes.
							if (temp == null || temp.getContentType().contains(XbrlContentType.FileNotFound)) {
								if (uri != null) {
									String href = uri.toString();
									int ix = href.indexOf("#");
									if (ix != -1) {
										String id = href.substring(ix + 1);
										ArcroleType[] arcroleTypes = dts.getArcroleTypes().getArcroleTypeById(id);
										if (arcroleTypes.length == 1) {
											ref.setArcroleType(arcroleTypes[0]);
											continue;
										} else if (arcroleTypes.length > 1) {
											LogWatch.warn("More ArcroleType with same arcroleURI. @removeNotFoundRoleRef");
										}
									}
								}

								_hasBugFixed = true;
								lkb.removeChild(ref);
								lkb.getOwnerDocument().setModified(true);

							}
						}
					}
				}
			}

		} catch (Exception e) {
			LogWatch.error("removeNotFoundRoleRef: " + e.getMessage());
		}
	}

	private boolean isEmptyLinkbase(IXbrlDocument doc) {
		if (doc != null && doc instanceof XbrlDocument) {
			XbrlDocument xdoc = (XbrlDocument) doc;
			if (xdoc.getDocumentElement() instanceof Linkbase) {
				Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
				return lkb.isEmpty();
			}
		}

		return false;
	}

	private void removeUnusedImportNamespaces() {
		for (XbrlSchema xd : getEntrySchema()) {
			if (xd != null && !xd.isReadOnly()) {
				List<XmlSchemaExternal> imports = new ArrayList<XmlSchemaExternal>(xd.getExternals());
				for (XmlSchemaExternal se : imports) {
					if (se instanceof XmlSchemaImport) {
						XmlSchemaImport xi = (XmlSchemaImport) se;
						XmlSchema targetSchema = xi.getSchema();
						// An import without a resolved schema falls back to the first schema the
						// DTS holds for that namespace.
						if (targetSchema == null) {
							XmlSchema[] ss = dts.getSchemas(xi.getNamespace());
							if (ss != null && ss.length > 0)
								targetSchema = ss[0];
						}
						if (targetSchema != null && targetSchema instanceof XbrlSchema) {
							XbrlSchema xs = (XbrlSchema) targetSchema;
							// Only read-only imported schemas are handled here; writable ones are
							// skipped.
							if (!xs.isReadOnly())
								continue;

							// When the imported schema defines roleTypes and nothing else, every
							// prefix bound to its namespace is dropped from the importing schema.
							// The import itself stays.
							if (xs.getElements().isEmpty() && xs.getAttributes().isEmpty() && xs.getArcroleTypes().isEmpty()
									&& !xs.getRoleTypes().isEmpty()) {

								// 仅剩下roleType
								String ts = xs.getTargetNamespace();
								// An empty target namespace is skipped, so prefixes for the
								// no-namespace case are never removed.
								if (StringUtils.isEmpty(ts))
									continue;

								NamespacePrefixList pl = xd.getNamespaceContext();
								Iterator<String> prefixes = pl.getPrefixes(ts);
								while (prefixes.hasNext()) {
									pl.remove(prefixes.next(), ts);
								}
							}
						}
					}
				}
			}
		}
	}

	private void mergeImportedSchemas() {
		for (XbrlSchema xd : getEntrySchema()) {
			if (xd != null && !xd.isReadOnly()) {
				// Iterates over a copy of the externals, because removeEmptySchema may change the
				// importing schema's external list.
				List<XmlSchemaExternal> imports = new ArrayList<XmlSchemaExternal>(xd.getExternals());
				for (XmlSchemaExternal se : imports) {
					if (se instanceof XmlSchemaImport) {
						XmlSchemaImport xi = (XmlSchemaImport) se;
						XmlSchema targetSchema = xi.getSchema();
						if (targetSchema == null) {
							XmlSchema[] ss = dts.getSchemas(xi.getNamespace());
							if (ss != null && ss.length > 0)
								targetSchema = ss[0];
						}
						if (targetSchema != null && targetSchema instanceof XbrlSchema)
							this.removeEmptySchema((XbrlSchema) targetSchema, xd, xi);
					}
				}
			}
		}
	}

}
