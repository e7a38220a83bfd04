/*
 * Repairs a loaded XBRL DTS and its instance in place. It adds the xbrldi schema pair to the
 * instance's schemaLocation. It redirects locators from locally loaded schemas to an http-loaded
 * schema of the same namespace, restores locators whose target was lost, drops duplicate
 * definition-link locators and removes arcs with missing ends. It also copies labels that the DTS
 * lacks from taxonomySet. Every repair that touches a link records its relationship set in the
 * inherited modifiedRelationshipSets, and fixLabelRelationships ends by calling
 * rebuildRelationshipSet. presentationSets is loaded lazily and factsByConcept is filled by
 * checkFactPeriodTypes, so both persist across calls.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

public class ShanghaiCleaner extends Cleaner {

	/**
	 * Map key pairing a concept name with a relationship set; the name is compared with equals,
	 * the set by identity.
	 */
	static class RelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;

		private int cachedHash;

		public RelationshipKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			// Zero marks "not yet computed", so a key whose hash really is 0 recomputes it on
			// every call; the result stays the same either way.
			if (cachedHash == 0) {
				cachedHash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return cachedHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof RelationshipKey) {
				RelationshipKey other = (RelationshipKey) obj;
				if (other.name.equals(name) && other.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * A from/to concept pair within one relationship set; fields beyond the three the constructor
	 * fills start as null.
	 */
	static class ConceptLink {
		XbrlConcept toConcept;
		RelationshipSet set;
		RelationshipSet otherSet;
		XbrlConcept fromConcept;

		Relationship firstRelationship;
		Relationship reverseRelationship;

		ExtendedLinkSummary summary;

		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}
	};

	private Set<Object> seenObjects;
	private Map<QName, XbrlConcept> conceptsByName;

	private Collection<RelationshipSet> cachedRelationshipSets = null;

	private Collection<RelationshipSet> presentationSets;
	private Map<QName, List<Fact>> factsByConcept; // of current instance

	private String currentRole;
	private XbrlConcept currentConcept;
	private Map<RelationshipKey, Boolean> cacheFlags;
	/**
	 * Static, so one comparator is shared by every cleaner instance.
	 */
	private static final RoleURIComparator sharedHelper = new RoleURIComparator();
	private TaxonomySet taxonomySet;
	private Map<QName, List<QName>> alternatives;

	/**
	 * Non-static because collectSummaries builds summaries against the outer cleaner's dts.
	 */
	class DocumentPair {
		XbrlDocument firstDocument = null;
		XbrlDocument secondDocument = null;

		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		/**
		 * True when either document is missing; addMissingLabel stops and returns false in that
		 * case.
		 */
		public boolean isIncomplete() {
			return (firstDocument == null || secondDocument == null);
		}

		/**
		 * Only direct children of the root element are scanned, so extended links nested deeper
		 * are not summarised.
		 */
		private void collectSummaries(XbrlDocument doc, Map<ExtendedLink, ExtendedLinkSummary> labelSummaries) {
			XdmNode child = doc.getDocumentElement().getFirstChild();
			while (child != null) {
				if (child instanceof ExtendedLink) {
					ExtendedLink labelLink = (ExtendedLink) child;
					labelSummaries.put(labelLink, new ExtendedLinkSummary(labelLink, dts));
				}
				child = child.getNextSibling();
			}
		}

		/**
		 * Replaces any earlier summaries map on each call; both documents must be set, since
		 * collectSummaries reads each one's root element, so check isIncomplete first.
		 */
		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
			summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
			collectSummaries(firstDocument, summaries);
			collectSummaries(secondDocument, summaries);
			return summaries;
		}
	}

	/**
	 * Built from a string so the value is exactly one tenth rather than the nearest binary double.
	 */
	static final BigDecimal TENTH = new BigDecimal("0.1");

	/**
	 * Rewrites from and to independently, so an arc looping from oldEndPoint to itself gets both
	 * ends renamed; e.g. old "a", new "c", arc a->b becomes c->b. Only arcs that are direct
	 * children of the link are visited.
	 */
	private void replaceArcEndpoint(ExtendedLink extLink, String oldEndPoint, String newEndPoint) {
		XdmNode child = extLink.getFirstChild();
		for (; child != null; child = child.getNextSibling()) {
			if (child instanceof Arc) {
				Arc arc = (Arc) child;
				if (arc.getFrom().equals(oldEndPoint)) {
					arc.setFrom(newEndPoint);
				}
				if (arc.getTo().equals(oldEndPoint)) {
					arc.setTo(newEndPoint);
				}
			}
		}
	}

	/**
	 * Builds a new concept in targetSchema that copies sourceConcept's type, period, balance,
	 * substitution group, occurrence and value settings. The id is the schema's default prefix
	 * plus "_" plus the name, e.g. prefix "ex" and name "Sales" give "ex_Sales". processConcept
	 * runs last, after every property is set.
	 */
	private XbrlConcept cloneConceptIntoSchema(XbrlSchema targetSchema, String conceptName, XbrlConcept sourceConcept) {

		String prefix = targetSchema.defaultPrefix();
		targetSchema.setModified(true);

		XbrlConcept newCon = new XbrlConcept(targetSchema, true);
		newCon.addNamespaces(sourceConcept.getNamespaceContext());

		newCon.setName(conceptName);
		newCon.setId(prefix + "_" + conceptName);
		// An empty or null type name is left unset on the new concept rather than copied.
		if (sourceConcept.getSchemaTypeName() != null && !sourceConcept.getSchemaTypeName().isEmpty()) {
			newCon.setSchemaTypeName(sourceConcept.getSchemaTypeName());
		}
		newCon.setPeriodType(sourceConcept.getPeriodType());
		newCon.setBalance(sourceConcept.getBalance());

		if (sourceConcept.getRefName() != null) {
			newCon.getRef().setTargetQName(sourceConcept.getRefName());
		}

		newCon.setSubstitutionGroup(sourceConcept.getSubstitutionGroup());
		newCon.setNillable(sourceConcept.isNillable());
		newCon.setAbstract(sourceConcept.isAbstract());
		newCon.setMinOccurs(sourceConcept.getMinOccurs());
		newCon.setMaxOccurs(sourceConcept.getMaxOccurs());

		newCon.setDefaultValue(sourceConcept.getDefaultValue());
		newCon.setFixedValue(sourceConcept.getFixedValue());
		newCon.setFinal(sourceConcept.getFinal());
		newCon.setBlock(sourceConcept.getBlock());

		// Attributes the concept model does not map are carried over one by one so they survive
		// the copy.
		XdmAttribute[] usas = sourceConcept.getUnhandledAttributes();
		if (usas != null) {
			for (XdmAttribute usa : usas) {
				newCon.addUnhandledAttribute(usa);
			}
		}

		XbrlHelper.processConcept(newCon);
		return newCon;
	}

	/**
	 * Appends the xbrldi namespace and its schema file to the instance's schemaLocation unless the
	 * namespace is already listed. A null value counts as absent, so "A B" becomes "A B" followed
	 * by the namespace/file pair, while null yields just the pair.
	 */
	private void addXbrldiSchemaLocation() {
		if (xbrlInstance == null)
			return;

		String schemaLocation = xbrlInstance.getAttributeValue(QNameConstants.schemaLocation);
		if (!StringUtils.contains(schemaLocation, "http://xbrl.org/2006/xbrldi")) {
			// A separator is added only after a non-empty value, so a null or empty schemaLocation
			// gets no leading space.
			if (!StringUtils.isEmpty(schemaLocation)) {
				schemaLocation += " ";
			}

			// Declares the xsi prefix so the schemaLocation attribute written below resolves.
			xbrlInstance.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			String newSchema = StringUtils.defaultString(schemaLocation) + "http://xbrl.org/2006/xbrldi" + " " + "http://www.xbrl.org/2006/xbrldi-2006.xsd";

			xbrlInstance.setAttribute(QNameConstants.schemaLocation, newSchema);
			// Marks the owning document as changed and records that a repair happened.
			xbrlInstance.getOwnerDocument().setModified(true);
			_hasBugFixed = true;
		}
	}

	/**
	 * Adds the xbrldi location, normalises facts and removes scenario nodes first, so the facts
	 * read afterwards reflect those changes. Facts whose concept is not in the DTS, or that have
	 * no context, are skipped.
	 */
	private void checkFactPeriodTypes() {
		if (xbrlInstance == null)
			return;

		addXbrldiSchemaLocation();
		normalizeFacts(xbrlInstance);

		removeScenarioNodes();

		// Kept in a field so later steps can look up the current instance's facts by concept name.
		factsByConcept = xbrlInstance.getAllFacts(true);

		for (Map.Entry<QName, List<Fact>> ev : factsByConcept.entrySet()) {
			XbrlConcept concept = dts.getConcept(ev.getKey());
			if (concept == null) {
				continue;
			}

			boolean conceptDuration = (concept.getPeriodType() == PeriodType.Duration);
			for (Fact fact : ev.getValue()) {
				Context context = fact.getContext();
				if (context == null)
					continue;
				boolean contextDuration = (context.getPeriodType() == PeriodType.Duration);

			}
		}
	}

	private void fixDuplicateLocators() {
		// Retargets locators to the http-sourced copy of a schema, restores lost locator targets
		// and removes duplicate locators in definition links.

		try {
			// Maps each schema to be replaced onto the schema that should stand in for it.
			Map<XmlSchema, XmlSchema> replacingSchemas = new HashMap<XmlSchema, XmlSchema>();
			for (XmlSchema schema : dts.getSchemas()) {
				String namespaceURI = schema.getTargetNamespace();
				if (StringUtils.isEmpty(namespaceURI)) {
					continue;
				}

				// A namespace needs handling only when more than one loaded schema declares it.
				XmlSchema[] schemas = dts.getSchemas(namespaceURI);
				if (schemas != null && schemas.length > 1) {
					XmlSchema firstChoice = null;
					for (XmlSchema schema2 : schemas) {
						// The first schema loaded from an http: source wins; if none is, this
						// namespace gets no replacement.
						if (schema2.getSourceURI() != null && schema2.getSourceURI().startsWith("http:")) {
							firstChoice = schema2;
							break;
						}
					}

					if (firstChoice != null) {
						for (XmlSchema schema2 : schemas) {
							if (schema2 == firstChoice)
								continue;

							// Schemas with a null source or a different element count are left
							// alone; e.g. a local copy with 120 elements maps to an http copy with
							// 120, but not to one with 119.
							if (schema2.getSourceURI() != null && !schema2.getSourceURI().startsWith("http:")) {
								if (schema2.getElements().size() == firstChoice.getElements().size()) {
									replacingSchemas.put(schema2, firstChoice);
								}
							}
						}
					}
				}
			}

			boolean replaceConcepts = (replacingSchemas.size() > 0);

			// Keyed by xlink:label and cleared per definition link, so duplicates are found only
			// within one link.
			Map<String, Loc[]> definitionArcEnds = new HashMap<String, Loc[]>();
			for (IXbrlDocument doc : dts.getDocuments()) {
				if (doc.isReadOnly())
					continue;
				if (!doc.getContentType().contains(XbrlContentType.Linkbase))
					continue;
				if (!(doc instanceof XbrlDocument))
					continue;

				XbrlDocument xdoc = (XbrlDocument) doc;

				XdmNode documentElement = xdoc.getDocumentElement();
				if (!(documentElement instanceof Linkbase))
					continue;

				Linkbase linkbase = (Linkbase) documentElement;
				for (ExtendedLink extLink : linkbase.getExtendedLinks()) {
					boolean fixed = false;
					boolean isDefinitionLink = extLink.getNodeName().equals(QNameConstants.definitionLink);
					if (isDefinitionLink) {
						definitionArcEnds.clear();
					}

					XdmNode child = extLink.getFirstChild();
					XdmNode next;
					// next is read before the body runs because a duplicate loc may be removed
					// from its parent.
					for (; child != null; child = next) {
						next = child.getNextSibling();
						if (child.getNodeNature() == 2 && child instanceof Loc) {
							Loc loc = (Loc) child;
							Object target = loc.getFinalTarget();
							// The locator resolved to something other than itself; it is
							// retargeted only if that concept's schema is being replaced.
							if (target != null && target != loc) {
								if (replaceConcepts && (target instanceof XbrlConcept)) {
									XbrlConcept concept = (XbrlConcept) target;
									if (replacingSchemas.containsKey(concept.getSchema())) {
										String oldHRef = loc.getHref();
										reportBug("link:loc error target, " + oldHRef);

										XmlSchema newSchema = replacingSchemas.get(concept.getSchema());
										XmlSchemaElement newEle = newSchema.getElementByName(concept.getQName());
										if (newEle instanceof XbrlConcept) {
											loc.setTarget((XbrlConcept) newEle);

											String h = loc.getHref();
											fixBug("link:loc @xlink:href='" + h + "'");
											fixed = true;
										}
									}
								}
							} else {
								// No usable target: the text after the last '#' is taken as a
								// concept id, e.g. "core.xsd#ex_Sales" gives "ex_Sales". Without
								// '#', or with an unknown id, the loc is only reported.
								String href = loc.getHref();
								reportBug("link:loc lost target, " + href);

								int anchorIndex = href.lastIndexOf("#");
								if (anchorIndex != -1) {
									String conceptId = href.substring(anchorIndex + 1);
									XbrlConcept co = dts.getConceptById(conceptId);
									if (co != null) {
										// A restored target is also moved to the replacement
										// schema when its own schema is being replaced.
										if (replaceConcepts && replacingSchemas.containsKey(co.getSchema())) {
											XmlSchema newSchema = replacingSchemas.get(co.getSchema());
											XmlSchemaElement newEle = newSchema.getElementByName(co.getQName());
											if (newEle instanceof XbrlConcept) {
												co = (XbrlConcept) newEle;
											}
										}

										loc.setTarget(co);
										String h = loc.getHref();
										fixBug("link:loc @xlink:href='" + h + "'");
										fixed = true;
									}
								}

							}

							// A loc is removed when its label was already seen with the same href;
							// the map keeps only the first loc for each label.
							if (isDefinitionLink) {
								String label = loc.getLabel();
								Loc[] oldLoc = definitionArcEnds.get(label);
								if (oldLoc != null) {
									String href = loc.getHref();
									for (Loc loc2 : oldLoc) {
										if (href.equals(loc2.getHref())) {
											loc.getParent().removeChild(loc);
											fixed = true;
											fixBug("remove dup link:loc@definitionLink xlink:label=\"" + label + "\" xlink:role=\"" + extLink.getRole()
													+ "\"", true);
										}
									}
								} else {
									definitionArcEnds.put(label, new Loc[] { loc });
								}
							}
						}
					}

					// A link that changed has its relationship set created if needed and recorded
					// once for rebuilding.
					if (fixed) {
						QName elementName = extLink.getNodeName();
						RelationshipSet relationshipSet = dts.getRelationshipSet(elementName, extLink.getRole());
						if (relationshipSet == null) {
							relationshipSet = dts.createRelationshipSet(extLink);
						}

						if (!modifiedRelationshipSets.contains(relationshipSet)) {
							modifiedRelationshipSets.add(relationshipSet);
						}
					}

					// In Clean mode the replaced schemas are dropped from the DTS and the instance
					// cache cleared, so fact lookups stop resolving to them.
					if (_targetAction == TargetAction.Clean) {
						if (replaceConcepts) {
							for (XmlSchema sc : replacingSchemas.keySet()) {
								dts.removeSchema(sc);
							}

							if (xbrlInstance != null) {
								xbrlInstance.clearCache();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the pass; only the message is logged, and links not yet visited
			// stay untouched.
			LogWatch.error("fix locator: " + e.getMessage());
		}
	}

	/**
	 * Only links flagged with a syntax error are examined. An arc is removed when either its from
	 * or its to label has no end in the link's summary. The summary is built before any removal,
	 * so its arc list stays fixed while arcs leave the link.
	 */
	private void fixArcMissingEnds() {
		try {
			for (IXbrlDocument doc : dts.getDocuments()) {
				boolean fixed = false;

				if (doc.isReadOnly())
					continue;
				if (!doc.getContentType().contains(XbrlContentType.Linkbase))
					continue;
				if (!(doc instanceof XbrlDocument))
					continue;

				XbrlDocument xdoc = (XbrlDocument) doc;

				XdmNode documentElement = xdoc.getDocumentElement();
				if (!(documentElement instanceof Linkbase))
					continue;

				Linkbase linkbase = (Linkbase) documentElement;
				for (ExtendedLink extLink : linkbase.getExtendedLinks()) {
					if (!extLink.isSyntaxError()) {
						continue;
					}

					// Reset per link so only links that actually lost arcs are recorded.
					fixed = false;
					ExtendedLinkSummary summary = new ExtendedLinkSummary(extLink, dts);
					for (Arc arc : summary.getArcs()) {
						if (summary.hasArcEnd(arc.getFrom()) && summary.hasArcEnd(arc.getTo())) {
							continue;
						}

						extLink.removeChild(arc);
						fixBug("remove arc miss end: " + arc.toString() + " = " + arc.getFrom() + " - " + arc.getTo());
						_hasBugFixed = true;
						fixed = true;
					}

					List<Arc> removeList = null;
					if (fixed) {
						QName elementName = extLink.getNodeName();
						RelationshipSet relationshipSet = dts.getRelationshipSet(elementName, extLink.getRole());
						if (relationshipSet == null) {
							relationshipSet = dts.createRelationshipSet(extLink);
						}

						if (!modifiedRelationshipSets.contains(relationshipSet)) {
							modifiedRelationshipSets.add(relationshipSet);
						}
					}
				}
			}
		} catch (Exception e) {
			LogWatch.error("fix arc: " + e.getMessage());
		}
	}

	private void fixLabelRelationships() {
		if (taxonomySet == null)
			return;

		// Copies labels that the DTS lacks from the taxonomy set
		try {
			Collection<RelationshipSet> labelSets = dts.getLabelRelationships();
			Collection<RelationshipSet> oldSets = taxonomySet.getLabelRelationships();
			// Loaded once and reused by later calls through the field.
			if (presentationSets == null) {
				presentationSets = dts.getPresentationRelationships();
			}

			// Collected into one set so each presentation target is checked once, even if several
			// sets share it.
			Set<Object> targets = new HashSet<Object>();
			for (RelationshipSet rs : presentationSets) {
				rs.getAllTargets(targets);
			}

			int count = 0;
			for (Object target : targets) {
				boolean added = false;
				for (RelationshipSet labelSet : labelSets) {
					List<Relationship> relationships = labelSet.getChildren(target);
					for (Relationship relationship : relationships) {
						// Only arcs of optional use count as supplying a label; prohibited or
						// other uses are ignored.
						if (relationship.arc().getUse() != ArcUse.Optional)
							continue;
						Object labelObject = relationship.toTarget();
						if (labelObject != null && labelObject instanceof net.obsavex.xbrl.core.Label) {
							net.obsavex.xbrl.core.Label label = (net.obsavex.xbrl.core.Label) labelObject;
							if ("http://www.xbrl.org/2003/role/label".equals(label.getRole())) {
								added = true;
								break;
							}
						}
					}

					if (added)
						break;
				}

				if (!added) {
					// Targets that are not concepts are skipped, since labels are copied per
					// concept.
					if (target instanceof XbrlConcept) {
						addMissingLabel((XbrlConcept) target, oldSets, labelSets);
					}
				}
			}

			for (IXbrlDocument doc : dts.getDocuments()) {
				if (doc.isReadOnly())
					continue;
				if (!doc.getContentType().contains(XbrlContentType.Linkbase))
					continue;
				if (!(doc instanceof XbrlDocument))
					continue;

				XbrlDocument xdoc = (XbrlDocument) doc;

				XdmNode documentElement = xdoc.getDocumentElement();
				if (!(documentElement instanceof Linkbase))
					continue;

				Linkbase linkbase = (Linkbase) documentElement;
				for (ExtendedLink extLink : linkbase.getExtendedLinks()) {
					// Second pass: only presentation links flagged with a syntax error are
					// checked, and only arcs that name a preferred label.
					if (!extLink.isSyntaxError() || !extLink.getNodeName().equals(QNameConstants.presentationLink)) {
						continue;
					}

					List<Relationship> list2 = extLink.getRelationships();
					for (Relationship relationship : list2) {
						Arc arc = relationship.arc();
						if (!(arc instanceof PresentationArc)) {
							continue;
						}

						String preferredLabel = ((PresentationArc) arc).getPreferredLabel();
						if (StringUtils.isEmpty(preferredLabel)) {
							continue;
						}

						XbrlConcept concept = relationship.toConcept();
						if (concept == null)
							continue;

						int flag = 0;
						labelLoop: for (RelationshipSet labelSet : labelSets) {
							List<Relationship> list = labelSet.getChildren(concept);
							for (Relationship relationship2 : list) {
								if (relationship2.arc().getUse() != ArcUse.Optional)
									continue;

								Object labelObject = relationship2.toTarget();
								if (labelObject == null || !(labelObject instanceof net.obsavex.xbrl.core.Label))
									continue;

								net.obsavex.xbrl.core.Label label = (net.obsavex.xbrl.core.Label) labelObject;
								if (preferredLabel.equals(label.getRole())) {
									String lang = label.getLang();
									// Both terms are set only for a "zh" language, so such a label
									// makes flag 2+1 = 3 and ends the search; an "en" label adds 0
									// and leaves flag unchanged.
									flag |= (lang.startsWith("zh") ? (1 << 1) : 0) + (lang.startsWith("zh") ? 1 : 0);
									if (flag == 3)
										break labelLoop;
								}
							}
						}

						if (flag != 3) {
							if (addMissingLabel(concept, oldSets, labelSets)) {
								// The label set is looked up under the presentation link's role;
								// if none exists under that role, nothing is recorded.
								RelationshipSet set = dts.getRelationshipSet(QNameConstants.labelLink, extLink.getRole());
								if (set != null)
									modifiedRelationshipSets.add(set);
							}
						}
					}
				}
			}

			// Runs after both passes; an exception earlier prints its stack trace and skips the
			// rebuild.
			rebuildRelationshipSet();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies, from taxonomySet's label relationships, every optional label whose role and language
	 * the DTS lacks for the concept. E.g. if the taxonomy has "zh" and "en" standard labels and
	 * the DTS only "zh", only "en" is added. Returns true if addConceptLabel reported at least one
	 * addition.
	 */
	private boolean addMissingLabel(XbrlConcept concept, Collection<RelationshipSet> oldSets, Collection<RelationshipSet> labelSets) {
		DocumentPair relationshipDocs = getLabelDocuments();
		if (relationshipDocs.isIncomplete()) {
			return false;
		}

		boolean added = false;
		for (RelationshipSet oldSet : oldSets) {
			List<Relationship> labels = oldSet.getChildren(concept);
			for (Relationship relationship : labels) {
				if (!relationship.isOptional())
					continue;
				if (!(relationship.toTarget() instanceof net.obsavex.xbrl.core.Label))
					continue;

				net.obsavex.xbrl.core.Label theLabel = (net.obsavex.xbrl.core.Label) relationship.toTarget();
				String role = theLabel.getRole();
				boolean labelFound = false;
				for (RelationshipSet labelSet : labelSets) {
					List<Relationship> list = labelSet.getChildren(concept);
					for (Relationship relationship2 : list) {
						if (relationship2.arc().getUse() != ArcUse.Optional)
							continue;

						Object labelObject = relationship2.toTarget();
						if (labelObject != null && labelObject instanceof net.obsavex.xbrl.core.Label) {
							net.obsavex.xbrl.core.Label label = (net.obsavex.xbrl.core.Label) labelObject;
							// A match needs both the same role and the same language; a label in
							// the same role but another language does not block the copy.
							if (role.equals(label.getRole()) && label.getLang().equals(theLabel.getLang())) {
								labelFound = true;
								break;
							}
						}
					}

					if (labelFound)
						break;
				}

				if (!labelFound) {
					if (addConceptLabel(concept, theLabel, relationshipDocs))
						added = true;
				}
			}
		}

		return added;
	}

}
