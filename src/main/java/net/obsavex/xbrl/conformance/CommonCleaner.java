/*
 * Cleans an XBRL instance in place and records a text message for each repair in messages. When
 * the owning DTS contains the C-ROSS schema, clear rewrites context identifiers, points numeric
 * facts at units that suit their item types, merges duplicate contexts and units, drops namespace
 * declarations that nothing uses and deletes facts that fail dimensional validation. For any
 * instance it then detaches contexts and units that no fact refers to. C-ROSS instances finally
 * lose the facts in contexts with empty typed dimensions, and lose duplicated facts. The steps
 * share factsByConcept, a facts-by-concept map loaded once by whichever step first needs it, and
 * reportedKeys, which limits repeated messages.
 */
package net.obsavex.xbrl.conformance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Divide;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UnitDenominator;
import net.obsavex.xbrl.core.UnitNumerator;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import net.obsavex.xbrl.core.extensions.CommonExtensions;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlTypeCode;

public class CommonCleaner {
	final String unitSchemaName = "c-ross-unit";
	/**
	 * Namespace of the C-ROSS measure names below; the car, policy and person checks match unit
	 * denominators against these full QNames, and the unit getters write them as measure text when
	 * they create a unit.
	 */
	final String unitNamespace = "http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross/unit";
	final QName yearQName = IQName.get(unitNamespace, "year");
	final QName unitsQName = IQName.get(unitNamespace,"units");
	final QName personQName = IQName.get(unitNamespace, "person");
	final QName policyQName = IQName.get(unitNamespace, "policy");
	final QName carQName = IQName.get(unitNamespace, "car");
	final QName cnyQName = IQName.get("http://www.xbrl.org/2003/iso4217", "CNY");
	/**
	 * Repair log filled only by addMessage, in the order the steps run; nothing in this class
	 * clears it.
	 */
	final List<XbrlMessage> messages = new ArrayList<XbrlMessage>();
	/**
	 * 是否为保险行业（C-ROSS）实例
	 */
	private boolean hasSchema;

	/**
	 * Instance edited in place by every step; dts is its owning taxonomy set, used for concept
	 * lookups and dimensional validation.
	 */
	protected XbrlInstance xbrlInstance;
	protected TaxonomySet dts;

	/**
	 * Set when duplicate facts, unnamed or same-id duplicate units and contexts, or namespace
	 * declarations are removed; the merge steps instead mark the owner document modified, and
	 * several other edits set neither.
	 */
	boolean modified;

	/**
	 * Decides once, at construction, whether the C-ROSS steps run: hasSchema is true only when the
	 * DTS already holds the C-ROSS schema, so later DTS changes do not affect clear.
	 */
	CommonCleaner(XbrlInstance xbrl) {
		xbrlInstance = xbrl;
		dts = xbrl.getOwnerDTS();
		String industry = "c-ross";
		hasSchema = dts.getSchema("http://xbrl.circ.gov.cn/taxonomy/2015-12-31/" + industry) != null;
	}
	
