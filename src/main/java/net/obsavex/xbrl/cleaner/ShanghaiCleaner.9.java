/*
 * Repairs a loaded XBRL instance against its taxonomy (dts). It renames facts and dimension
 * references from one concept to another, and re-points facts whose context period type disagrees
 * with their concept's. Depending on CleanOption switches, it also drops facts with no concept,
 * facts failing the dimensional check, contexts naming missing axes or members, and unused
 * contexts and units. The cached map factsByConcept is shared by these steps and is re-read from
 * the instance after steps that add or remove facts, because later steps iterate it.
 * ContextNormalizer finds or creates the matching instant or duration context and remembers id
 * mappings in both directions.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtProcessor;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class ShanghaiCleaner extends Cleaner {
	/**
	 * Map key pairing a concept name with a relationship set. Names compare by equals but sets
	 * compare by identity, so two distinct set objects never give equal keys even if the sets
	 * themselves are equal. The hash is computed on first use and cached.
	 */
	static class RelationshipKey
	{
		public RelationshipKey(QName qname, RelationshipSet relationshipSet) {
			super();
			this.name = qname;
			this.relationshipSet = relationshipSet;
		}
		private QName name;
		private RelationshipSet relationshipSet;
		/**
		 * Zero means the hash has not been computed yet; a real hash of zero is simply recomputed
		 * on each call.
		 */
		private int cachedHash; 
		@Override
		public int hashCode() {
			if (cachedHash == 0)
				this.cachedHash = this.name.hashCode() * 31 + this.relationshipSet.hashCode();		
			return this.cachedHash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof RelationshipKey))
				return false;
			RelationshipKey other = (RelationshipKey)obj;
			return other.name.equals(this.name) && other.relationshipSet == this.relationshipSet;
		}
	}

	/**
	 * Link between two concepts within a relationship set. Only the two concepts and the set are
	 * filled by the constructor; the relationships, summary and otherSet start null and must be
	 * assigned by the caller.
	 */
	static class ConceptLink
	{
		XbrlConcept fromConcept;
		XbrlConcept toConcept;
		RelationshipSet set;		
		Relationship firstRelationship;
		Relationship reverseRelationship;
		ExtendedLinkSummary summary;
		@Override
		public String toString() {
			return this.fromConcept + " ->" + this.toConcept;
		}
		
		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set)
		{
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}
		
		RelationshipSet otherSet;
	}	
	
	/**
	 * Per-concept bookkeeping holder; all collections and the counter start empty and are filled
	 * by whoever holds the instance.
	 */
	private static class ConceptInfo {
		final XbrlConcept concept;
		Set<Object> visited = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> ancestors = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		
		Set<XbrlConcept> ancestors2 = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children2 = new HashSet<XbrlConcept>();

		ConceptInfo(XbrlConcept concept) {
			this.concept = concept;
		}
	}

	private CleanOption cleanOption;
	/**
	 * Pairs two documents so that the extended links of both can be summarised into one map.
	 * buildSummaries should only be called when isIncomplete is false, since a null document
	 * throws at getDocumentElement.
	 */
	class DocumentPair
	{
		XbrlDocument firstDocument = null;
		XbrlDocument secondDocument = null;
		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;
		
		public boolean isIncomplete() {
			return this.firstDocument == null || this.secondDocument == null;
		}

		/**
		 * Only direct children of the document element that are ExtendedLink nodes are summarised;
		 * deeper nodes are not visited. Each summary is built against the outer dts.
		 */
		private void collectSummaries(XbrlDocument doc,
				Map<ExtendedLink, ExtendedLinkSummary> target) {
			for (XdmNode node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node instanceof ExtendedLink)
				{
					ExtendedLink link = (ExtendedLink)node;
					ExtendedLinkSummary summary = new net.obsavex.xbrl.core.ExtendedLinkSummary(link, dts);
					target.put(link, summary);
				}
			}
		}
		
		/**
		 * Replaces any earlier map on each call. Links from the second document are put after
		 * those of the first, so an equal key from the second document overwrites the first's
		 * entry.
		 */
		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries()
		{
			this.summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
			collectSummaries(firstDocument, summaries);
			collectSummaries(secondDocument, summaries);
			return summaries;
		}
	}
	
	static class LinkbaseEntry
	{
		private String href;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;
		
		/**
		 * Starts false; nothing in this class sets it.
		 */
		public boolean loaded;
	}
	
	/**
	 * Rebuilds every fact named oldQName as a new fact element named newQName, then renames
	 * dimension references in every context. With fixPeriodType set, facts whose context period
	 * type differs from the new concept's are moved by changeFactContext, and the old contexts are
	 * deleted if nothing uses them any more. Returns true if any fact or context changed; returns
	 * false at once when no instance is loaded.
	 */
	private boolean replaceFactConcept(QName oldQName, XbrlConcept newConcept, boolean fixPeriodType)
	{
		if (xbrlInstance == null) return false;

		boolean fixedFact = false;

		QName newQName = newConcept.getQName();

		// Re-read so the list matches the current document. The list is then edited in place, so
		// the index loop stays valid while elements are swapped.
		factsByConcept = xbrlInstance.getAllFacts(true);
		List<Fact> factList = factsByConcept.get(oldQName);
		
		Set<Context> modifiedContexts = fixPeriodType ? new HashSet<Context>(): null;
		if (factList != null)
		{
			for (int i = 0; i < factList.size(); i++)
			{
				Fact f0 = factList.get(i);
				Context c0 = f0.getContext();

				Fact f1 = xbrlInstance.createFact(newQName);
				f0.copyTo(f1);
				// Inserting before removing keeps the new fact at the old fact's position among
				// its siblings, while f0 still has a parent to read.
				f0.getParent().insertBefore(f1, f0);
				f0.getParent().removeChild(f0);
				// Storing the new fact in the cached list lets renameContextDimension later update
				// contextRef on the live fact rather than the detached one.
				factList.set(i, f1);
				f0.getOwnerDocument().setModified(true);

				fixedFact = true;
				this.fixBug("change fact: " + oldQName.getLocalPart() + " --> " + newQName.getLocalPart());

				if (fixPeriodType)
				{
					// A fact with no resolvable context is renamed but keeps its contextRef.
					if (c0 != null && c0.getPeriodType() != newConcept.getPeriodType())
					{
						modifiedContexts.add(c0);
						changeFactContext(f1, newConcept, c0);
					}
				}
			}
		}

		for (Context context0 : xbrlInstance.getContexts())
		{
			boolean changed = renameContextDimension(context0, oldQName, newQName);
			
			fixedFact = fixedFact || changed;
		}

		// 查找改变主体的时间的contexts是不是还有fact用，如果没有，则择机删除
		if (modifiedContexts != null)
		{
			// Deletion waits until every fact has been moved, because several facts can share one
			// context and only the last move leaves it unused.
			for (Context c : modifiedContexts)
			{
				if (!xbrlInstance.isUsed(c))
				{
					c.getParent().removeChild(c);
					c.getOwnerDocument().setModified(true);
				}
			}
		}

		// Re-read because facts were replaced and contexts may have been removed.
		factsByConcept = xbrlInstance.getAllFacts(true);
		
		return fixedFact;	
	}

	/**
	 * Scans the direct children of the scenario and segment and rewrites both the dimension name
	 * and an explicit member's value wherever they equal oldQName. factsByConcept must already be
	 * loaded, since it is used to fix contextRefs after an id change. Returns whether anything was
	 * renamed.
	 */
	private boolean renameContextDimension(Context context0,
			QName oldQName, QName newQName) {
		boolean rename = false;
		Scenario scenario0 = context0.getScenario();
		Segment segment0 = context0.getSegment();
		try
		{
			// Either component may be null; the loop skips null entries.
			OpenContextComponent[] items = new OpenContextComponent[] {scenario0, segment0};
			for (OpenContextComponent openContextComponent : items)
			{
				if (openContextComponent == null) continue;
				for (XdmNode n = openContextComponent.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n instanceof MemberElement)
					{
						MemberElement memberElement = (MemberElement)n;
						if (oldQName.equals(memberElement.getDimension()))
						{
							memberElement.setDimension(newQName);
							context0.getOwnerDocument().setModified(true);
							rename = true;
						}

						if (memberElement instanceof ExplicitMember)
						{
							ExplicitMember explicitMember = (ExplicitMember)memberElement;
							if (oldQName.equals(explicitMember.getDimensionContent()))
							{
								explicitMember.setDimensionContent(newQName);
								context0.getOwnerDocument().setModified(true);
								rename = true;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			LogWatch.error("changeContext: " + ex.getMessage());
		}
		finally
		{
			// Runs even after an exception, so the context's processed state reflects whatever
			// edits were made before the failure.
			context0.process(getProcessContext());
		}

		if (rename)
		{
			String oldContextId = context0.getId();
			// Plain text replacement of every occurrence, e.g. id "c_Axis_A" with old local name
			// "Axis" and new "AxisNew" becomes "c_AxisNew_A". A substring of some other name in
			// the id is replaced too.
			String newContextId = oldContextId.replace(oldQName.getLocalPart(), newQName.getLocalPart());
			if (! oldContextId.equals(newContextId))
			{
				context0.setId(newContextId);
				// Only facts present in the cached map get their contextRef updated.
				for (List<Fact> factList2 : factsByConcept.values())
				{
					for (Fact f0 : factList2)
					{
						if (oldContextId.equals(f0.getContextRef()))
						{
							f0.setContextRef(newContextId);
						}
					}
				}
				context0.getOwnerDocument().setModified(true);
			}
			// Logged whenever a dimension was renamed, even if the id stayed the same; it uses the
			// current id.
			this.fixBug("context: " + context0.getId());
		}
		return rename;
	}
	
	private HashSet<QName> pendingNames;
	private Map<QName, List<QName>> alternatives;

	/**
	 * Instance facts grouped by concept name. It goes stale after any fact insertion or removal
	 * until it is re-read with getAllFacts(true).
	 */
	private Map<QName, List<Fact>> factsByConcept;

	private Set<Object> seenObjects;

	private Map<QName, XbrlConcept> conceptsByName;

	private String currentRole;

	/**
	 * Runs the repair steps in a fixed order, each gated by an option. Missing-concept facts get a
	 * rename attempt before unbound facts are removed. Dimensionally invalid facts are removed
	 * before contexts with missing axes. Unused contexts and units are removed last, so contexts
	 * emptied by the earlier removals go too.
	 */
	private void applyFixes() {
		if (this.xbrlInstance == null) return;
		
		// This step runs only when factsByConcept has already been loaded; applyFixes itself does
		// not load it first.
		if (getOptions().isFixMissingConceptForThe() && factsByConcept != null)
		{
			for (Entry<QName, List<Fact>> kv: factsByConcept.entrySet())
			{
				XbrlConcept concept = dts.getConcept(kv.getKey());
				if (concept == null)
				{
					for (Fact f: kv.getValue())
					{
						fixFactLocalName(f);
					}
				}
			}
			
			List<Context> contexts = xbrlInstance.getContexts();
			for (Context context : contexts)
			{
				boolean valid = true;
				// The labelled break leaves both loops on the first missing axis or member, so
				// each context is reported at most once. For example, if the axis exists but an
				// explicit member does not, the "member missing" message names the axis key, not
				// the member.
				loop0: for (Entry<QName, MemberElement[]> kv : context.getDimensionContents().entrySet())
				{
					XbrlConcept concept = dts.getConcept(kv.getKey());
					if (concept == null)
					{
						reportBug("axis missing: " + kv.getKey() + " @" + context.getId());
						valid = false;
						break loop0;
					}					
					for (MemberElement m : kv.getValue())
					{
						// Typed members are not checked against dts.
						if (m instanceof ExplicitMember)
						{
							QName memberName = ((ExplicitMember)m).getDimensionContent();
							concept = dts.getConcept(memberName);
							if (concept == null)
							{
								reportBug("member missing: " + kv.getKey() + " @" + context.getId());
								valid = false;
								break loop0;
							}
						}
					}
				}
				
				if (! valid)
				{
					fixContextMissingConcepts(context);
				}
			}
			factsByConcept = xbrlInstance.getAllFacts(true);
		}

		if (factsByConcept != null) {
			if (getOptions().isFixInstance()) {
				// Period-type repair runs only when the instance-fix option is on and the fact map
				// is loaded.
				fixFactPeriods();
			}
		}
		
		if (getOptions().isRemoveUnbindedFacts() && factsByConcept != null) {
			boolean removedFacts = false;
			// Facts are detached from the document during the loop; the cached map is re-read only
			// after the loop ends.
			for (Entry<QName, List<Fact>> kv : factsByConcept.entrySet())
			{
				XbrlConcept concept = dts.getConcept(kv.getKey());
				if (concept == null)
				{
					for (Fact f : kv.getValue())
					{
						removedFacts = true;
						f.getParent().removeChild(f);
						this.fixBug("remove fact: " + f.toString());
					}
				}
			}
			
			if (removedFacts)
			{
				factsByConcept = xbrlInstance.getAllFacts(true);
			}
		}
		
		if (getOptions().isRemoveInvalidXdtFacts() && factsByConcept != null)
		{
			// Relationship sets are rebuilt before the XdtProcessor is created over dts.
			rebuildRelationshipSet();
			
			boolean removedFacts = false;
			ProcessContext pc = getProcessContext();
	        XdtProcessor xdtProcessor = new XdtProcessor(this.dts);

	        for (List<Fact> factList2 : factsByConcept.values())
	        {
		        for (Fact f0 : factList2)
		        {
		        	if (!xdtProcessor.isXdtValid(f0, pc, null))
		        	{
		        		removedFacts = true;
						f0.getParent().removeChild(f0);
						this.fixBug("remove xdt invalid fact: " + f0.toString());
		        	}
		        }
	        }
	        
	        if (removedFacts)
	        {
				factsByConcept = xbrlInstance.getAllFacts(true);
	        }
		}

		if (getOptions().isRemoveUnbindedContexts() && this.xbrlInstance != null) {
			List<Context> contexts = xbrlInstance.getContexts();
			for (Context context : contexts)
			{
				// Repeats the axis and member check used above, but an invalid context here is
				// deleted instead of repaired.
				boolean valid = true;
				loop0: for (Entry<QName, MemberElement[]> kv : context.getDimensionContents().entrySet())
				{
					XbrlConcept concept = dts.getConcept(kv.getKey());
					if (concept == null)
					{
						reportBug("axis missing: " + kv.getKey() + " @" + context.getId());
						valid = false;
						break loop0;
					}					
					for (MemberElement m : kv.getValue())
					{
						if (m instanceof ExplicitMember)
						{
							QName memberName = ((ExplicitMember)m).getDimensionContent();
							concept = dts.getConcept(memberName);
							if (concept == null)
							{
								reportBug("member missing: " + kv.getKey() + " @" + context.getId());
								valid = false;
								break loop0;
							}
						}
					}
				}
				
				if (! valid)
				{
					String oldContextId = context.getId();
					
					// 删掉引用这个Context的Facts
					Collection<List<Fact>> factsByConcept2 = xbrlInstance.getAllFacts(true).values();
					for (List<Fact> factList2 : factsByConcept2)
					{
						for (Fact f0 : factList2)
						{
							if (oldContextId.equals(f0.getContextRef()))
							{
								f0.getParent().removeChild(f0);
								this.fixBug("remove fact: " + f0 + ", error context.");
							}
						}
					}
					
					context.getParent().removeChild(context);
					this.fixBug("remove context: " + oldContextId + ", missing axis or member." );
				}
			}
		}


		// 删除没有fact引用的context和unit
		if (getOptions().isRemoveUnusedContexts() && this.xbrlInstance != null) {

			// Any removed context or unit marks the run as having fixed something.
			List<?> items = XbrlHelper.removeUnusedContexts(this.xbrlInstance);
			if (items != null && items.size() > 0)
			{
				this._hasBugFixed = true;
			}

			List<?> units = XbrlHelper.removeUnusedUnits(this.xbrlInstance);
			if (units != null && units.size() > 0)
			{
				this._hasBugFixed = true;
			}
		}
	}

	/**
	 * For each non-tuple fact whose concept is known and whose context resolves, compares duration
	 * against non-duration. On a mismatch it asks a ContextNormalizer for a context of the
	 * concept's type and re-points contextRef. An empty id from the normalizer leaves the fact
	 * unchanged.
	 */
	private void fixFactPeriods() {
		if (this.xbrlInstance == null) return;
		
		if (factsByConcept == null)
		{
			// Falls back to getFacts(true) only when the cache was never filled.
			factsByConcept = this.xbrlInstance.getFacts(true);
		}
		
		ContextNormalizer contextNormalizer = null;
		for (Entry<QName, List<Fact>> kv : factsByConcept.entrySet())
		{
			XbrlConcept concept0 = dts.getConcept(kv.getKey());
			if (concept0 != null)
			{
				boolean c1IsDuration = concept0.getPeriodType() == PeriodType.Duration;
				
				for (Fact f0 : kv.getValue())
				{
					if (f0.isTuple()) continue;
					
					Context c0 = f0.getContext();
					// A fact whose contextRef resolves to no context is left as is.
					if (c0 == null) continue;
					boolean c0IsDuration = (c0.getPeriodType() == PeriodType.Duration);

					if (c0IsDuration != c1IsDuration)
					{
						// Created on the first mismatch only, so its snapshot of contexts is taken
						// at that moment and shared by all later facts.
						if (contextNormalizer == null)
							contextNormalizer = new ContextNormalizer();
						
						if (c0IsDuration && concept0.getPeriodType() == PeriodType.Instant)
						{
							String contextRef = contextNormalizer.toInstantContextId(c0);
							if (! StringUtils.isEmpty(contextRef))
							{
								f0.setContextRef(contextRef);
								this.fixBug("change contextRef " + f0.toString());
							}
						}
						else if (! c0IsDuration && concept0.getPeriodType() == PeriodType.Duration)
						{
							String contextRef = contextNormalizer.toDurationContextId(c0);
							if (! StringUtils.isEmpty(contextRef))
							{
								f0.setContextRef(contextRef);
								this.fixBug("change contextRef " + f0.toString());
							}
						}
					}					
				}
			}
		}
	}

	/**
	 * Finds or creates a context with the opposite period type. It works on a copy of the
	 * instance's contexts taken at construction, and it appends contexts it creates to that copy
	 * so that later lookups reuse them instead of creating duplicates.
	 */
	class ContextNormalizer
	{
		ContextNormalizer()
		{
			this.contextList = new ArrayList<Context>(xbrlInstance.getContexts());
		}
		
		/**
		 * forwardIds maps a context id to its instant counterpart and backwardIds maps one to its
		 * duration counterpart. Each successful lookup records both directions, so an instant
		 * created from duration D maps straight back to D. Failed lookups are stored as "" and are
		 * not retried.
		 */
		private java.util.Map<String, String> forwardIds = new java.util.HashMap<String, String>();
		private java.util.Map<String, String> backwardIds = new java.util.HashMap<String, String>();
		private List<Context> contextList;

		/**
		 * Non-instant input: returns another instant context whose date equals the input's end
		 * date, whose entity (including its segment) is XdtEqual, and whose scenario is the same
		 * object or XdtEqual. If none is found, a new instant context is created. An instant input
		 * is returned as is, and an empty end date gives null.
		 */
		private Context findInstantContext(Context currentContext) {
			if (currentContext != null && currentContext.getPeriodType() != PeriodType.Instant)
			{
				try
				{
					String endDate = currentContext.getPeriod().getEndDate();
					if (StringUtils.isEmpty(endDate))
					{
						return null;
					}
					Scenario scenario = currentContext.getScenario();
					for (Context context : this.contextList) {
						if (context == currentContext) continue;
						if (context.getPeriodType() == PeriodType.Duration)  continue;
						
						String instant = context.getPeriod().getInstant();
						
						if (endDate.equals(instant) && context.getEntity().XdtEqual(currentContext.getEntity()))
						{
							Scenario s2 = context.getScenario();
							// Two null scenarios match through ==; a null scenario never matches a
							// non-null one.
							if (scenario == s2 || (scenario != null && scenario.XdtEqual(s2)))
								return context;
						}
					}
				}
				catch(Exception ex)
				{
					// A failure during the search is printed and the method falls through to
					// creating a new context.
					ex.printStackTrace();
				}
				
				Context item = createInstantContext(currentContext);
				if (item != null)
				{
					this.contextList.add(item);
				}
				return item;
			}
			return currentContext;
		}

		/**
		 * Mirror of findInstantContext. Any duration whose end date equals the input's instant
		 * matches, whatever its start date, so the first one in document order wins; a quarter
		 * ending 2020-03-31 can be chosen over a longer period ending the same day.
		 */
		private Context findDurationContext(Context currentContext) {
			if (currentContext != null && currentContext.getPeriodType() != PeriodType.Duration)
			{
				try
				{
					String instant = currentContext.getPeriod().getInstant();
					if (StringUtils.isEmpty(instant))
					{
						return null;
					}
					
					Scenario scenario = currentContext.getScenario();
					for (Context context : this.contextList) {
						if (context == currentContext) continue;
						if (context.getPeriodType() == PeriodType.Instant) continue;
						
						String endDate = context.getPeriod().getEndDate();
						if (instant.equals(endDate) && context.getEntity().XdtEqual(currentContext.getEntity()))
						{
							Scenario s2 = context.getScenario();
							if (scenario == s2 || (scenario != null && scenario.XdtEqual(s2)))
								return context;
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				Context item = createDurationContext(currentContext);
				if (item != null)
				{
					this.contextList.add(item);
				}
				return item;
			}
			return currentContext;
		}
		
		/**
		 * Builds a readable id from the period plus the sorted member entries of the segment and
		 * scenario. For example, instant 2020-12-31 with explicit member Axis=Mem gives
		 * "c_instant_20201231_Axis_Mem". Sorting makes the id independent of member order, and
		 * hyphens and spaces are stripped from the whole id, member text included.
		 */
		private String buildContextId(Context ctx)
		{
			StringBuilder contextId = new StringBuilder();
			Period p = ctx.getPeriod();
			if (ctx.getPeriodType() == PeriodType.Instant)
			{
				contextId.append("c_instant_").append(p.getInstant());
			}
			else
			{
				contextId.append("c_duration_").append(p.getStartDate()).append("_").append(p.getEndDate());
			}
			
			ArrayList<String> items = new ArrayList<String>();
			if (ctx.getSegment() != null)
			{
				for (XdmNode n = ctx.getSegment().getFirstChild(); n != null; n = n.getNextSibling()) {
					// element nodes only
					if (n.getNodeNature() == 2) {
						if (n instanceof ExplicitMember)
						{
							ExplicitMember m = (ExplicitMember)n;
							items.add(m.getDimension().getLocalPart() + "_" + m.getDimensionContent().getLocalPart());
						}
						else if (n instanceof TypedMember)
						{
							TypedMember m = (TypedMember)n;
							items.add(m.getDimension().getLocalPart() + "_" + m.getInnerText());
						}
						else
						{
							items.add(n.getLocalName() + "_" + n.getInnerText());
						}
						
					}
				}
			}
			if (ctx.getScenario() != null)
			{
				for (XdmNode n = ctx.getScenario().getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeNature() == 2) {

						if (n instanceof ExplicitMember)
						{
							ExplicitMember m = (ExplicitMember)n;
							items.add(m.getDimension().getLocalPart() + "_" + m.getDimensionContent().getLocalPart());
						}
						else if (n instanceof TypedMember)
						{
							TypedMember m = (TypedMember)n;
							items.add(m.getDimension().getLocalPart() + "_" + m.getInnerText());
						}
						else
						{
							items.add(n.getLocalName() + "_" + n.getInnerText());
						}
					}
				}
			}

			String[] items2 = items.toArray(new String[items.size()]);
			Arrays.sort(items2);

			for (String item : items2)
			{
				contextId.append("_").append(item);
			}
			
			return contextId.toString().replace("-", "").replace(" ", "");
		}
		
		/**
		 * Builds an instant context dated at the source's end date, with deep copies of the source
		 * entity (segment included) and scenario. It is inserted just before the source context
		 * and given an id from buildContextId. Any exception is printed and yields null.
		 */
		private Context createInstantContext(Context context)
		{
			try 
			{
				Context item = xbrlInstance.createContext();
				XbrlDocument doc = xbrlInstance.getOwnerDocument();

				Entity entity = (Entity) doc.importNode(context.getEntity(), true);
				item.appendChild(entity);

				Period period = item.createPeriod();
				Instant instant = period.createInstant();;
				instant.setInnerText(context.getPeriod().getEndDate());
				period.appendChild(instant);
				item.appendChild(period);

				Scenario scenario = context.getScenario();
				if (scenario != null)
				{

					Scenario scenario2 = (Scenario)doc.importNode(scenario, true);
					item.appendChild(scenario2);
				}
				
				context.getParent().insertBefore(item, context);
				
				String newId = buildContextId(item);
				String candidateId = newId;
				int index = 1;
				// When the built id is already taken, "2" is appended once; the suffixed id is not
				// checked again.
				if (doc.getElementById(candidateId) != null) {
					candidateId = newId + (++index);
				}
				item.setId(candidateId);
				return item;
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Builds a duration context that runs from January 1 of the source instant's year to that
		 * instant. For example, instant "2020-06-30" gives 2020-01-01 to 2020-06-30. Placement,
		 * copying and id rules match createInstantContext.
		 */
		private Context createDurationContext(Context context)
		{
			try 
			{
				Context item = xbrlInstance.createContext();
				XbrlDocument doc = xbrlInstance.getOwnerDocument();

				Entity entity = (Entity) doc.importNode(context.getEntity(), true);
				item.appendChild(entity);

				Period period = item.createPeriod();
				String endDate = context.getPeriod().getInstant();
				StartDate startDate = period.createStartDate();
				// The year is the first four characters of the instant text; findDurationContext
				// has already returned null for an empty instant.
				startDate.setInnerText(endDate.substring(0, 4) + "-01-01");
				period.appendChild(startDate);
				EndDate endDate2 = period.createEndDate();
				endDate2.setInnerText(endDate);
				period.appendChild(endDate2);
				item.appendChild(period);

				Scenario scenario = context.getScenario();
				if (scenario != null)
				{

					Scenario scenario2 = (Scenario)doc.importNode(scenario, true);
					item.appendChild(scenario2);
				}
				context.getParent().insertBefore(item, context);
				
				String newId = buildContextId(item);
				String candidateId = newId;
				int index = 1;
				if (doc.getElementById(candidateId) != null) {
					candidateId = newId + (++index);
				}
				item.setId(candidateId);
				return item;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}
		
		/**
		 * Looks in forwardIds first, so each source context is resolved once. A null context from
		 * the search is stored and returned as "", which callers treat as "leave the fact alone".
		 */
		public String toInstantContextId(Context context)
		{
			String originId = context.getId();
			String newContextId = this.forwardIds.get(originId);
			if (newContextId == null)
			{
				Context c = findInstantContext(context);
				newContextId = c == null ? "" : c.getId(); 
				this.forwardIds.put(originId, newContextId);
				if (! StringUtils.isEmpty(newContextId))
					this.backwardIds.put(newContextId, originId);
				return newContextId;
			}
			return newContextId;
		}
		
		public String toDurationContextId(Context context)
		{
			String originId = context.getId();
			// Looks in backwardIds, so an instant context that was produced earlier from a
			// duration returns that duration without a search.
			String newContextId = this.backwardIds.get(originId);
			if (newContextId == null)
			{
				Context c = findDurationContext(context);
				newContextId = c == null ? "" : c.getId(); 
				this.backwardIds.put(originId, newContextId);
				if (! StringUtils.isEmpty(newContextId))
					this.forwardIds.put(newContextId, originId);
				return newContextId;
			}
			return newContextId;
		}

	}

	static final BigDecimal TENTH = new BigDecimal("0.1");


	public void setOptions(CleanOption options) {
		this.cleanOption = options;
	}
	
	/**
	 * Creates default options on first use, so callers never get null. After setOptions(null), the
	 * next call creates fresh defaults.
	 */
	public CleanOption getOptions() {
		if (this.cleanOption == null)
		{
			this.cleanOption = new CleanOption();
		}
		return this.cleanOption;
	}
}