	/**
	 * Walks the element subtree depth-first and deletes from the caller's set each namespace URI
	 * used by an element name, an attribute name or a QName-typed element value; the set is both
	 * input and result, and the walk stops as soon as it is empty.
	 */
	private void removeUsedNamespaces(XdmElement element, Set<String> toRemove) {
		if (toRemove.isEmpty())
			return;
		// 包含
		toRemove.remove(element.getNamespaceURI());
		try {
			for (Node a : element.getAttributes()) {
				if (a instanceof XdmAttribute) {
					XdmAttribute attr = (XdmAttribute) a;
					String ns = attr.getNamespaceURI();
					toRemove.remove(ns);
				}
			}
			if (toRemove.isEmpty()) {
				return;
			}
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}
		IXdmSchemaInfo typeInfo = element.getSchemaInfo();
		// A QName-typed value refers to a namespace through its prefix text, not through any node
		// name; e.g. value "ab:Total" resolves prefix "ab", and a value without a colon resolves
		// the default namespace through the empty prefix.
		if (typeInfo != null && typeInfo.getDataType() != null && typeInfo.getDataType().getTypeCode() == XmlTypeCode.QName) {
			try {
				String v = element.getInnerText().trim();
				String ns = element.getNamespaceOfPrefix(v.indexOf(':') < 0 ? "" : v.substring(0, v.indexOf(':')));
				toRemove.remove(ns);
			} catch (EvaluationException e) {
			}
		}
		XdmNode child = element.getFirstChild();
		while (child != null) {
			// 节点类型 2：元素
			if (child.getNodeNature() == Node.ELEMENT) {
				// Only element children can carry further namespace uses; text, comments and other
				// nodes are skipped.
				removeUsedNamespaces((XdmElement) child, toRemove);
			}
			// Stopping here also skips the remaining siblings, since nothing is left to find.
			if (toRemove.isEmpty()) {
				return;
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Runs the steps in a fixed order. Unit repair comes before duplicate-unit merging, and both
	 * merges repoint fact unitRef and contextRef values before the unused-context-and-unit sweep
	 * collects those references. The final duplicate-fact pass relies on factsByConcept, which the
	 * earlier C-ROSS steps have already loaded, and returns early when it is not set.
	 */
	public void clear() {
		/**
		 * 只做保险行业
		 */
		if (hasSchema) {
			// 有业务校验的，纠正数据的错误
			fixContextIdentifiers();
			// Also loads factsByConcept and the units list that later steps and the unit getters
			// rely on.
			fixFactUnitRefs();
			removeDuplicateContexts();
			removeDuplicateUnits();
			removeRedundantNamespaces();
			removeInvalidXdtFacts();
		} 
		clearUnusedContextAndUnit();
		if (hasSchema) {
			// 有业务校验的，纠正数据的错误
			removeErrorTypedContextFacts();			
			bugFixRemoveDuplicateFacts();			
		}
	}


	/**
	 * Keys already reported. Context schemes, identifier values and fact prefixed names all share
	 * this one set, so each distinct value produces at most one message, however many contexts or
	 * facts it touches.
	 */
	private Set<String> reportedKeys = new HashSet<String>();

	/**
	 * Gives each context the scheme held in the local scheme string. Identifiers of exactly 12
	 * characters that start with six zeros are cut to their last six, e.g. "000000123456" becomes
	 * "123456"; other identifiers stay as they are.
	 */
	private void fixContextIdentifiers() {
		for (Context cxt : xbrlInstance.getContexts()) {
			String scheme = "http://www.circ.gov.cn/";
			String s = cxt.getIdentifierScheme();
			if(!scheme.equals(s)) {
				cxt.getEntity().getIdentifier().setScheme(scheme);
				// The message is keyed by the old scheme, so a hundred contexts with the same
				// wrong scheme yield one message.
				if (!reportedKeys.contains(s)) {
					reportedKeys.add(s);
					addMessage("修复scheme：" + s + " -> " + scheme);
				}
			}
			
			s = cxt.getIdentifierValue();
			if (s.length() == 12 && s.startsWith("000000")) {
				String trimmed = s.substring(6);
				cxt.getEntity().getIdentifier().setInnerText(trimmed);
				if (!reportedKeys.contains(s)) {
					reportedKeys.add(s);
					addMessage("修复identifier：" + s + " -> " + trimmed);
				}
			}
		}
	}

	
    /**
     * Buckets the current contexts into groups of XDT-equal ones, then checks each item concept in
     * factsByConcept for duplicate facts, so facts in different but equivalent contexts count as
     * duplicates; any Throwable is printed and ends the pass.
     */
    protected void bugFixRemoveDuplicateFacts() {
        try {
            if (dts == null || factsByConcept == null || xbrlInstance == null) {
                return;
            }
            // 考虑上下文重复，合并上下文后，再访问一次事实
            // 相同元素分组
            List<Context> contexts = xbrlInstance.getContexts();
            // Fresh maps on each call; getUniqueContext maps every context to the first member of
            // its bucket, which acts as the bucket's representative.
            this.contextGroups = new HashMap<ContextKey, List<Context>>(contexts.size());
            this.contextKeys = new HashMap<Context, ContextKey>();
            ContextKey ck;
            for (Context c : contexts) {
                ck = new ContextKey(c);
                contextKeys.put(c, ck);
                List<Context> items = contextGroups.get(ck);
                if (items == null) {
                    items = new ArrayList<Context>(2);
                    items.add(c);
                    contextGroups.put(ck, items);
                } else
                    items.add(c);
            }            
            for (Map.Entry<QName, List<Fact>> g : factsByConcept.entrySet()) {
                // Concepts unknown to the DTS or not items are skipped.
                XbrlConcept concept = dts.getConcept(g.getKey());
                if (concept != null && concept.isItem()) {
                    removeDuplicateFacts(concept, g.getValue());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Grouping key for duplicate facts: two keys are equal only when concept, parent element,
     * context and unit are the very same objects, compared by reference, so equal-valued but
     * distinct objects never match.
     */
    static class FactKey {
        // 概念
        XbrlConcept concept;
        // 父元素
        XdmElement parent;

        // 上下文引用
        Context context;
        // 单位引用
        Unit unit;

        /**
         * Zero means not yet computed; a key whose sum really is 0 is just recomputed on each
         * call.
         */
        private int cachedHash;

        /**
         * The context is passed in separately so the caller can pass the bucket representative
         * instead of the fact's own context.
         */
        public static FactKey of(Fact fact, Context context) {
            FactKey key = new FactKey();
            key.concept = fact.getConcept();
            key.parent = fact.getParent();
            key.unit = fact.getUnit();
            key.context = context;
            return key;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FactKey) {
                FactKey the = (FactKey) obj;
                if (obj.hashCode() == the.hashCode()) {
                    // All four parts compare by reference, so fact values and ids play no part.
                    if (context != the.context || unit != the.unit || concept != the.concept
                            || parent != the.parent) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (cachedHash == 0) {
                // Weighted sum that may wrap on int overflow; parent and concept must be non-null.
                // E.g. hashes of 1 for context, 2 for unit, 3 for parent and 4 for concept give 1
                // + 20 + 3000 + 40000 = 43021.
                cachedHash = (context != null ? context.hashCode() : 0)
                        + (unit == null ? 0 : unit.hashCode()) * 10
                        + parent.hashCode() * 1000
                        + concept.hashCode() * 10000;
            }
            return cachedHash;
        }
    }

    /**
     * Maps a context to the representative of its XDT-equal bucket, or returns it unchanged when
     * it was not bucketed; null gives null. Needs contextKeys and contextGroups, which
     * bugFixRemoveDuplicateFacts builds first.
     */
    protected Context getUniqueContext(Context context) {
        if (context == null) {
            return null;
        }
        ContextKey ck = contextKeys.get(context);
        if (ck == null)
            return context;
        // ck不会为null
        List<Context> items = contextGroups.get(ck);
        // 不会发生
        if (items != null)
            return items.get(0);
        return context;
    }

    /**
     * Value is a single Fact until a second fact with an equal key arrives, then a List of all of
     * them in visiting order; cleared for each concept.
     */
    private Map<FactKey, Object> factGroups = new HashMap<FactKey, Object>();
    /**
     * Built by bugFixRemoveDuplicateFacts: each context mapped to its key, and each key mapped to
     * all XDT-equal contexts in getContexts order.
     */
    private Map<Context, ContextKey> contextKeys;
    private Map<ContextKey, List<Context>> contextGroups;
    /**
     * Facts grouped by concept QName, loaded lazily by the first step that needs it and shared by
     * later steps; dimensional and typed-context removal also delete from its lists, duplicate
     * removal does not.
     */
    private Map<QName, List<Fact>> factsByConcept;

	/**
	 * Groups the concept's facts by FactKey and, in each group of n, detaches the first n - 1
	 * facts and keeps the last; e.g. three matching facts A, B and C leave only C. Fewer than two
	 * facts cannot form a group, so the method returns at once.
	 */
	private void removeDuplicateFacts(XbrlConcept concept, List<Fact> facts) {
        if (facts == null || facts.size() < 2)
            return;
        /**
         * 按概念、单位、上下文、父类，相同的（id可能不同），删除
         */
        factGroups.clear();
        boolean duplicated = false;
        FactKey key;
        Object existing;
        for (Fact f : facts) {
            // Using the representative context makes facts in different but XDT-equal contexts
            // collide.
            key = FactKey.of(f, getUniqueContext(f.getContext()));
            existing = factGroups.get(key);
            if (existing != null) {
                if (existing instanceof Fact) {
                    List<Fact> leaf = new ArrayList<Fact>();
                    leaf.add((Fact) existing);
                    leaf.add(f);
                    factGroups.put(key, leaf);
                } else if (existing instanceof List) {
                    ((List<Fact>) existing).add(f);
                }
                // In the common case of no collisions, duplicated stays false and the scan of
                // every group is skipped.
                duplicated = true;
            } else
                factGroups.put(key, f);
        }
        if (duplicated) {
            for (Object obj : factGroups.values()) {
                if (obj instanceof List) {
                    List<Fact> items = (List<Fact>) obj;
                    if (items.size() > 1) {
                        for (int i = 0; i < items.size() - 1; i++) {
                            Fact fact = items.get(i);
                            // The fact is detached from the document only; it stays in the
                            // concept's list.
                            fact.getParent().removeChild(fact);
                            addMessage("删除重复数据项：" + fact.toString());
                            modified = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes units in three passes. The first walks backwards, so remove(i) leaves unvisited
     * indexes alone, and drops units without an id and units whose id and S-equal content repeat
     * one already seen. The second merges S-equal units that have different ids. The last gives a
     * plain CNY unit the id U_RMB when no unit has it, and repoints the facts.
     */
    private void removeDuplicateUnits() {
        if (xbrlInstance == null)
            return;
        List<Unit> allUnits = xbrlInstance.getUnits();
        // 按ID快速筛选
        Map<String, Unit[]> units = new HashMap<String, Unit[]>();
        String id;
        Unit[] items;
        Unit pre;
        boolean removed = false;
        for (int i = allUnits.size() - 1; i > -1; i--) {
            Unit u = allUnits.get(i);
            id = u.getId();
            // An empty or null id cannot be referenced, so the unit goes; its message shows that
            // empty id.
            if (StringUtils.isEmpty(id)) {
                removed = true;
                u.getParent().removeChild(u);
                allUnits.remove(i);
                addMessage("删除重复单位：" + u.getId());
                modified = true;
                continue;
            }
            items = units.get(id);
            if (items != null) {
                // Reset on each id hit so that a result from an earlier unit does not carry over.
                removed = false;
                for (int j = 0, n = items.length; j < n; j++) {
                    pre = items[j];
                    if (pre.SEqual(u)) {
                        addMessage("remove dup unit: " + id);
                        u.getParent().removeChild(u);
                        allUnits.remove(i);
                        addMessage("删除重复单位：" + u.getId());
                        modified = true;
                        removed = true;
                        break;
                    }
                }
                if (removed)
                    continue;
                // ID重复，但S类型不等，保留在缓存中
                items = (Unit[]) CommonExtensions.add(Unit[].class, items, u);
                units.put(id, items);
            } else {
                units.put(id, new Unit[] { u });
            }
        }
        // 不等的，可能还有重复的
        Map<Unit, List<Unit>> groups = new HashMap<Unit, List<Unit>>(allUnits.size());
        List<Unit> sameUnits;
        for (Unit u : allUnits) {
            sameUnits = null;
            // Each unit is compared with every group key, so work grows with the square of the
            // unit count; a unit that matches no key starts a new group keyed by itself.
            for (Map.Entry<Unit, List<Unit>> g : groups.entrySet()) {
                if (g.getKey().SEqual(u)) {
                    sameUnits = g.getValue();
                    sameUnits.add(u);
                }
            }
            if (sameUnits == null) {
                sameUnits = new ArrayList<Unit>(2);
                sameUnits.add(u);
                groups.put(u, sameUnits);
            }
        }
        for (List<Unit> group : groups.values()) {
            if (group.size() > 1) {
                mergeDuplicateUnits(group);
            }
        }
        // Matches only a unit with no denominator and exactly one numerator, iso4217 CNY.
        IQName cny = IQName.create("CNY", "http://www.xbrl.org/2003/iso4217");
        for (Unit u : xbrlInstance.getUnits()) {
            if (u.getDenominatorMeasures().length == 0) {
                QName[] numerators = u.getNumeratorMeasures();
                if (numerators.length == 1 && cny.equals(numerators[0])) {
                    if (!u.getId().equals("U_RMB")) {
                        Unit rmbUnit = xbrlInstance.getUnit("U_RMB");
                        if (rmbUnit == null) {
                            String oldId = u.getId();
                            u.setId("U_RMB");
                            xbrlInstance.getOwnerDocument().setModified(true);
                            // Normally already loaded by fixFactUnitRefs.
                            if (factsByConcept == null)
                                factsByConcept = xbrlInstance.getAllFacts(true);
                            for (List<Fact> conceptFacts : factsByConcept.values()) {
                                int n = conceptFacts.size();
                                // Only facts whose unitRef is the old id change; all others keep
                                // theirs.
                                for (int i = 0; i < n; i++) {
                                    Fact fact = conceptFacts.get(i);
                                    if (oldId.equals(fact.getUnitRef()))
                                        fact.setUnitRef("U_RMB");
                                }
                            }
                        }
                    }
                }
            }
        }

    }

	/**
	 * Keeps the id of the unit with the shortest id, ties going to the earliest in the list, e.g.
	 * ids "U_CNY" and "U1" keep "U1". Every other unit in the group is detached, and facts
	 * pointing at its id are repointed to the kept id.
	 */
	private void mergeDuplicateUnits(List<Unit> duplicates) {
		String keptId = duplicates.get(0).getId();
		for (int i = 1; i < duplicates.size(); i++) {
			String k = duplicates.get(i).getId();
			if (k.length() < keptId.length())
				keptId = k;
		}
		if (factsByConcept == null)
			factsByConcept = xbrlInstance.getAllFacts(true);
		// Iterates backwards; list order does not change which unit is kept, since keptId is fixed
		// beforehand.
		for (int i = duplicates.size() - 1; i > -1; i--) {
            Unit u = duplicates.get(i);
            String id = u.getId();
            if (!id.equals(keptId)) {
                u.getParent().removeChild(u);
                addMessage("删除重复单位：" + u.getId());
                xbrlInstance.getOwnerDocument().setModified(true);
                for (List<Fact> items : factsByConcept.values()) { 
                    int n = items.size();
                    for (int j = 0; j < n; j++) {
                        Fact fact = items.get(j);
                        if (id.equals(fact.getUnitRef()))
                            fact.setUnitRef(keptId);
                    }
                }
            }
		}
	}

	/**
	 * Wraps the text in an XbrlMessage; no level or location is set.
	 */
	private void addMessage(String s) {
		XbrlMessage msg = new XbrlMessage();
		msg.setMessage(s);
		messages.add(msg);
	}

	/**
	 * 移除实例中未用到的命名空间
	 */
	private void removeRedundantNamespaces() {
		// Collects every declared namespace URI, then subtracts those used by names and QName
		// values in the document tree, by dimension and explicit member QNames, and by unit
		// measures. The declaration of each prefixed URI left over is removed. Any exception is
		// printed and ends the step.
		try {
			if (xbrlInstance == null) {
				return;
			}
			Set<String> toRemove = new HashSet<String>();
			XdmNode ns = xbrlInstance.getFirstNS();
			while (ns != null) {
				// The trimmed text of each namespace node is taken as its URI.
				toRemove.add(ns.getInnerText().trim());
				ns = ns.getNextSibling();
			}
			removeUsedNamespaces(xbrlInstance, toRemove);
			if (!toRemove.isEmpty()) {
				// 继续删除dimension member
				for (Context context : xbrlInstance.getContexts()) {
					// Dimension names and explicit member values are QNames held in the context
					// model, so they are checked here as well as in the tree walk.
					for (Map.Entry<QName, MemberElement[]> e : context.getDimensionContents().entrySet()) {
						toRemove.remove(e.getKey().getNamespaceURI());
						for (MemberElement m : e.getValue()) {
							if (m instanceof ExplicitMember) {
								try {
									// If reading a member throws, the exception is ignored and
									// that member's namespace stays in the set.
									QName k = ((ExplicitMember) m).getDimensionContent();
									toRemove.remove(k.getNamespaceURI());
								} catch (Exception e1) {
								}
							}
						}
					}
					if (toRemove.isEmpty()) {
						break;
					}
				}
			}
			if (!toRemove.isEmpty()) {
				for (Unit unit : xbrlInstance.getUnits()) {
					try {
						// 继续删除unit
						QName[] measures = unit.getNumeratorMeasures();
						for (QName nm : measures) {
							toRemove.remove(nm.getNamespaceURI());
						}
						QName[] denominators = unit.getDenominatorMeasures();
						for (QName nm : denominators) {
							toRemove.remove(nm.getNamespaceURI());
						}
					} catch (Exception e) {
					}
					if (toRemove.isEmpty()) {
						break;
					}
				}
			}
			for (String uri : toRemove) {
				// The XML Schema instance namespace is kept even when nothing in the walk used it.
				if ("http://www.w3.org/2001/XMLSchema-instance".equals(uri)) {
					continue;
				}
				String p = xbrlInstance.getNamespacePrefix(uri);
				// Only declarations with a prefix are removed; a URI for which no prefix is found
				// stays declared.
				if (!StringUtils.isEmpty(p)) {
					xbrlInstance.removeAttributeNode(p, "http://www.w3.org/2000/xmlns/");
					modified = true;
					xbrlInstance.getOwnerDocument().setModified(true);
					addMessage("删除冗余命名空间：" + uri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除实例中没有用到的上下文、单位
	 */
	protected void clearUnusedContextAndUnit() {
		// Detaches every unit and context whose id no fact refers to, for any instance. Facts are
		// read anew through getAllFacts(true) rather than from the shared map, and no message or
		// modified flag is recorded. A unit or context without an id is never in the reference
		// sets, so it is always detached.
		if (xbrlInstance == null) {
			return;
		}
		List<Unit> units = xbrlInstance.getUnits();
		List<Context> contexts = xbrlInstance.getContexts();
		Map<QName, List<Fact>> factsByConcept = xbrlInstance.getAllFacts(true);
		Set<String> refUnits = new HashSet<String>();
		Set<String> refContexts = new HashSet<String>();
		for (List<Fact> items : factsByConcept.values()) {
			for (Fact fact : items) {
				String unitRef = fact.getUnitRef();
				if (!StringUtils.isEmpty(unitRef)) {
					refUnits.add(unitRef);
				}
				String contextRef = fact.getContextRef();
				if (!StringUtils.isEmpty(contextRef)) {
					refContexts.add(contextRef);
				}
			}
		}
		for (Unit unit : units) {
			if (!refUnits.contains(unit.getId())) {
				unit.getParent().removeChild(unit);
			}
		}
		for (Context cxt : contexts) {
			if (!refContexts.contains(cxt.getId())) {
				cxt.getParent().removeChild(cxt);
			}
		}
	}

	/**
	 * Mirrors removeDuplicateUnits for contexts. A backwards pass drops contexts without an id and
	 * same-id contexts that are XdtEqual to one already seen; then contexts grouped by ContextKey
	 * are merged across different ids.
	 */
	private void removeDuplicateContexts() {
		if (xbrlInstance == null)
			return;
		List<Context> allContexts = xbrlInstance.getContexts();
		// 按ID快速筛选
		Map<String, Context[]> contexts = new HashMap<String, Context[]>();
		String id;
		Context pre;
		Context[] items;
		boolean removed = false;
		// 不等的，可能还有重复的
        Map<ContextKey, List<Context>> groups;
		List<Context> group;
		for (int i = allContexts.size() - 1; i > -1; i--) {
			pre = allContexts.get(i);
			id = pre.getId();
			if (StringUtils.isEmpty(id)) {
				removed = true;
				pre.getParent().removeChild(pre);
				allContexts.remove(i);
			    addMessage("删除重复上下文：" + pre.getId());
				modified = true;
				continue;
			}
			items = contexts.get(id);
			if (items != null) {
				removed = false;
				for (Context c : items) {
					// Compared only with contexts that share the id and have already been kept.
					if (c.XdtEqual(pre)) {
						pre.getParent().removeChild(pre);
						allContexts.remove(i);
						addMessage("删除重复上下文：" + pre.getId());
						modified = removed = true;
						break;
					}
				}
				if (removed)
					continue;
				// ID重复，但S类型不等，保留在缓存中
				items = (Context[]) CommonExtensions.add(Context[].class, items, pre);
				contexts.put(id, items);
			} else {
				contexts.put(id, new Context[] { pre });
			}
		}
        // Grouping uses the contexts left after the first pass.
        groups = new HashMap<ContextKey, List<Context>>(allContexts.size());
        Map<Context, ContextKey> contextKeys = new HashMap<Context, ContextKey>();
		ContextKey ck;
		for (Context c : allContexts) {
			ck = new ContextKey(c);
			contextKeys.put(c, ck);
			group = groups.get(ck);
			if (group == null) {
				group = new ArrayList<Context>(2);
				group.add(c);
				groups.put(ck, group);
			} else
				group.add(c);
		}
		for (List<Context> sameContexts : groups.values()) {
			if (sameContexts.size() > 1) {
				mergeDuplicateContexts(sameContexts);
			}
		}
	}

	private void mergeDuplicateContexts(List<Context> duplicates) {
        // Keeps the id of the last context in the group, unlike units, which keep the shortest id.
        // E.g. group C1, C2, C3 keeps C3, detaches C1 and C2, and repoints facts that refer to
        // "C1" or "C2" to "C3".
        String keptId = duplicates.get(duplicates.size() - 1).getId();
        if (factsByConcept == null)
            factsByConcept = xbrlInstance.getAllFacts(true);
        for (int i = duplicates.size() - 1; i > -1; i--) {
            Context context = duplicates.get(i);
            String id = context.getId();
            if (!id.equals(keptId)) {
                context.getParent().removeChild(context);
                addMessage("删除重复上下文：" + context.getId());
                xbrlInstance.getOwnerDocument().setModified(true);
                for (List<Fact> items : factsByConcept.values()) {
                    int n = items.size();
                    for (int j = 0; j < n; j++) {
                        Fact fact = items.get(j);
                        if (id.equals(fact.getContextRef()))
                            fact.setContextRef(keptId);
                    }
                }
            }
        }
    }

	
	/**
	 * HashMap key for XDT-equal contexts. The hash is computeHashCode, taken once at construction,
	 * and equality is identity or XdtEqual, so equal contexts share a bucket only when
	 * computeHashCode agrees with XdtEqual.
	 */
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context c) {
			this.context = c;
			hash = c.computeHashCode();
		}

		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey other = (obj instanceof ContextKey) ? (ContextKey) obj : null;
			if (other == null)
				return false;
			if (other.context == context)
				return true;

			return context.XdtEqual(other.context);
		}
	}
	
	/**
	 * Validates each cached fact with XdtProcessor.isXdtValid against one ProcessContext built
	 * from the DTS, and removes failing facts from both the cached list and the document; walking
	 * each list backwards keeps remove(i) from shifting unvisited facts.
	 */
	private void removeInvalidXdtFacts() {
		XdtProcessor xdtProcessor = new XdtProcessor(dts);
		ProcessContext processContext = new ProcessContext(dts);
		if (factsByConcept == null)
			factsByConcept = xbrlInstance.getAllFacts(true);
		for (List<Fact> items : factsByConcept.values()) {
			int n = items.size();
			for (int i = n - 1; i > -1; i--) {
				Fact fact = items.get(i);
				if (!xdtProcessor.isXdtValid(fact, processContext)) {
					items.remove(i);
					fact.getParent().removeChild(fact);
					addMessage("删除XdtErr数据项：" + fact.toString());
				}
			}
		}
	}
	
    /**
     * 删除错误的上下文、相关事实
     */
    private void removeErrorTypedContextFacts() {
        // For each context, looks for a typed dimension whose member elements all have empty text.
        // When one is found, every fact referring to the context id is removed from the cache and
        // the document, the context is detached, and the search for that context ends. Dimensions
        // unknown to the DTS and explicit dimensions are skipped.
        if (!hasSchema) {
            return;
        }
        if (factsByConcept == null)
            factsByConcept = xbrlInstance.getAllFacts(true);
        for (Context context : xbrlInstance.getContexts()) {
            for (Map.Entry<QName, MemberElement[]> e : context.getDimensionContents().entrySet()) {
                XbrlConcept dimension = dts.getConcept(e.getKey());
                if (dimension != null) {
                    if (dimension.isTypedDimension()) {
                        // A typed dimension with no member elements also counts as empty.
                        boolean allEmpty = true;
                        for (MemberElement member : e.getValue()) {
                            if (!StringUtils.isEmpty(member.getInnerText())) {
                                allEmpty = false;
                                break;
                            }
                        }
                        if (allEmpty) {
                            String contextId = context.getId();
                            for (List<Fact> items : factsByConcept.values()) {
                                int n = items.size();
                                // Walks backwards so that remove(i) does not skip the next fact.
                                for (int i = n - 1; i > -1; i--) {
                                    Fact fact = items.get(i);
                                    if (StringUtils.equals(contextId, fact.getContextRef())) {
                                        items.remove(i);
                                        fact.getParent().removeChild(fact);
                                        addMessage("删除错误上下文数据项：" + fact.toString());
                                    }
                                }
                            }
                            context.getParent().removeChild(context);
                            addMessage("删除错误上下文：" + contextId);
                            // The context is gone, so its remaining dimensions need no check.
                            break;
                        }
                    }
                }
            }
        }
    }
    

    /**
     * Units found or created by the getters below, cached so that every fact of the same type is
     * pointed at one unit.
     */
    private Unit sharesUnit;
    /**
     * Units of the instance as loaded by fixFactUnitRefs; the getters search this list, so they
     * must not run before it is set.
     */
    private List<Unit> units;
    private Unit carUnit;
    private Unit policyUnit;
    private Unit personUnit;
    private Unit yearUnit;
    private Unit unitsUnit;
    

    /**
     * Returns the first unit whose sole denominator is shares, or creates and appends U_CNY_Shares
     * as CNY divided by shares; the result is cached for later facts.
     */
    private Unit getSharesUnit() {
        if (sharesUnit != null)
            return sharesUnit;
        for (Unit unit : units) {
            if (isSharesUnit(unit)) {
                sharesUnit = unit;
                break;
            }
        }
        if (sharesUnit == null) {
            sharesUnit = xbrlInstance.createUnit();
            sharesUnit.setId("U_CNY_Shares");
            Divide d = sharesUnit.createDivide();
            sharesUnit.appendChild(d);
            UnitNumerator n = d.createUnitNumerator();
            UnitDenominator dn = d.createUnitDenominator();
            d.appendChild(n);
            d.appendChild(dn);
            n.appendChild(n.createMeasure()).setInnerText("iso4217:CNY");
            dn.appendChild(dn.createMeasure()).setInnerText(toPrefixedName(QNameConstants.shares));
            xbrlInstance.appendChild(sharesUnit);
        }
        return sharesUnit;
    }

    /**
     * Same find-or-create pattern as getSharesUnit, for a sole car denominator; a new unit is
     * U_CNY_car, CNY per car.
     */
    private Unit getCarUnit() {
        if (carUnit != null)
            return carUnit;
        for (Unit unit : units) {
            if (isCarUnit(unit)) {
                carUnit = unit;
                break;
            }
        }
        if (carUnit == null) {
            carUnit = xbrlInstance.createUnit();
            carUnit.setId("U_CNY_car");
            Divide d = carUnit.createDivide();
            carUnit.appendChild(d);
            UnitNumerator n = d.createUnitNumerator();
            UnitDenominator dn = d.createUnitDenominator();
            d.appendChild(n);
            d.appendChild(dn);
            n.appendChild(n.createMeasure()).setInnerText("iso4217:CNY");
            dn.appendChild(dn.createMeasure()).setInnerText(toPrefixedName(carQName));
            xbrlInstance.appendChild(carUnit);
        }
        return carUnit;
    }

    /**
     * Same pattern for a sole policy denominator; a new unit is U_CNY_policy.
     */
    private Unit getPolicyUnit() {
        if (policyUnit != null)
            return policyUnit;
        for (Unit unit : units) {
            if (isPolicyUnit(unit)) {
                policyUnit = unit;
                break;
            }
        }
        if (policyUnit == null) {
            policyUnit = xbrlInstance.createUnit();
            policyUnit.setId("U_CNY_policy");
            Divide d = policyUnit.createDivide();
            policyUnit.appendChild(d);
            UnitNumerator n = d.createUnitNumerator();
            UnitDenominator dn = d.createUnitDenominator();
            d.appendChild(n);
            d.appendChild(dn);
            n.appendChild(n.createMeasure()).setInnerText("iso4217:CNY");
            dn.appendChild(dn.createMeasure()).setInnerText(toPrefixedName(policyQName));
            xbrlInstance.appendChild(policyUnit);
        }
        return policyUnit;
    }

    /**
     * Same pattern for a sole person denominator; a new unit is U_CNY_person.
     */
    private Unit getPersonUnit() {
        if (personUnit != null)
            return personUnit;
        for (Unit unit : units) {
            if (isPersonUnit(unit)) {
                personUnit = unit;
                break;
            }
        }
        if (personUnit == null) {
            personUnit = xbrlInstance.createUnit();
            personUnit.setId("U_CNY_person");
            Divide d = personUnit.createDivide();
            personUnit.appendChild(d);
            UnitNumerator n = d.createUnitNumerator();
            UnitDenominator dn = d.createUnitDenominator();
            d.appendChild(n);
            d.appendChild(dn);
            n.appendChild(n.createMeasure()).setInnerText("iso4217:CNY");
            dn.appendChild(dn.createMeasure()).setInnerText(toPrefixedName(personQName));
            xbrlInstance.appendChild(personUnit);
        }
        return personUnit;
    }

    /**
     * Find-or-create for the year unit; a created unit U_year is a single year measure with no
     * divide.
     */
    private Unit getYearUnit() {
        if (yearUnit != null)
            return yearUnit;
        for (Unit unit : units) {
            if (isYearUnit(unit)) {
                yearUnit = unit;
                break;
            }
        }
        if (yearUnit == null) {
            yearUnit = xbrlInstance.createUnit();
            yearUnit.setId("U_year");
            yearUnit.appendChild(yearUnit.createMeasure()).setInnerText(toPrefixedName(yearQName));
            xbrlInstance.appendChild(yearUnit);
        }
        return yearUnit;
    }

    /**
     * Find-or-create for the units unit; a created unit U_units is a single measure with no
     * divide.
     */
    private Unit getUnitsUnit() {
        if (unitsUnit != null)
            return unitsUnit;
        for (Unit unit : units) {
            if (isUnitsUnit(unit)) {
                unitsUnit = unit;
                break;
            }
        }
        if (unitsUnit == null) {
            unitsUnit = xbrlInstance.createUnit();
            unitsUnit.setId("U_units");
            unitsUnit.appendChild(unitsUnit.createMeasure()).setInnerText(toPrefixedName(unitsQName));
            xbrlInstance.appendChild(unitsUnit);
        }
        return unitsUnit;
    }

    /**
     * Writes a measure QName as prefix:local, using the prefix already bound in the instance. An
     * unbound iso4217 or xbrli namespace is first declared on the root with that prefix, and any
     * other unbound namespace yields the bare local name, e.g. carQName gives "p:car" when its
     * namespace is bound to p, and "car" when unbound.
     */
    private String toPrefixedName(QName measure) {
        String prefix = null;
        String localName = measure.getLocalPart();
        String ns = measure.getNamespaceURI();
        prefix = xbrlInstance.getNamespacePrefix(ns);
        if (prefix == null) {
            if ("http://www.xbrl.org/2003/iso4217".equals(ns)) {
                xbrlInstance.setAttribute("xmlns:iso4217", "http://www.xbrl.org/2003/iso4217");
                prefix = "iso4217";
            } else if ("http://www.xbrl.org/2003/instance".equals(ns)) {
                xbrlInstance.setAttribute("xmlns:xbrli", "http://www.xbrl.org/2003/instance");
                prefix = "xbrli";
            }
        }
        if (!StringUtils.isEmpty(prefix))
            return prefix + ":" + localName;
        else
            return localName;
    }

    /**
     * 股数
     */
    private boolean isSharesUnit(Unit unit) {
        // Only the denominator is checked, so any unit over exactly one shares measure matches,
        // whatever its numerator.
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length == 1) {
            if (QNameConstants.shares.equals(items[0]))
                return true;
        }
        return false;
    }

    /**
     * Matches a unit whose only denominator is carQName; the numerator is not examined.
     */
    private boolean isCarUnit(Unit unit) {
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length == 1)
            return carQName.equals(items[0]);
        return false;
    }

    /**
     * Matches a unit whose only denominator is policyQName; the numerator is not examined.
     */
    private boolean isPolicyUnit(Unit unit) {
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length == 1)
            return policyQName.equals(items[0]);
        return false;
    }

    /**
     * Matches a unit whose only denominator is personQName; the numerator is not examined.
     */
    private boolean isPersonUnit(Unit unit) {
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length == 1)
            return personQName.equals(items[0]);
        return false;
    }

    /**
     * A unit with no denominator whose one numerator has local name year matches; the namespace is
     * not compared.
     */
    private boolean isYearUnit(Unit unit) {
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length != 0)
            return false;
        items = unit.getNumeratorMeasures();
        if (items != null && items.length == 1)
            return "year".equals(items[0].getLocalPart());
        return true;
    }

    /**
     * A unit with no denominator whose one numerator has local name units matches; the namespace
     * is not compared.
     */
    private boolean isUnitsUnit(Unit unit) {
        if (unit == null)
            return false;
        QName[] items = unit.getDenominatorMeasures();
        if (items != null && items.length != 0)
            return false;
        items = unit.getNumeratorMeasures();
        if (items != null && items.length == 1)
            return "units".equals(items[0].getLocalPart());
        return true;
    }
    
    /**
     * For each numeric fact, picks the unit its schema type calls for: numPerShareItemType is
     * matched by full QName, and the year, units, per-car, per-policy and per-person types by
     * local name in any namespace. A fact already on a matching unit is left alone; otherwise its
     * unitRef is set to the unit from the matching getter. E.g. a perCarItemType fact on plain CNY
     * is moved to the car unit, created as U_CNY_car if none exists. Facts of other types are
     * untouched.
     */
    private void fixFactUnitRefs() {
        if (factsByConcept == null)
            factsByConcept = xbrlInstance.getAllFacts(true);
        if (units == null) {
            units = xbrlInstance.getUnits();
        }
        // 错误单位的可以直接替换
        for (List<Fact> items : factsByConcept.values()) {
            for (Fact fact : items) {
                String prefixedName = null;
                XbrlConcept concept = fact.getConcept();
                if (concept != null && concept.isNumeric()) {
                    QName sType = concept.getSchemaTypeName();
                    // A concept with no schema type name cannot be matched, so its fact is
                    // skipped.
                    if (sType == null)
                        continue;
                    // 每股金额
                    if (QNameConstants.numPerShareItemType.equals(sType)) {
                        // If getUnit returns null the check fails, and the fact receives the
                        // expected unit.
                        if (isSharesUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getSharesUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            // Reported once per fact prefixed name, so many facts of one concept
                            // give a single message, showing the first value met.
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    } else if ("yearItemType".equals(sType.getLocalPart())) {
                        if (isYearUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getYearUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    } else if ("unitsItemType".equals(sType.getLocalPart())) {
                        if (isUnitsUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getUnitsUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    } else if ("perCarItemType".equals(sType.getLocalPart())) {
                        if (isCarUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getCarUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    } else if ("perPolicyItemType".equals(sType.getLocalPart())) {
                        if (isPolicyUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getPolicyUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    } else if ("perPersonItemType".equals(sType.getLocalPart())) {
                        if (isPersonUnit(fact.getUnit()))
                            continue;
                        Unit fixedUnit = getPersonUnit();
                        if (fixedUnit != null) {
                            fact.setUnitRef(fixedUnit.getId());
                            prefixedName = fact.getPrefixedName();
                            if (!reportedKeys.contains(prefixedName)) {
                                addMessage("修复单位(*)：" + fact.getPrefixedName() + "=" + fact.getInnerText() + " -> " + fixedUnit.getId());
                                reportedKeys.add(prefixedName);
                            }
                        }
                    }
                }
            }
        }
    }

}
