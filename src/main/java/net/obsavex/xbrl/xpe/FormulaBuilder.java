/*
 * Generates an XBRL formula linkbase of value and consistency assertions for a report, from
 * consistency assertions in the reference taxonomy's generic links and from axis-aggregation and
 * roll-forward business rules. generate resets shared state and collects instance dimensions,
 * six-character codes and the roles filed under them. It then routes each source formula to the
 * dimensional path (copy and retarget per role) or the movement path (start plus movements equals
 * end), and each rule to its builder. Every builder appends generic links to one lazily loaded
 * template linkbase and records covered concepts per role, so later passes skip duplicates.
 * Finally the linkbase is finished, optionally saved, and processed into the taxonomy.
 */
package net.obsavex.xbrl.xpe;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.cleaner.CasCleaner;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomyProcessor;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.formula.AspectModel;
import net.obsavex.xbrl.core.formula.ConceptDataType;
import net.obsavex.xbrl.core.formula.ConceptDataTypeType;
import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.ConceptNameConcept;
import net.obsavex.xbrl.core.formula.ConsistencyAssertion;
import net.obsavex.xbrl.core.formula.DimensionFilterDimension;
import net.obsavex.xbrl.core.formula.DimensionModel;
import net.obsavex.xbrl.core.formula.ExistenceAssertion;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.GeneralVariable;
import net.obsavex.xbrl.core.formula.GenericMessage;
import net.obsavex.xbrl.core.formula.InstantDuration;
import net.obsavex.xbrl.core.formula.MemberModel;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.VariableSet;
import net.obsavex.xbrl.core.formula.VariableSetFilterArc;
import net.obsavex.xbrl.core.formula.XfmDecimals;
import net.obsavex.xbrl.core.formula.XfmFormula;
import net.obsavex.xbrl.core.messages.MessageManager;
import net.obsavex.xbrl.xpe.rules.AxisAggregation;
import net.obsavex.xbrl.xpe.rules.BusinessRule;
import net.obsavex.xbrl.xpe.rules.BusinessRuleType;
import net.obsavex.xbrl.xpe.rules.RollForward;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaSet;

/**
 * Package-private builder bound to one report; generate is the entry point and fills in all the
 * shared state the other methods read.
 */
class FormulaBuilder {

	private XpeReport report;
	/**
	 * Editor of the report; used only to create rule messages in reportMessage.
	 */
	private XpeTaxonomyEditor editor;

	protected TaxonomySet taxonomy;
	protected XbrlInstance instance;
	/**
	 * Output linkbase, null until getFormulaLinkbase first loads the template; registerNamespace
	 * and loadExtensionFunctions do nothing while it is null.
	 */
	protected Linkbase linkbase;

	/**
	 * Per role URI, end-balance concepts that already have a movement assertion written by
	 * writeMovementAssertion; addMovementAssertion checks it so a rule does not repeat that check.
	 */
	private Map<String, List<XbrlConcept>> positiveConcepts;
	/**
	 * Per role URI, dimension concepts that already have an aggregation assertion from
	 * addAxisAggregation or writeDimensionalAssertion; addAxisAggregation checks it before
	 * building.
	 */
	private Map<String, List<XbrlConcept>> negatedConcepts;
	/**
	 * A null role or concept reports true, so callers treat it as already covered and write
	 * nothing; otherwise true only when the concept was registered for that exact role.
	 */
	protected boolean isNegated(String roleUri, XbrlConcept concept){
		if (roleUri == null || concept == null)
			return true;
		
		if (negatedConcepts != null){
			List<XbrlConcept> ls = negatedConcepts.get(roleUri);
			if (ls != null)
				return ls.contains(concept);
		}
		
		return false;
	}
	/**
	 * Creates the map and the role's list on first use; duplicates are ignored, so each list holds
	 * a concept at most once under equals.
	 */
	protected void addNegated(String roleUri, XbrlConcept concept){
		if (negatedConcepts == null)
			negatedConcepts = new HashMap<String, List<XbrlConcept>>();
		List<XbrlConcept> ls = negatedConcepts.get(roleUri);
		if (ls == null){
			ls = new ArrayList<XbrlConcept>();
			negatedConcepts.put(roleUri, ls);
		}
		if (! ls.contains(concept))
		{
			ls.add(concept);
		}
	}

	/**
	 * Same null and lookup rules as isNegated, applied to the movement map.
	 */
	protected boolean isPositive(String roleUri, XbrlConcept concept){
		if (roleUri == null || concept == null)
			return true;
		
		if (positiveConcepts != null){
			List<XbrlConcept> ls = positiveConcepts.get(roleUri);
			if (ls != null)
				return ls.contains(concept);
		}
		
		return false;
	}
	/**
	 * Mirror of addNegated for the movement map.
	 */
	protected void addPositive(String roleUri, XbrlConcept concept){
		if (positiveConcepts == null)
			positiveConcepts = new HashMap<String, List<XbrlConcept>>();
		List<XbrlConcept> ls = positiveConcepts.get(roleUri);
		if (ls == null){
			ls = new ArrayList<XbrlConcept>();
			positiveConcepts.put(roleUri, ls);
		}
		if (! ls.contains(concept))
		{
			ls.add(concept);
		}
	}
		
	/**
	 * Looks the path up through the class loader first, then through Class.getResource; any
	 * exception on the second attempt, including a missing resource, is printed and the returned
	 * stream may then be null.
	 */
	protected static InputStream openResource(String file){
		String uri = file;
		InputStream in = MessageManager.class.getClassLoader().getResourceAsStream(
				uri);
		try {
			if (in == null) {
				URL url = MessageManager.class.getResource(uri);
				URLConnection con = url.openConnection();
				in = con.getInputStream();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return in;
	}
	
	/**
	 * Parses the bundled template formula document once into linkbase and declares the cas and
	 * ifrs prefixes with the taxonomy's namespaces. A parse failure is only printed and leaves
	 * linkbase null, so the next call tries again; every builder checks for that null.
	 */
	protected Linkbase getFormulaLinkbase(){
		if (linkbase == null){
			XbrlDocument xdoc = new XbrlDocument("http://rules.example/gen/formula.xml" ,  taxonomy.getNameTable());
			InputStream input = openResource("/net/obsavex/xbrl/core/resources/SampleFormula.xml");
			try {
				xdoc.load(input);
				xdoc.setSchemas(taxonomy);
				linkbase = (Linkbase)xdoc.getDocumentElement();
				linkbase.setAttribute("xmlns:cas", taxonomy.getNamespaceOfPrefix("cas"));
				linkbase.setAttribute("xmlns:ifrs", taxonomy.getNamespaceOfPrefix("ifrs"));				
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		
		return linkbase;
	}
	/**
	 * True when any role type registered under the URI has definition text containing "Separate";
	 * an unknown role or roles without definition text give false. The answer decides whether a
	 * SeparateMember filter is attached.
	 */
	private boolean hasSeparateRole(String roleUri)
	{
		RoleType[] roles =  taxonomy.getRoleTypes().get(roleUri);
		if (roles != null)
		{
			for(RoleType rt: roles)
			{
				String s = rt.getDefinitionText();
				if (s != null)
				{
					if (s.contains("Separate") || s.contains("Separated"))
						return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Scratch state for one dimensional consistency assertion: matchDimension fills dimension and
	 * code, processDimensionalFormula sets role and separate for each candidate role, and
	 * writeDimensionalAssertion records the copied variable set and link.
	 */
	private static class AssertionContext
	{
		String code;
		QName dimensionName;
		String roleUri;
		boolean separate;
		VariableSet variableSet;
		ExtendedLink link;
		
		/**
		 * Incomplete when either the dimension or the member code was not found among the filters;
		 * no formula is built then.
		 */
		public boolean isIncomplete(){
			return (dimensionName == null || code == null);
		}
	}
	
	/**
	 * Describes one roll-forward check: start and end entries for the same concept, positive
	 * movement entries and, optionally, negative entries inferred from presentation. It is a
	 * non-static inner class because it reads presentationRelationships and getChineseLabel of the
	 * enclosing builder.
	 */
	private class MovementAnalysis {
		List<VariableEntry> positiveItems;
		List<VariableEntry> negativeItems;
		VariableEntry startItem;
		VariableEntry endItem;
		String roleUri ;

		/**
		 * Value expression of the source formula when the analysis comes from a consistency
		 * assertion; null for business-rule roll-forwards, where buildExpression assembles the sum
		 * itself.
		 */
		String expression;

		/**
		 * True when the label contains any of four fixed Chinese substrings; a null label gives
		 * false. Callers pair it with containsDecreaseWord and reject a label that matches both
		 * sets or neither.
		 */
		private final boolean containsIncreaseWord(String s)
		{
			if (s != null && (s.contains("新增") || s.contains("增加") ||
					s.contains("租入") || s.contains("转入")) )
				return true;
			return false;
		}
		private final boolean containsDecreaseWord(String s)
		{
			if (s != null && (s.contains("减少") || s.contains("回租") || s.contains("转回") ||
					s.contains("转出")) )
				return true;
			return false;
		}
		
		/**
		 * Cached result of computeSign; stays null until some labelled item's sign is found.
		 */
		private Boolean sign; //符号
				
		//取变量在表达式中前面的符号
		private final Boolean signOfItem(String name)
		{
			// Finds the first "$name" in the expression and walks backwards over whitespace; the
			// first other character decides: '+' gives true, '-' gives false, anything else null.
			// A name not found, or found at the very start, also gives null. Example: in "$start +
			// $a - $b", signOfItem("b") skips one space, meets '-' and returns false.
			if (expression == null)
				return null;
			String pat = "$" + name; //变量名
			
			int index = expression.indexOf(pat);
			if (index != -1)
			{
				for(int i= index - 1; i> -1; i--)
				{
					char ch = expression.charAt(i);
					if (Character.isWhitespace(ch))
					{
						if (index == 0)
							return true;
						continue;
					}
					
					if (ch == '+')
						return true;
					if (ch == '-')
						return false;
				}
					
			}
			else
			{
				if (index == 0)
					return true;
			}
			
			return null;
		}
		/**
		 * Uses the first positive item whose label marks an increase or decrease and whose
		 * variable has a sign in the expression. An increase word keeps that sign, a decrease word
		 * flips it; a decrease-labelled $b preceded by '-' gives true. Only a non-null result is
		 * cached, so a null one is recomputed on the next call.
		 */
		private Boolean computeSign(){
			
			if (sign == null)
			{
				if (positiveItems != null)
				{
					for(VariableEntry ve: positiveItems)
					{
						if (containsIncreaseWord(ve.label))
						{
							Boolean sign = signOfItem(ve.name);
							if (sign != null)
							{
								this.sign = sign;
								break;
							}
						}
						else if (containsDecreaseWord(ve.label))
						{
							Boolean sign = signOfItem(ve.name);
							if (sign != null)
							{
								this.sign = ! sign;
								break;
							}
						}
					}
				}
			}
			
			return sign;
		}
		
		void addPositiveItem(VariableEntry ve)
		{
			 if (positiveItems == null)
				 positiveItems = new ArrayList<VariableEntry>();
			 positiveItems.add(ve);
		}
		
		void addNegativeItem(VariableEntry ve)
		{
			 if (negativeItems == null)
				 negativeItems = new ArrayList<VariableEntry>();
			 negativeItems.add(ve);
		}
		
		/**
		 * Joins every positive and then every negative variable name as "$a, $b, $c", the list
		 * handed to the instantDuration period filters. positiveItems must be non-null here.
		 */
		public String buildVariableList(){
			StringBuilder sb = new StringBuilder();
			
			for(VariableEntry ve: positiveItems)
			{
				if (sb.length() == 0)
					sb.append("$").append(ve.name);
				else
					sb.append(", $").append(ve.name);
			}
			
			if (negativeItems != null && negativeItems.size() > 0)
			{
				for(VariableEntry ve: negativeItems)
				{
					if (sb.length() == 0)
						sb.append("$").append(ve.name);
					else
						sb.append(", $").append(ve.name);
				}
			}			
			
			return sb.toString();
		}
		
		/**
		 * Without negative items, returns the source expression if any, otherwise a sum where each
		 * item is added when marked increase and subtracted otherwise: a (increase) and b (not)
		 * give " +  $a -  $b". With negative items, their signed terms are appended to the source
		 * expression, which must then be non-null.
		 */
		private String buildExpression()
		{
			if (negativeItems == null || negativeItems.size() == 0)
			{
				if (this.expression == null)
				{
					StringBuilder sb = new StringBuilder();
					for(VariableEntry ve: positiveItems)
					{
						sb.append(ve.increase ? " + " : " - ");
						sb.append(" $").append(ve.name);
					}
					return sb.toString();
				}
				
				return this.expression;
			}
			
			StringBuilder sb = new StringBuilder(this.expression);
			
			//加上负面的节点
			for(VariableEntry ve: negativeItems)
			{
				sb.append(ve.increase ? " + " : " - ");
				sb.append(" $").append(ve.name);
			}
			
			return sb.toString();
		}
				
		//截取期初、期末余额之间的变量
		boolean collectMovements(List<XbrlConcept> ls)
		{
			// Used for business-rule roll-forwards; start and end must be the same concept. Each
			// numeric duration concept in ls not already present becomes a positive entry named by
			// its id and classified from its Chinese label; a label matching both word sets or
			// neither aborts the whole analysis with false. True when at least one entry remains.
			if (startItem != null && endItem != null && startItem.concept == endItem.concept)
			{
				if (positiveItems == null)
					positiveItems = new ArrayList<FormulaBuilder.VariableEntry>();
				
				// Start and end never count as movements, so they are kept out of positiveItems.
				positiveItems.remove(startItem); //删除startItem
				positiveItems.remove(endItem); //删除endItem
				
				for(XbrlConcept concept: ls)
				{
					if (!concept.isNumeric() ||  concept.getPeriodType() != PeriodType.Duration)
						continue;
					
					QName qname = concept.getQName();
					
					boolean found = false;
					for(VariableEntry ve: positiveItems) //是否存在于positiveItems中
					{
						if (ve.conceptName.equals(qname))
						{
							found = true;
							break;
						}
					}
					
					if (! found)
					{
						String label =  getChineseLabel(concept);
						boolean increase = containsIncreaseWord(label);
						boolean decrease = containsDecreaseWord(label);
						if (increase && decrease)
							return false;
						if (!increase && ! decrease)
							return false;
						
						VariableEntry ve = new VariableEntry();  
						ve.concept = concept;
						ve.conceptName = concept.getQName();
						
						ve.label = label;
						ve.increase = increase;
						ve.name = concept.getId();						
						
						addPositiveItem(ve);
					}
				}
				
				return (positiveItems.size()>0);
			}
			
			return false;
		}
		
		//验证
		boolean validateMovement(){
			// Used for consistency-assertion roll-forwards after bindVariable set start and end.
			// It searches presentation sets for a parent listing the balance concept twice;
			// numeric duration siblings between the two occurrences that the formula does not
			// already use become negative entries, but only when computeSign finds a sign. The
			// role of the set where the second occurrence is met becomes roleUri. A sibling with
			// no concept, or a new sibling whose label matches both word sets or neither, gives
			// false.
			if (startItem == null || endItem == null || startItem.concept != endItem.concept)
				return false;
			
			positiveItems.remove(startItem); //删除startItem
			positiveItems.remove(endItem); //删除endItem
			
			boolean hasPresentationParent = false;
			
			XbrlConcept parent = startItem.concept;
			
			RELLOOP:
			for(RelationshipSet rs: presentationRelationships)
			{
				if (! rs.contains(parent))
					continue;
				
				Collection<Relationship> ls = (Collection<Relationship>) (Collection) rs.getParents(parent);										
				for(Relationship r: ls)
				{
					// found marks that the first occurrence of the balance concept has been passed
					// under this parent; it starts over for each parent relationship.
					boolean found = false;
					List<Relationship> children = (List<Relationship>) (List) rs.getChildren(r.fromTarget());
					for (int i = 0; i < children.size(); ++i){
						Relationship r2 = children.get(i);
						if (r2.toTarget() == parent)
						{
							if (found)
							{
								hasPresentationParent = true;
								this.roleUri = rs.getRoleURI();
								break RELLOOP;
							}
															
							found = true;
						}
						else if (found)
						{
							// A sibling that resolves to no concept aborts the whole analysis.
							XbrlConcept ve = (XbrlConcept) r2.toConcept();
							if (ve == null)
								return false;
							if (!ve.isNumeric() ||  ve.getPeriodType() != PeriodType.Duration)
								continue;					
							QName qname = ve.getQName();
							
							boolean found2 = false;
							for(VariableEntry ve2: positiveItems) //是否存在于positiveItems中
							{
								if (ve2.conceptName.equals(qname))
								{
									found2 = true;
									break;
								}
							}
							if (! found2)
							{
								String label =  getChineseLabel(ve);
								
								// The sign itself is not used here; it only has to exist, which
								// needs at least one positive item with a signed, labelled
								// variable.
								Boolean sign = this.computeSign();
								if (sign != null)
								{
									boolean increase = containsIncreaseWord(label);
									boolean decrease = containsDecreaseWord(label);
									if (increase && decrease)
										return false;
									if (!increase && ! decrease)
										return false;
									
									VariableEntry ve2 = new VariableEntry();  
									ve2.concept = ve;
									ve2.conceptName = ve.getQName();
									ve2.roleUri = rs.getRoleURI();
									ve2.label = label;
									ve2.increase = increase;
									
									addNegativeItem(ve2);
								}
							}
						}
							
					}
				}
					
			}
			
			if (!hasPresentationParent)
				return false;
			
			// Entries picked up under other roles before the decisive set was reached are dropped;
			// the rest are renamed "fvExt_" plus the concept's local name, the names used for
			// their new fact variables.
			if (negativeItems != null)
			{
				//将与presentationParent不相同的删除
				for(int i = negativeItems.size() - 1; i > -1; i--)
				{
					VariableEntry  ve = negativeItems.get(i);
					
					if (!this.roleUri.equals(ve.roleUri))
					{
						negativeItems.remove(i);
					}
					else
					{
						ve.name = "fvExt_" + ve.concept.getName();						
					}
				}
			}	
			
			return true;
		}
	}
	
	/**
	 * One variable of a movement analysis: the source fact variable with its arc and concept
	 * filter when copied from a formula, or just concept, name and label when built from
	 * presentation. increase records whether the label matched the increase set; roleUri is set
	 * only for negative entries.
	 */
	private static class VariableEntry
	{
		FactVariable variable;
		String name; //变量名
		QName conceptName;
		String label;
		XbrlConcept concept;
		Relationship variableRelationship;
		ConceptName filter;
		Relationship filterRelationship;
		String roleUri; //只用于负面
		boolean increase;
	}
	/**
	 * Identity of a written dimensional assertion: equal when dimension, code, separate flag and
	 * role URI match, with a null role stored as an empty string. variableSet and link are payload
	 * outside equality, so they can be filled in after the key is built.
	 */
	private static class AssertionKey
	{	
		private String code;
		private QName dimensionName;   
		private int cachedHash;

		private boolean separate;
		private String roleUri;
		
		VariableSet variableSet;
		ExtendedLink link;

		public AssertionKey(AssertionContext context)
		{
			this.code = context.code;
			this.dimensionName = context.dimensionName;
			this.separate = context.separate;
			this.roleUri = context.roleUri == null ? "" : context.roleUri;
		}

		@Override
		public int hashCode() {
			if (this.cachedHash == 0)
			{
				// Computed once and cached, with zero meaning not yet computed. The role URI is
				// left out, so keys differing only by role share a hash while equals still tells
				// them apart.
				cachedHash = code.hashCode() * 17 + dimensionName.hashCode() + (separate ? 1: 0);
			}
			return cachedHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AssertionKey)
			{
				AssertionKey ak = (AssertionKey)obj;
				if (! ak.dimensionName.equals(this.dimensionName))
					return false;
				if (! ak.code.equals(this.code))
					return false;
				if (ak.separate != this.separate)
					return false;
	
				if (!this.roleUri.equals(ak.roleUri))
					return false;
				
				return true;
			}
			
			return false;
		}


	}
	  

	/**
	 * Set from the same report getter as taxonomy in the constructor; it supplies the codes, the
	 * source assertions, and the concept and label lookups in bindVariable.
	 */
	protected TaxonomySet referenceTaxonomy; //参考资料
	/**
	 * Keys of every dimensional assertion written in this run; checked to avoid writing one twice
	 * and scanned at the end of generate to add SeparateMember complements.
	 */
	private HashSet<AssertionKey> assertionKeys;
	/**
	 * Every dimension QName used by any context of the instance; matchDimension accepts only
	 * these.
	 */
	private Set<QName> dimensionNames;
		
	
	/**
	 * Instance facts keyed by concept QName; a start or end balance concept with no entry here
	 * makes bindVariable give up.
	 */
	private Map<QName, List<Fact>> factsByConcept; //参考Facts
		
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> definitionRelationships;
	
	/**
	 * Number of assertions appended; generate loads the extension functions at the end when it is
	 * positive.
	 */
	private int assertionCount;
	
	/**
	 * The cas axis concept and its SeparateMember; hasSeparateAxis is true only when both resolve,
	 * and addSeparateMemberFilter does nothing otherwise.
	 */
	private XbrlConcept separateMemberConcept;
	private XbrlConcept axisConcept;
	private boolean hasSeparateAxis;
	/**
	 * Namespaces already handled by registerNamespace, so each is declared at most once per
	 * builder.
	 */
	private Set<String> processedNamespaces;
	
	FormulaBuilder(XpeReport report)
	{
		this.report = report;
		this.referenceTaxonomy = this.report.getTaxonomySet();
		this.taxonomy = this.report.getTaxonomySet();
		this.instance = this.report.getXbrlInstance();
		this.editor = this.report.getTaxonomyEditor();
	}
	
	/**
	 * Picks the first schema whose target namespace contains "/cas/" and does not start with one
	 * fixed host prefix, and builds "br_" + prefix + "_" + last path segment + "-formula.xml";
	 * prefix p and last segment ext give br_p_ext-formula.xml. Null when no schema matches, and
	 * then nothing is saved.
	 */
	private String outputFileName(){
		for(IXbrlDocument doc: this.taxonomy.getDocuments()){
			if (doc instanceof XbrlSchema){
				XbrlSchema schema = (XbrlSchema)doc;
				String uri = schema.getTargetNamespace();
				if (uri.contains("/cas/")  && !uri.startsWith("http://xbrl.mof.gov.cn") ){
					String prefix = schema.getPrefixOfNamespace(uri);
					String filename = uri.substring( uri.lastIndexOf("/") + 1);					
					return  "br_" + prefix + "_"+ filename + "-formula.xml";
				}
			}
		}
		
		return null;
	}

	/**
	 * Set only after extension functions were copied into the linkbase; guards against copying
	 * them twice.
	 */
	private boolean extensionLoaded;
	
	/**
	 * Removes the id attribute from e and, recursively, from every descendant element. A failure
	 * on one element is printed and the walk still continues into its children.
	 */
	private void stripIds(XdmElement e){
		try {
			if (e.getAttribute(QNameConstants.id) != null)
				e.removeAttributeNode(QNameConstants.id);
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}
		
		for(XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()){
			if (n.isElement())
			{
				if (n instanceof XdmElement)
				{
					stripIds((XdmElement)n);
				}
			}
		}
				
	}
	
	/**
	 * 从业务规则，生成XBRL公式
	 * @param rules 业务规则
	 */
	void generate(List<BusinessRule> rules)
	{	
		// Everything below runs in one try; any exception is printed and, when a process context
		// exists, reported as a failure message, leaving the linkbase as far as it got.
		try
		{
			if (this.taxonomy == null || instance==null)
				return;
			
			// These collections are rebuilt on each call; positiveConcepts, negatedConcepts, the
			// linkbase and assertionCount are not reset.
			this.codes = new HashSet<String>();
			this.roleUrisByCode = new HashMap<String, List<String>>();
			this.dimensionNames = new HashSet<QName>();
			this.assertionKeys = new HashSet<AssertionKey>();
			
			this.axisConcept = taxonomy.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
			this.separateMemberConcept = taxonomy.getConcept("cas:SeparateMember");
			this.hasSeparateAxis = axisConcept != null && separateMemberConcept != null;
			
			this.definitionRelationships = taxonomy.getDefinitionRelationships();
			
			//收集实例中出现的维度名称
			
			for (Context context: this.instance.getContexts())
			{
				for (QName q : (Set<QName>) (Set) context.getDimensionContents().keySet())
				{
					this.dimensionNames.add(q);
				}
			}
			
			//收集所有合法的代码, 从参考分类标准中得到
			if (this.referenceTaxonomy != null)
			{
				// A code is the text after the last '-' of a reference role URI, kept only when
				// exactly six characters long; a role ending "x-123456" yields 123456.
				for(RoleType rt: this.referenceTaxonomy.getRoleTypes())
				{
					String roleURI = rt.getRoleURI();
					
					int i = roleURI.lastIndexOf("-");
					if (i != -1)
					{
						String code = roleURI.substring(i+1);
						
						if (code.length() == 6)
						{
							codes.add(code);
						}
					}
				}
			}

			//收集所有合法的roleUri
			
			for(RoleType rt: this.taxonomy.getRoleTypes())
			{
				// A taxonomy role is filed under a code when its second-to-last '/'-separated
				// segment is a known code; for "a/123456/b" that segment is 123456. One code can
				// collect several roles.
				String roleURI = rt.getRoleURI();
				
				int i = roleURI.lastIndexOf("/");
				if (i != -1)
				{
					int j = roleURI.lastIndexOf("/", i - 1);
					if (j != -1)
					{
						String code = roleURI.substring( j + 1, i );
					
						if (codes.contains(code))
						{
							List<String> ls = roleUrisByCode.get(code);
							if (ls == null)
							{
								ls = new ArrayList<String>();
								roleUrisByCode.put(code, ls);
							}
							ls.add(roleURI);
						}
					}
				}
			}
			
			this.factsByConcept = instance.getAllFacts(true);
			
			this.presentationRelationships = taxonomy.getPresentationRelationships();
			
			
			
			//遍历链接组		
			if (this.referenceTaxonomy != null)
			{
				// Only consistency assertions from the reference taxonomy's generic links become
				// formulas; existence assertions and other resources are skipped.
				for(RelationshipSet rs: (Collection<RelationshipSet>) (Collection) referenceTaxonomy.getRelationshipSets(QNameConstants.genericLink))
				{
					for(Object obj: rs.getFromTargets())
					{
						if (obj instanceof ConsistencyAssertion)
							this.processConsistencyAssertion((ConsistencyAssertion)obj, rs);
						else if (obj instanceof ExistenceAssertion)
							continue;
					}
				}
			}
			
			//处理业务规则
			if (rules != null && rules.size() > 0){
				// Rules run after the source assertions, so roll-forward and axis checks already
				// recorded in the positive and negated maps are not written a second time.
				for(BusinessRule rule: rules){				
					this.processRule(rule);
				}
			}
						
			//添加到文件中
			if (this.linkbase != null)
			{
				// Copies the bundled extension links in when assertions were written and no
				// builder has loaded them yet.
				if (this.assertionCount > 0 && !this.extensionLoaded)
					loadExtensionFunctions();
				// Each non-separate key whose code and dimension also have a separate key gets a
				// complemented SeparateMember filter on its link, so it excludes the facts that
				// the separate assertion covers.
				if (assertionKeys != null && assertionKeys.size() > 0)	
				{
					//维度有杂的，要添加SeparateMember到非杂中去				
					for(AssertionKey ak: assertionKeys)
					{
						if (ak.separate)
							continue;
						
						boolean found = false;
						for(AssertionKey ak2: assertionKeys)
						{
							if (ak2 != ak && ak2.separate)
							{
								if (ak2.code.equals(ak.code) && ak2.dimensionName.equals(ak.dimensionName))
								{
									found = true;
									break;
								}
							}
						}
						
						//增加SeparateMember
						 if (found && ak.link != null && ak.variableSet != null)
							 this.addSeparateMemberFilter(ak.link, ak.variableSet, true);							
					}					
				}
				
				// Saving needs a file name from outputFileName and an existing output directory;
				// any failure is printed and registration below still happens.
				try{
					stripIds(this.linkbase.getOwnerDocument().getDocumentElement());
					String filename = outputFileName();
					if (filename != null){
						String dir = SystemUtils.IS_OS_WINDOWS ? "C:\\xbrl\\report\\formula" : "/opt/xbrl/report/formula";
						File dirFile = new File(dir);
						if (dirFile.exists()){
							File file = new File(dirFile, filename);
							this.linkbase.getOwnerDocument().save(file.getCanonicalPath());
						}
					}					
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				// Ids are removed once more from the linkbase's element children and their element
				// children before the document is registered.
				XbrlDocument owner = this.linkbase.getOwnerDocument();
				for(XdmNode n = this.linkbase.getFirstChild(); n != null; n = n.getNextSibling()){
					if (n.getNodeNature() == 2 ) //元素节点
					{
						((XdmElement)n).removeAttributeNode(QNameConstants.id);
						for(XdmNode n2 = n.getFirstChild(); n2 != null; n2 = n2.getNextSibling()){
							if (n2.getNodeNature() == 2 )
							{
								((XdmElement)n2).removeAttributeNode(QNameConstants.id);
							}
						}	
					}
				}
				//标记为链接库文档
				owner.getContentType().add(XbrlContentType.Linkbase);			
				//通知Taxonomy
				XmlSchema[] xmlSchemas = taxonomy.getSchemas("http://www.xbrl.org/2003/instance");
				// Without the XBRL instance schema nothing is registered; otherwise schemas from
				// its schema set that the taxonomy lacks are added along with their role and
				// arcrole types.
				if (xmlSchemas.length == 0)
					return;
				XmlSchemaSet xmlSchemaSet = xmlSchemas[0].getXmlSchemaSet();
				if (xmlSchemaSet != this.taxonomy)
				{
					for(XmlSchema schema: xmlSchemaSet.getSchemas())
					{
						String uri = schema.getTargetNamespace();
						if (this.taxonomy.getSchemas(uri).length == 0)
						{
							this.taxonomy.add(schema);
							if (schema instanceof XbrlSchema)
							{
								XbrlSchema dts = (XbrlSchema)schema;
								for(RoleType rt: dts.getRoleTypes())
										this.taxonomy.getRoleTypes().add(rt);
								for(ArcroleType rt: dts.getArcroleTypes())
										this.taxonomy.getArcroleTypes().add(rt);					
							}
							
						}
					}
				}
				
				
				// The generated document joins the taxonomy and is run through a new
				// TaxonomyProcessor with its own process context.
				this.taxonomy.addDocument(owner);
				ProcessContext pc = new ProcessContext(this.taxonomy);
				TaxonomyProcessor tb = new TaxonomyProcessor(this.taxonomy, pc);
				tb.processLinkbase(owner);					
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			ProcessContext pc = this.taxonomy.getProcessContext();
			if (pc != null)
			{
				pc.sendMessage("9999", "创建业务规则失败！", "http://rules.example/gen/formula.xml");
				pc.sendMessage("9999", ex.getMessage(), "");
			}
		}	
	
	}	
	
	/**
	 * Turns the first underscore into a colon when the name has no colon: "cas_Assets" becomes
	 * "cas:Assets" and "a_b_c" becomes "a:b_c". Empty, null, already prefixed or underscore-free
	 * names come back unchanged.
	 */
	private String normalizePrefix(String qname)
	{
		if (StringUtils.isEmpty(qname))
			return qname;
		if (qname.contains(":"))
			return qname;
		
		int i = qname.indexOf("_");
		if (i == -1)
			return qname;
		
		return qname.substring(0,i) + ":" + qname.substring(i+1);
	}
	
	//处理规则
	private void processRule(BusinessRule rule)
	{
		// Axis rules expand to one assertion per paired definition set containing the axis;
		// roll-forward rules look for the balance concept listed twice under one parent in the
		// rule's presentation role. An unknown concept is reported with code 10, a balance concept
		// absent from the role with code 18.
		if (rule == null)
			return;
		
		if (rule.getRuleType() == BusinessRuleType.AxisAggregation)
		{
			if (rule instanceof AxisAggregation)
			{
				 AxisAggregation a = (AxisAggregation)rule;
				 String roleURI = a.getRoleURI();
				 String axisName = a.getAxisName();
				 
				 if (StringUtils.isEmpty(axisName))
					 return;
				 
				// Definition sets whose role CasCleaner.isPairURI pairs with the rule's role; an
				// empty list means there is nothing to aggregate.
				List<RelationshipSet> ls =  findPairedSets(roleURI);
				if (ls.size() == 0)
					return;//为找到配套的角色链接
			 
				XbrlConcept dim = taxonomy.getConcept(this.normalizePrefix(axisName));
				if (dim == null)
				{
					this.reportMessage("10", new Object[]{axisName}, rule);			
					return ;				
				}
				 
				for(RelationshipSet rs: ls)
				{
					if (rs.contains(dim))
					{
						this.addAxisAggregation(rs,dim);
					}
				}
			}
		}
		else if(rule.getRuleType() == BusinessRuleType.RollForward)
		{		
			// Cast without a type check: a rule whose type is RollForward has to be a RollForward
			// instance.
			RollForward r = (RollForward)rule;
			String roleUri = r.getRoleURI();
			
			RelationshipSet rs = taxonomy.getRelationshipSet(QNameConstants.presentationLink, roleUri);
			if (rs == null)
				return;
			
			String concept = r.getBalanceConcept();
			if (StringUtils.isEmpty(concept))
				return;			
			 
			Set<XbrlConcept> parents = new HashSet<XbrlConcept>();
			
			XbrlConcept cc = taxonomy.getConcept(this.normalizePrefix(concept));
			if (cc == null)
			{
				this.reportMessage("10", new Object[]{concept}, rule);			
				return ;				
			}
			
			if (! rs.contains(cc)) {
				this.reportMessage("18", new Object[]{roleUri, concept}, rule);
				return;
			}
			
			// Distinct parents of the balance concept in this set; a parent reached through
			// several arcs is handled once.
			parents.clear();
			for (Relationship pt: (Collection<Relationship>) (Collection) rs.getParents(cc)){
				XbrlConcept parent = pt.fromConcept();
				if (parent != null)
					parents.add(parent);
			}
			
			for(XbrlConcept parent: parents){
				
				// Children of each parent are walked in order: the first occurrence of the balance
				// concept starts collection, numeric duration items after it go into ls, and the
				// second occurrence ends the walk. hasEnd turns true when either occurrence's
				// preferred label is a period-start label, and only then is the assertion written.
				boolean hasStart = false;
				boolean hasEnd = false;

				ArrayList<XbrlConcept> ls  = new ArrayList<XbrlConcept>();
				
				for(Relationship ve: (List<Relationship>) (List) rs.getChildren(parent) )
				{
					if (ve.toTarget() == cc)
					{
						XbrlElement fromResource = ve.arc();
						if (fromResource instanceof PresentationArc){
							PresentationArc arc = (PresentationArc) fromResource;
							String preferredLabel = arc.getPreferredLabel();
							boolean isStart = Label.isPeriodStartLabel(preferredLabel);
							hasEnd = hasEnd || isStart;
							
							if (hasStart)
							{
								if (hasEnd)
									addMovementAssertion(cc, ls, roleUri);
								break;
							}
							
							hasStart = true;
						}
						continue;
					}
					else 
					{ //收集细项
						if (hasStart)
						{
							XbrlConcept ve2 =  ve.toConcept();
							if (ve2 != null){
								if (ve2.isNumeric() && ve2.getPeriodType() == PeriodType.Duration)
								{
									ls.add(ve2);
								}
							}
						}
					}
				}			
			}	
		}		
	}
	
	/**
	 * Builds entries named "start" and "end" for the same concept, labelled from its Chinese
	 * period-start and period-end labels with negated-label fallbacks and, for end, the standard
	 * label. Movements are filled in afterwards by collectMovements.
	 */
	private MovementAnalysis createMovementInfo(XbrlConcept concept, ArrayList<XbrlConcept> ls){
		
		MovementAnalysis ma = new MovementAnalysis();

		VariableEntry ve_start = new VariableEntry();
		ve_start.concept = concept;		
		ve_start.name = "start";
		
		ve_start.label = getLabelByRole(concept, taxonomy, "http://www.xbrl.org/2003/role/periodStartLabel");	
		if (StringUtils.isEmpty(ve_start.label))
			ve_start.label = getLabelByRole(concept, taxonomy, "http://www.xbrl.org/2009/role/negatedPeriodStartLabel");				
		ma.startItem = ve_start;
		
		VariableEntry ve_end = new VariableEntry();
		ve_end.concept = concept;
		ve_end.name = "end";
		ve_end.label =  getLabelByRole(concept, taxonomy, "http://www.xbrl.org/2003/role/periodEndLabel");
		if (StringUtils.isEmpty(ve_end.label))
		{
			ve_end.label = getLabelByRole(concept, taxonomy, "http://www.xbrl.org/2009/role/negatedPeriodEndLabel");				
			if (StringUtils.isEmpty(ve_end.label))
				ve_end.label = getLabelByRole(concept, taxonomy, "http://www.xbrl.org/2003/role/label");							
		}
		ma.endItem = ve_end;
				
		return ma;
	}
	
	/**
	 * Declares the concept's schema namespace on the linkbase root using the concept's own prefix,
	 * unless the linkbase already has a prefix for it. Each namespace is handled once per builder,
	 * and nothing happens before the linkbase exists.
	 */
	private void registerNamespace(XbrlConcept concept){
		if (this.linkbase == null || concept == null)
			return;
		
		String targetNamespace = concept.getSchema().getTargetNamespace();
		
		if (this.processedNamespaces == null)
			processedNamespaces = new HashSet<String>();
		
		if (processedNamespaces.contains(targetNamespace))
			return;
		
		processedNamespaces.add(targetNamespace);

		String prefix = this.linkbase.getPrefixOfNamespace(targetNamespace);
		if (StringUtils.isEmpty(prefix)){
			prefix = concept.getPrefixOfNamespace(targetNamespace);
			if (!StringUtils.isEmpty(prefix)){
				this.linkbase.setAttribute("xmlns:" + prefix, targetNamespace);
			}
		}
	}
	
	//增加移动分析公式
	private void addMovementAssertion(XbrlConcept concept, ArrayList<XbrlConcept> ls, String roleUri)
	{
		// Skips when a movement assertion for this concept and role was already written from a
		// consistency assertion; otherwise builds a value assertion from scratch checking that end
		// equals start plus the collected movements.
		if (isPositive(roleUri,concept))
			return; //已经存在			
						
		// Runs before getFormulaLinkbase, so when no earlier builder created the linkbase nothing
		// is loaded here; decimalsExpression below loads the functions once the linkbase exists.
		loadExtensionFunctions();

		Linkbase linkbase = getFormulaLinkbase();
		if (linkbase == null)
			return;

		MovementAnalysis ma = createMovementInfo(concept, ls);
		
		if (ma == null)
			return;
		
		// Fails when start and end differ or a movement label is ambiguous or unclassified; then
		// nothing is written.
		if (!ma.collectMovements(ls))
			return;
		
		ma.roleUri = roleUri;
		
		String vaLabel = "vaMovementAnalysis";
		try
		{					
			GenericLink link = (GenericLink)linkbase.createExtendedLink(QNameConstants.genericLink);
			link.setRole("http://www.xbrl.org/2008/role/link");
			
			ValueAssertion ass = link.createValueAssertion(vaLabel);
			link.appendChild(ass);
			ass.setAspectModel(AspectModel.Dimensional);
			ass.setImplicitFiltering(true);
			
			//增加公式
			StringBuilder testExpression = new StringBuilder();

			// Passes when abs(end minus the computed balance) is at most half a unit of the end
			// fact's decimals plus 0.00002; with decimals 2 that is 0.005 + 0.00002 = 0.00502.
			testExpression.append(new StringBuilder().append("abs($end - $gvEndBlance) le ( ")
							.append(decimalsExpression("end")).append(" + 0.00002 )").toString());

			ass.setTestExpression(testExpression.toString());
			testExpression.setLength(0);
			
			registerNamespace(concept); //增加命名空间
			
			//变量 期末余额 
			VariableArc va = link.createVariableArc();
			va.setFrom(vaLabel);
			va.setTo("end");
			va.setVariableName("end");
			va.setOrder("1.0");
			
			link.appendChild(va);
			
			// end and start both bind one fact of the balance concept through the shared
			// balanceConcept filter; only their period filters below tell them apart.
			FactVariable fv = link.createFactVariable("end");
			fv.setBindAsSequence(false);
			link.appendChild(fv);
			
			link.appendChild(link.createConceptName("balanceConcept", concept.getPrefixedName()));
			
			VariableFilterArc vfa = link.createVariableFilterArc();
			vfa.setFrom("end");
			vfa.setTo("balanceConcept");
			link.appendChild(vfa);
			
			//变量 期初余额 
			va = link.createVariableArc();
			va.setFrom(vaLabel);
			va.setTo("start");
			va.setVariableName("start");
			va.setOrder("2.0");
			
			link.appendChild(va);
			
			fv = link.createFactVariable("start");
			fv.setBindAsSequence(false); //取第一个
			link.appendChild(fv);
			
		
			vfa = link.createVariableFilterArc();
			vfa.setFrom("start");
			vfa.setTo("balanceConcept");
			link.appendChild(vfa);
			
			String sb = ma.buildVariableList();
						
			
			// Each balance variable gets a period filter calling xfix:instantDuration with the
			// candidate fact, the movement variable list and 'end' or 'start'; this is the sole
			// difference between the two.
			vfa = link.createVariableFilterArc();
			vfa.setOrder("2.0");
			vfa.setFrom("end"); //指定END
			vfa.setTo("pf_endBalance");

			link.appendChild(vfa);			
			
			Period pf = (Period) link.createResource(QNameConstants.pfPeriod, "pf_endBalance",null);
			String testExpression2 = "xfix:instantDuration( . , (" + sb + "), 'end')";
			pf.setTestExpression(testExpression2);
			
			link.appendChild(pf);
			
			//start
			vfa = link.createVariableFilterArc();
			vfa.setOrder("2.0");
			vfa.setFrom("start"); //指定start
			vfa.setTo("pf_startBalance");

			link.appendChild(vfa);			
			
			pf = (Period) link.createResource(QNameConstants.pfPeriod, "pf_startBalance",null);
			testExpression2 = "xfix:instantDuration( . , (" + sb + "), 'start')";
			pf.setTestExpression(testExpression2);
			
			link.appendChild(pf);
			
			// Movement arcs are numbered from 3 upward after end (1) and start (2); each variable
			// falls back to 0 when no fact matches and gets its own concept-name filter.
			int order = 2;
						
			//加入正面的变量
			for(VariableEntry ve: ma.positiveItems)
			{
				String vName = ve.name;
				
				va = link.createVariableArc();
				
				va.setOrder(Integer.toString(++order));
				va.setFrom(vaLabel);
				va.setTo(vName);
				va.setAttribute("name", ve.name);
							
				link.appendChild(va);
				
				fv = link.createFactVariable(vName);
				fv.setAttribute("fallbackValue", "0");
				fv.setBindAsSequence(false); //取第一个
				link.appendChild(fv);
				
				String cName = "filter_" + vName;
				ConceptName cn = link.createConceptName(cName, ve.concept.getPrefixedName());
				link.appendChild(cn);
				
				registerNamespace(ve.concept); //增加命名空间
				
				vfa = link.createVariableFilterArc();
				vfa.setOrder("1.0");
				vfa.setFrom(vName);
				vfa.setTo(cName);
				vfa.setComplement(false);
				vfa.setCover(true);
				
				link.appendChild(vfa);
			}			
			
			// gvEndBlance is the computed closing balance: "$start" followed by the signed
			// movement terms, for example "$start  +  $a -  $b".
			GeneralVariable gv = link.createGeneralVariable("gvEndBlance");
			gv.setBindAsSequence(false);
			
			String expression = ma.buildExpression();
			
			gv.setSelectExpression("$start " + expression );
			
			link.appendChild(gv);
			
			va = link.createVariableArc();
			va.setOrder(Integer.toString(++order));
			va.setFrom(vaLabel);
			va.setTo("gvEndBlance");
			va.setAttribute("name", "gvEndBlance");
			
			link.appendChild(va);	
			
			// Title and unsatisfied message combine the end label, the role and its definition
			// text, then the values of end, the computed balance, start and each movement as
			// expressions evaluated when the check fails.
			StringBuilder msg = new StringBuilder("CAS规则: 移动分析 - " + ma.endItem.label);
			msg.append(" [定制]");
			
			if (!StringUtils.isEmpty(ma.roleUri))
			{
				RoleType rt = taxonomy.getRoleTypes().getSingle(ma.roleUri);
				String text  = null;
				if (rt != null)
					text = rt.getDefinitionText();
				msg.append(" roleURI=\"").append(roleUri).append("\" ").append(text);
			}			
			
			((ValueAssertion)ass).setTitle(msg.toString());
			
			//建立消息
			String umsgName = "umsg_" + ass.getLabel();

			// The msg prefix is declared on the linkbase root only when the link cannot already
			// resolve the message namespace.
			if (StringUtils.isEmpty(link.getPrefixOfNamespace("http://xbrl.org/2010/message"))){
				link.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
			}
			Resource res = link.createResource(QNameConstants.genericMessage, umsgName, "http://www.xbrl.org/2010/role/message");
			if (res instanceof GenericMessage){
				GenericMessage gm = (GenericMessage)res;
				gm.setLang("zh");
				msg.append(" ").append(ma.endItem.concept.getPrefixedName());
				msg.append(", @contextRef=\"{")
				.append(" xfi:context($").append(ma.endItem.name).append("[1])/@id }\" = {$" )
				.append(ma.endItem.name).append("}");
				msg.append(" ≠ {  $gvEndBlance }; ");
				msg.append(ma.startItem.label).append(" = {  $").append(ma.startItem.name).append(" }; ");
				for(VariableEntry ve: ma.positiveItems)
				{
					msg.append(ve.label).append(" = {  $").append(ve.name).append(" }; ");
				}
								
				gm.setInnerText(msg.toString());
				link.appendChild(gm);
				
				Arc arc = link.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
				arc.setFrom(ass.getLabel());
				arc.setTo(umsgName);
				link.appendChild(arc);
			}		
			linkbase.appendChild(link);
			
			XbrlHelper.removeRedundanceNamespaceDecl(link);
			
			this.assertionCount ++;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	//维度聚合分析
	private boolean addAxisAggregation(RelationshipSet rs, XbrlConcept dim)
	{
		// Returns true whenever the pair counts as handled, including skips for a dimension
		// already aggregated in this role, a role without dimensional relationship set, or a set
		// without primary items; false only when no linkbase could be loaded.
		if (this.isNegated(rs.getRoleURI(),dim))
			return true;
		
		 // The DRS keyed by the definition role supplies the primary items used for the parent's
		 // concept filter.
		 XdtDRS dRS =  (XdtDRS)this.taxonomy.getAllDRS().get(rs.getRoleURI());
		 if (dRS == null)
			 return true; //没有维度标签集
		 
		 Collection<XbrlConcept> primaryItems = (Collection<XbrlConcept>) (Collection) dRS.getAllPrimaryItems();
		 if (primaryItems == null || primaryItems.isEmpty())
			 return true;
		 
		 Linkbase linkbase = getFormulaLinkbase();
		 if (linkbase == null)
			 return false;
		 
		 String vaLabel = "vaAxisAggregation";
		 String dimName = dim.getPrefixedName();
		 
		 registerNamespace(dim); //增加命名空间
		 
			try
			{					
				GenericLink link = (GenericLink)linkbase.createExtendedLink(QNameConstants.genericLink);
				link.setRole("http://www.xbrl.org/2008/role/link");
				
				ValueAssertion ass = link.createValueAssertion(vaLabel);
				link.appendChild(ass);
				ass.setAspectModel(AspectModel.Dimensional);
				ass.setImplicitFiltering(true);
				
				//增加公式
				StringBuilder testExpression = new StringBuilder();

				// Checks that each parent fact equals the sum of its member children within half a
				// unit of the parent's decimals plus 0.00002.
				testExpression.append(new StringBuilder().append("abs($parent - sum($child) ) le (  ")
									 .append(decimalsExpression("parent"))
									 .append(" + 0.00002 )").toString());
				
				ass.setTestExpression(testExpression.toString());
				testExpression.setLength(0);
				
				String parentNS = "parent";
				
				VariableArc va = link.createVariableArc();
				va.setFrom(vaLabel);
				va.setTo(parentNS);
				va.setVariableName(parentNS); //名称
				va.setOrder("1.0");
				
				link.appendChild(va);
				
				FactVariable fv = link.createFactVariable(parentNS);
			
				fv.setBindAsSequence(false);                   
				link.appendChild(fv);
				
				String cfName = "filter_concepts";
			
				// One concept-name filter lists every non-abstract primary item, since abstract
				// concepts carry no facts.
				ConceptName cf = link.createConceptName( cfName,null);
				
				XbrlDocument xdoc = link.getOwnerDocument();
				for(XbrlConcept concept: primaryItems)
				{
					if (concept.isAbstract()) //跳过抽象
						continue;
					
					XdmElement cfcn = xdoc.createElement(QNameConstants.cfConcept);
					cf.appendChild(cfcn);				
					XdmElement qn = xdoc.createElement(QNameConstants.cfQName);
					cfcn.appendChild(qn);
								
					String cName = concept.getPrefixedName();
					qn.setInnerText(cName);
					
					registerNamespace(concept); //增加命名空间
				}	
				link.appendChild(cf);
				
				VariableFilterArc vfa = link.createVariableFilterArc();
				// Cover is false, so the concept aspect stays uncovered and implicit filtering
				// lets child facts match the parent's concept.
				vfa.setCover(false);
				vfa.setFrom(parentNS);
				vfa.setTo(cfName);
				vfa.setOrder("0.0");
				link.appendChild(vfa);
				
				ExplicitDimension ed = link.createExplicitDimension("filter_parent", dimName);
				
				link.appendChild(ed);
				
				vfa = link.createVariableFilterArc();
				vfa.setFrom(parentNS);
				vfa.setTo("filter_parent");
				
				vfa.setOrder("1.0");
				link.appendChild(vfa);
				
				// The parent is also limited to monetary items through the shared lb_monetaryItem
				// filter.
				addMonetaryItemFilter(link,fv);
				
				String childNS = "child";
				
				va = link.createVariableArc();
				va.setFrom(vaLabel);
				va.setTo(childNS);
				va.setVariableName(childNS); //名称
				va.setOrder("2.0");
				
				link.appendChild(va);
				
				// child binds as a sequence so sum($child) adds every matching member fact; its
				// filter passes parentNS and the definition role to the child-member builder.
				fv = link.createFactVariable(childNS);
				fv.setBindAsSequence(true); //采用array模式
				link.appendChild(fv);
				
				ed = link.createExplicitDimension("filter_child", dimName);
				//维度成员
				ed.appendChild(link.createExplicitDimensionChildMember(parentNS, rs.getRoleURI())); //自成员维度成员
				link.appendChild(ed);
				
				vfa = link.createVariableFilterArc();
				vfa.setFrom(childNS);
				vfa.setTo("filter_child");
				
				vfa.setOrder("1.0");
				link.appendChild(vfa);
				
				//决定断言消息
				String dimLabel = getChineseLabel(dim);
				
				String roleUri = rs.getRoleURI();
				RoleType rt = this.taxonomy.getRoleTypes().getSingle(roleUri);
				String text  = null;
				if (rt != null)
					text = rt.getDefinitionText();
				StringBuilder msg = new StringBuilder("CAS规则: 维度聚合 [定制] - " + dimLabel);
				
				if (!StringUtils.isEmpty(roleUri))
				{
					msg.append(" roleURI=\"").append(roleUri).append("\" ").append(text);
				}
				
				((ValueAssertion)ass).setTitle(msg.toString());
								
				// eleName is the fixed "$parent", so the unsatisfied message is built whenever the
				// created resource is a GenericMessage.
				String eleName = "$parent";
								
				if (eleName != null){
					//建立消息
					String umsgName = "umsg_" + ass.getLabel();

					if (StringUtils.isEmpty(link.getPrefixOfNamespace("http://xbrl.org/2010/message"))){
						link.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
					}
					Resource res = link.createResource(QNameConstants.genericMessage, umsgName, "http://www.xbrl.org/2010/role/message");
					if (res instanceof GenericMessage){
						GenericMessage gm = (GenericMessage)res;
						gm.setLang("zh");
						msg.append(" 元素: {xfi:concept-label( node-name(").append(eleName).append(") ,'','','zh' )} {node-name(")
							.append(eleName).append(")}, @contextRef=\"{");
						msg.append(" xfi:context(").append(eleName).append(")/@id }\" = {").append(eleName).append("}");
										
						gm.setInnerText(msg.toString());
						link.appendChild(gm);
						
						Arc arc = link.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
						arc.setFrom(ass.getLabel());
						arc.setTo(umsgName);
						link.appendChild(arc);
					}	
				}
				
				linkbase.appendChild(link);
				
				XbrlHelper.removeRedundanceNamespaceDecl(link);
				
				// Separate-statement roles get a non-complemented SeparateMember filter, keeping
				// the assertion to SeparateMember facts.
				boolean separate = hasSeparateRole(rs.getRoleURI());
				
				if(this.hasSeparateAxis && separate)
				{
					this.addSeparateMemberFilter(link, ass, false);
				}
				
				// Recorded per role so another rule or source assertion for the same axis and role
				// adds no duplicate.
				this.addNegated(rs.getRoleURI(),dim);
				
				this.assertionCount ++;
				
				 return true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return true;
	}
	
	/**
	 * Collects definition sets whose role CasCleaner.isPairURI pairs with the given role; the list
	 * is empty, not null, when none match.
	 */
	private List<RelationshipSet> findPairedSets(String roleURI)
	{
		List<RelationshipSet> ls =  new ArrayList<RelationshipSet>();
		
		for(RelationshipSet rs: this.definitionRelationships)
		{
			if (CasCleaner.isPairURI(roleURI, rs.getRoleURI()))
				ls.add(rs);
		}
		
		return ls;
	}
	
	//处理一致性假定
	private void processConsistencyAssertion(ConsistencyAssertion assertion, RelationshipSet rs)
	{
		// Each formula under the assertion is tried as a dimensional aggregation first; only when
		// processDimensionalFormula rejects its shape is it tried as a movement analysis.
		List<Relationship> ls = (List<Relationship>) (List) rs.getChildren(assertion);
		for(Relationship r: ls)
		{
			if (r.toTarget() instanceof XfmFormula)
			{
				XfmFormula formula = (XfmFormula)r.toTarget();				
				
				//先测试维度聚合
				if (!this.processDimensionalFormula(assertion, formula, rs))
				{
					this.processFormulaMovement(assertion, formula, rs);
				}
			}
		}
	}
		
	//增加动态移动分析
	private boolean processFormulaMovement(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet rs)
	{
		// Accepts only formulas with at least three children, each a fact variable reached by a
		// VariableArc with a name attribute and at least one filter. bindVariable ties each to its
		// concept and marks start and end; validateMovement then adds negative items before
		// writing. Any mismatch returns false with nothing written.
		List<Relationship> ls = (List<Relationship>) (List) rs.getChildren(formula);
		if (ls.size() < 3)
			return false;
		
		MovementAnalysis ma = new MovementAnalysis();
		ma.expression = formula.getValueExpression();
				
		for(Relationship r : ls)
		{
			if (!(r.toTarget() instanceof FactVariable))
				return false;
			
			FactVariable v = (FactVariable)r.toTarget();
			
			XbrlElement arc = r.arc();
			if (!(arc instanceof VariableArc))  //必须是VariableArc
				return false;
			
			List<Relationship> ls2 = (List<Relationship>) (List) rs.getChildren(v);
			if (ls2.size() == 0)
				return false;
			
			VariableArc varArc = (VariableArc)arc;
			
			VariableEntry ve = new VariableEntry();
			ve.variable = v;
			ve.name = varArc.getAttributeValue("name");
			if (StringUtils.isEmpty(ve.name))
				return false;
			
			// Added before binding, so start and end also sit in positiveItems until
			// validateMovement removes them.
			ma.addPositiveItem(ve);
			
			ve.variableRelationship = r;
							
			if (!this.bindVariable(ve, ma , rs))
				return false;
		}		
		
		if (!ma.validateMovement())
			return false;
		
		if (this.writeMovementAssertion(assertion, formula, rs, ma))
			return true;		
		
		return false;
	}
	
	/**
	 * Builds half a unit of the variable's last decimal place, 10^(-decimals) div 2: decimals 2
	 * gives 0.005, decimals 0 gives 0.5. Also loads extension functions on demand, which works
	 * only once the linkbase exists.
	 */
	private String decimalsExpression(String varName){
		
		if (!this.extensionLoaded)
			this.loadExtensionFunctions();
		
		return new StringBuilder().append("xfix:power( 10 , -1 * xfix:decimals( $").append(varName).append(") ) div 2 ").toString();
	}

	//写入移动分析 公式
	private boolean writeMovementAssertion(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet rs,
			MovementAnalysis ma) 
	{
		// Copies end, start and movement variables with their arcs and concept filters from the
		// source formula into a new link, adds period filters and negative items, and compares the
		// end fact with gvEndBlance.
		loadExtensionFunctions();

		Linkbase linkbase = getFormulaLinkbase();
		if (linkbase == null)
			return false;
		
		XbrlDocument xdoc = linkbase.getOwnerDocument();
		 
		try
		{					
			GenericLink link = (GenericLink)linkbase.createExtendedLink(QNameConstants.genericLink);
			link.setRole("http://www.xbrl.org/2008/role/link");
			
			   //创建一个值断言变量集
			String vLabel = formula.getLabel();
			// The value assertion takes the formula's label, so the imported variable arcs, whose
			// from side names that label, attach to it.
			ValueAssertion ass = (ValueAssertion)link.createResource(QNameConstants.valueAssertion, vLabel, null);
			link.appendChild(ass);
			ass.setAspectModel(AspectModel.Dimensional);
			ass.setImplicitFiltering(true);
			
			//增加公式
			StringBuilder testExpression = new StringBuilder();
			// Test: abs($gvEndBlance - $end) le (half a unit of end's decimals + 0.00002), with
			// end's name taken from its formula arc.
			testExpression.append("abs( $gvEndBlance - $").append( ma.endItem.name ).append(" ) le ");
			testExpression.append(new StringBuilder().append(" ( ").append(this.decimalsExpression(ma.endItem.name))
			.append("+ 0.00002 )").toString());

			ass.setTestExpression(testExpression.toString());
			testExpression.setLength(0);
			
			//End变量集元素
			VariableEntry ve = ma.endItem;
			// Each balance variable brings its arc, the fact variable, its concept-filter arc and
			// the concept-name filter; its source period filter is not copied, and new period
			// filters follow below.
			VariableArc va = (VariableArc)xdoc.importNode(ve.variableRelationship.arc(), true);
			link.appendChild(va);

			FactVariable fv = (FactVariable)xdoc.importNode(ve.variable, true);
			link.appendChild(fv);

			Relationship r = ve.filterRelationship;								
			
			Arc arc = (Arc)xdoc.importNode(r.arc(),true);			
			link.appendChild(arc);

			ConceptName cn = (ConceptName)xdoc.importNode(ve.filter, true);
			link.appendChild(cn);
				
			//Start变量集元素
			ve = ma.startItem;
			
			va = (VariableArc)xdoc.importNode(ve.variableRelationship.arc(), true);
			link.appendChild(va);

			fv = (FactVariable)xdoc.importNode(ve.variable, true);
			link.appendChild(fv);
			
			r = ve.filterRelationship;								
			
			arc = (Arc)xdoc.importNode(r.arc(),true);			
			link.appendChild(arc);

			cn = (ConceptName)xdoc.importNode(ve.filter, true);
			link.appendChild(cn);
			
			//起始时期
			String sb = ma.buildVariableList();
			
			ve = ma.endItem;
			String varName = ve.variable.getLabel();
						
			String startBalance = "pf_endBalance";						
			
			// Period filters attach to end and start by their source labels at order 2.0 and cover
			// the period aspect.
			VariableFilterArc vfa = (VariableFilterArc)link.createArc(QNameConstants.variableFilterArc,
					"http://xbrl.org/arcrole/2008/variable-filter", "2.0");
			vfa.setFrom(varName);
			vfa.setTo(startBalance);
			vfa.setComplement(false);
			vfa.setCover(true);
			link.appendChild(vfa);			
			
			Period pf = (Period) link.createResource(QNameConstants.pfPeriod, startBalance,null);
			String testExpression2 = "xfix:instantDuration( . , (" + sb + "), 'end')";
			pf.setTestExpression(testExpression2);
			
			link.appendChild(pf);
									
			//START
			ve = ma.startItem;
			varName = ve.variable.getLabel();
						
			startBalance = "pf_startBalance";
			
			vfa = (VariableFilterArc)link.createArc(QNameConstants.variableFilterArc,
					"http://xbrl.org/arcrole/2008/variable-filter", "2.0");
			vfa.setFrom(varName);
			vfa.setTo(startBalance);
			vfa.setComplement(false);
			vfa.setCover(true);
			link.appendChild(vfa);			
			
			pf = (Period) link.createResource(QNameConstants.pfPeriod, startBalance,null);
			testExpression2 = "xfix:instantDuration( . , (" + sb + "), 'start')";
			pf.setTestExpression(testExpression2);
			
			link.appendChild(pf);
			
			// Movement variables are copied unchanged except for fallbackValue 0, so a missing
			// movement fact counts as zero.
			for(VariableEntry ve2: ma.positiveItems)
			{
				VariableArc va2 = (VariableArc)xdoc.importNode(ve2.variableRelationship.arc(),true);				
				link.appendChild(va2);
				
				fv = (FactVariable)xdoc.importNode(ve2.variable,true);								
				fv.setAttribute("fallbackValue", "0");
				link.appendChild(fv);
				
				r = ve2.filterRelationship;
				
				arc = (Arc)xdoc.importNode(r.arc(),true);								
				link.appendChild(arc);
								
				ConceptName cn2 = (ConceptName)xdoc.importNode(ve2.filter,true);								
				link.appendChild(cn2);				
			}
			
			
			//附加负面条件
			boolean addDecay = (ma.negativeItems != null && ma.negativeItems.size() > 0);
						
			if (addDecay)
			{
				// Negative variables are new fact variables named fvExt_..., numbered after the
				// positive ones (with 3 positive items the first gets 5), each with fallback 0 and
				// a new concept-name filter; their namespace is declared on the linkbase when
				// missing.
				int order = ma.positiveItems.size() + 1;
				
				//建立连接
				for(VariableEntry ve2: ma.negativeItems)
				{
					String vName = ve2.name;
					
					VariableArc va3 = (VariableArc)link.createArc(QNameConstants.variableArc, "http://xbrl.org/arcrole/2008/variable-set", 
							Integer.toString( ++order));
					va3.setFrom(vLabel);
					va3.setTo(vName);
					va3.setAttribute("name", ve2.name);				
					
					link.appendChild(va3);			
					
					FactVariable fv2 = (FactVariable)link.createResource(QNameConstants.factVariable,vName, null);
					fv2.setAttribute("fallbackValue", "0");
					fv2.setAttribute("bindAsSequence", "false");
					link.appendChild(fv2);		
					
					//新建概念过滤
					String fName = "filter_" + vName; 
					ConceptName cf2 = (ConceptName)link.createResource(QNameConstants.cfConceptName, fName,null);
					XdmNode cfcn = cf2.appendChild(xdoc.createElement(QNameConstants.cfConcept));				
					XdmElement qn = (XdmElement) cfcn.appendChild(xdoc.createElement(QNameConstants.cfQName));
								
					String cName = ve2.concept.getPrefixedName();
					qn.setInnerText(cName);					
					
					link.appendChild(cf2);
					
					if (StringUtils.isEmpty(linkbase.getPrefixOfNamespace(ve2.concept.getSchema().getTargetNamespace())))
					{
						String ns = ve2.concept.getSchema().getTargetNamespace();
						String prefix = ve2.concept.getPrefixOfNamespace(ns);
						linkbase.setAttribute("xmlns:" + prefix, ns);						
					}
					
					VariableFilterArc vfa2 =(VariableFilterArc)link.createArc(QNameConstants.variableFilterArc,
							"http://xbrl.org/arcrole/2008/variable-filter", "1.0");
					vfa2.setFrom(vName);
					vfa2.setTo(fName);
					vfa2.setComplement(false);
					vfa2.setCover(true);
					link.appendChild(vfa2);					
				}				
			}
			
			//增加数量变量元素 gvEndBlance
			GeneralVariable gv = (GeneralVariable)link.createGeneralVariable("gvEndBlance");
			gv.setBindAsSequence(false);
			gv.setSelectExpression(ma.buildExpression());
			
			link.appendChild(gv);
			
			VariableArc va5 = (VariableArc)link.createArc(QNameConstants.variableArc, "http://xbrl.org/arcrole/2008/variable-set", 
					"10.0");
			va5.setFrom(vLabel);
			va5.setTo("gvEndBlance");
			va5.setAttribute("name", "gvEndBlance");
			
			link.appendChild(va5);

			// A marker is added to the title when negative items were inferred from presentation.
			StringBuilder msg = new StringBuilder("CAS规则: 移动分析 - " + ma.endItem.label);
			if (addDecay)
				msg.append(" [推断]");
			
			if (!StringUtils.isEmpty(ma.roleUri))
			{
				RoleType rt = taxonomy.getRoleTypes().getSingle(ma.roleUri);
				String text  = null;
				if (rt != null)
					text = rt.getDefinitionText();
				msg.append(" roleURI=\"").append(ma.roleUri).append("\" ").append(text);
			}			
			
			ass.setTitle(msg.toString());
			
			//建立消息
			String umsgName = "umsg_" + ass.getLabel();

			if (StringUtils.isEmpty(link.getPrefixOfNamespace("http://xbrl.org/2010/message"))){
				link.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
			}
			Resource res = link.createResource(QNameConstants.genericMessage, umsgName, "http://www.xbrl.org/2010/role/message");
			if (res instanceof GenericMessage){
				GenericMessage gm = (GenericMessage)res;
				gm.setLang("zh");
				msg.append(" ").append(ma.endItem.concept.getPrefixedName());
				msg.append(", @contextRef=\"{")
				.append(" xfi:context($").append(ma.endItem.name).append("[1])/@id }\" = {$" )
				.append(ma.endItem.name).append("}");
				msg.append(" ≠ {  $gvEndBlance }; ");
				msg.append(ma.startItem.label).append(" = {  $").append(ma.startItem.name).append(" }; ");
				for(VariableEntry vEntry: ma.positiveItems)
				{
					msg.append(vEntry.label).append(" = {  $").append(vEntry.name).append(" }; ");
				}
				if (addDecay)
				{
					for(VariableEntry vEntry: ma.negativeItems)
					{
						msg.append(vEntry.label).append(" = {  $").append(vEntry.name).append(" }; ");
					}
				}
				
				gm.setInnerText(msg.toString());
				link.appendChild(gm);
				
				Arc arc2 = link.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
				arc2.setFrom(ass.getLabel());
				arc2.setTo(umsgName);
				link.appendChild(arc2);
			}	
			
			linkbase.appendChild(link);
			
			XbrlHelper.removeRedundanceNamespaceDecl(link);
			
			// Records the end concept under the presentation role so a roll-forward rule for the
			// same concept and role is skipped later.
			addPositive(ma.roleUri, ma.endItem.concept);	
			
			this.assertionCount ++;	
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
	}
	
	//建立和某概念的联系
	private boolean bindVariable(VariableEntry ve,  MovementAnalysis ma,  RelationshipSet rs)
	{
		// Reads the variable's filters: a concept-name filter gives the concept QName (the last
		// QName child wins) and its relationship, and an instantDuration filter with boundary
		// start or end marks this entry as the analysis's start or end. A non-QName element inside
		// a concept child fails the binding.
		List<Relationship> ls2 = (List<Relationship>) (List) rs.getChildren(ve.variable);
		//找概念标签
		for(Relationship r: ls2)
		{
			Object pt = r.toTarget();
			
			if (pt instanceof ConceptName)
			{
				ConceptName cn = (ConceptName)pt;
				
				for(XdmNode cf = cn.getFirstChild(); cf != null; cf = cf.getNextSibling())
				{
					if (cf instanceof ConceptNameConcept)
					{
						for(XdmNode ele = cf.getFirstChild(); ele != null; ele = ele.getNextSibling())
						{
							if (ele.getNodeNature() != 2)
								continue;
							
							if (!(ele instanceof QNameElement))
								return false;
							
							 QNameElement qne = (QNameElement)ele;
							 try
							 {
								 ve.conceptName = qne.getQName();
								 ve.filter = cn;
								 ve.filterRelationship = r;	
							 }
							 catch(Exception ex)
							 {
								 return false;
							 }
						}					
					}
				}
			}
			else if (pt instanceof InstantDuration)
			{
				InstantDuration id = (InstantDuration)pt;
				
				String boundary = id.getBoundary();
				if ("start".equals(boundary))
					ma.startItem = ve;
				else if ("end".equals(boundary))
					ma.endItem = ve;								
			}
		}
		
		// The concept must exist in the reference taxonomy, and start and end must also have facts
		// in the instance.
		if (ve.conceptName == null)
			return false;
		
		XbrlConcept concept = this.referenceTaxonomy.getConcept(ve.conceptName);
		if (concept == null)
			return false;
		
		ve.concept = concept;
		
		//获得中文标签
		
		if (ve == ma.startItem)
		{
			if (!this.factsByConcept.containsKey(ve.conceptName))
				return false;
			
			// Start and end use the Chinese period-start or period-end label, falling back to the
			// standard label when the lookup yields the concept name; other entries use the
			// standard label.
			String label = getLabelByRole(concept, referenceTaxonomy, "http://www.xbrl.org/2003/role/periodStartLabel");
			if (label == concept.getName())
				label =  getLabelByRole(concept, referenceTaxonomy, "http://www.xbrl.org/2003/role/label");
			
			ve.label = label;
		}
		else if (ve == ma.endItem)
		{
			if (!this.factsByConcept.containsKey(ve.conceptName))
				return false;
			
			String label = getLabelByRole(concept,referenceTaxonomy, "http://www.xbrl.org/2003/role/periodEndLabel");
			if (label == concept.getName())
				label = getLabelByRole(concept,referenceTaxonomy, "http://www.xbrl.org/2003/role/label");
			
			ve.label = label;
		}
		else
		{
			ve.label	= getLabelByRole(concept,referenceTaxonomy,	"http://www.xbrl.org/2003/role/label");
		}
		
		
		return true;
	}
	
	//处理一致性假定
	private boolean processDimensionalFormula(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet rs)
	{
		// Matches formulas with exactly two fact variables, each filtered by exactly one explicit
		// dimension filter naming the same instance dimension and a known member code. Returns
		// true once the shape matches, even if no role gets an assertion, so the movement path is
		// not tried; false for any other shape.
		List<Relationship> ls = (List<Relationship>) (List) rs.getChildren(formula);
		
		if (ls.size() == 2)
		{
			AssertionContext context = new AssertionContext();
			
			for(Relationship r: ls)
			{
				if (r.toTarget() instanceof FactVariable)
				{
					List<Relationship> ls2 = (List<Relationship>) (List) rs.getChildren((FactVariable)r.toTarget());
					if (ls2.size() == 1)
					{
						if (ls2.get(0).toTarget() instanceof ExplicitDimension)
						{
							if (!this.matchDimension((ExplicitDimension)ls2.get(0).toTarget(), context))
								return false;
						}
						else
							return false;
					}
					else
						return false;
					
				}
				else
				{
					return false;
				}				
			}
			
			if (context.isIncomplete())
				return false; //不完整的内容，不能建立公式
			
			 // The code passed through extractMemberCode, which accepts only keys of
			 // roleUrisByCode, so this list exists.
			 List<String> roleUris = this.roleUrisByCode.get(context.code);
			//匹配
			
			for(String roleUri: roleUris)
			{			
				// Each role filed under the code gets its own copy, unless an equal key exists or
				// the role's definition set lacks the dimension.
				RelationshipSet rs2 = taxonomy.getRelationshipSet(QNameConstants.definitionLink, roleUri);
				if (rs2 == null)
					continue;
				
				context.roleUri = roleUri;
				context.separate = hasSeparateRole(roleUri);
				
				AssertionKey ak = new AssertionKey(context);
				if (assertionKeys.contains(ak))
					continue;
				
				XbrlConcept cc = taxonomy.getConcept(ak.dimensionName);
				if (cc == null)
					continue;
				if (!rs2.contains(cc))
					continue;
				
				// The key is stored after writing, carrying the link and variable set that the
				// SeparateMember pass in generate needs.
				this.writeDimensionalAssertion(assertion, formula, rs, context);
				ak.variableSet = context.variableSet;
				ak.link = context.link;
				
				assertionKeys.add(ak);
			}
			
			return true;
		}
		
		return false;
	}
		
	/**
	 * Parses the bundled extension-function document and imports each of its generic links into
	 * the output linkbase. Requires the linkbase to exist; the flag is set on the first successful
	 * import, so later calls return at once.
	 */
	private void loadExtensionFunctions(){
		if (this.extensionLoaded)
			return;
		
		if (this.linkbase == null)
			return;
		
		XbrlDocument xdoc = new XbrlDocument("http://www.xbrl.org/2008/function/instance/extension.xsd" ,  taxonomy.getNameTable());
		InputStream input = openResource("/net/obsavex/xbrl/core/resources/xfix-2012-05-01.xml");
		try {
			xdoc.load(input);
			xdoc.setSchemas(taxonomy);
			for(XdmNode e = xdoc.getDocumentElement().getFirstChild(); e != null; e = e.getNextSibling())
			{
				if (e.getNodeNature() != 2)
					continue;
				
				if (QNameConstants.genericLink.equals(e.getNodeName()))
				{
					try{
						XdmNode impNode = this.linkbase.getOwnerDocument().importNode(e, true);
						this.linkbase.appendChild(impNode);
						this.extensionLoaded = true;
					}
					catch(DataModelException ex)
					{
						ex.printStackTrace();
					}
				}
			}						
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Deep-imports a node into the target document; a DataModelException is printed and yields
	 * null, which callers treat as failure.
	 */
	private XdmNode importCopy(XbrlDocument xdoc, XdmNode e)
	{
		try {
			XdmNode node =  xdoc.importNode(e, true);
			
			if (node instanceof XdmNode)
				return (XdmNode)node;
			
			return null;			
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}
	//尝试添加维度
	private boolean  writeDimensionalAssertion(ConsistencyAssertion assertion, XfmFormula formula, 
			RelationshipSet definitionSet, AssertionContext context)
	{
		// Copies the source assertion, the chosen formula and its arc, attached generic labels,
		// every variable with its arc, and every filter tree into a new generic link. addedTargets
		// holds source objects already copied, so shared resources and arcs are imported once. The
		// first failed import returns false and the partial link is never attached.
		Linkbase linkbase = this.getFormulaLinkbase();
		if (linkbase == null)
			return false;
		
		XbrlDocument xdoc = linkbase.getOwnerDocument();
				
		 ExtendedLink link = linkbase.createExtendedLink(QNameConstants.genericLink);
		 link.setRole("http://www.xbrl.org/2008/role/link");
		
		HashSet<Object> addedTargets = new HashSet<Object>();
		addedTargets.add(assertion);
		
		XdmNode linkAssertion = this.importCopy(xdoc, assertion);
		if (linkAssertion == null || !(linkAssertion instanceof ConsistencyAssertion))
			return false;
		
		link.appendChild(linkAssertion);
		
		XdmNode linkFormula = null;
		
		// Generic labels attached to the assertion are copied with their arcs; children other than
		// the chosen formula and labels are left out.
		List<Relationship> ls = (List<Relationship>) (List) definitionSet.getChildren(assertion);
		for(Relationship r: ls)
		{
			if (r.toTarget() == formula)
			{
				addedTargets.add(formula);
				
				linkFormula = importCopy(xdoc, formula);
				if (linkFormula == null || !(linkFormula instanceof XfmFormula))
					return false;
				
				link.appendChild(linkFormula);
				// The copied formula is the variable set that SeparateMember filters later target.
				context.variableSet = (VariableSet) linkFormula;
				
				addedTargets.add(r.arc());
				XdmNode linkArc = this.importCopy(xdoc, r.arc());
				if (linkArc == null || ! (linkArc instanceof Arc))
					return false;
				
				link.appendChild(linkArc);
			}
			else if (r.toTarget() instanceof GenericLabel)
			{
				if (!addedTargets.contains(r.toPoint()))
				{
					addedTargets.add(r.toPoint());
					XdmNode linkFrom = this.importCopy(xdoc, r.toPoint());
					if (linkFrom == null)
						return false;
					
					link.appendChild(linkFrom);
				}
				
				if (!addedTargets.contains(r.arc()))
				{
					addedTargets.add(r.arc());
					
					XdmNode linkArc = this.importCopy(xdoc, r.arc());
					if (linkArc == null || ! (linkArc instanceof Arc))
						return false;
					
					link.appendChild(linkArc);					
				}				
			}
		}
		
		//处理变量
		ls = (List<Relationship>) (List) definitionSet.getChildren(formula);
		for(Relationship r: ls)
		{
			Object var = r.toTarget();
			
			FactVariable linkVar = null;
			
			// A variable seen before leaves linkVar null, so a member-role miss on its filters
			// adds no monetary filter.
			if (!addedTargets.contains(r.toTarget()))
			{
				addedTargets.add(r.toTarget());
				
				linkVar = (FactVariable)r.toTarget();				
				XdmNode linkFrom = this.importCopy(xdoc, linkVar);
				if (linkFrom == null || !(linkFrom instanceof FactVariable))
					return false;
				
				link.appendChild((FactVariable)linkFrom);
			}
			
			if (!addedTargets.contains(r.arc()))
			{
				addedTargets.add(r.arc());
				
				XdmNode linkArc = this.importCopy(xdoc, r.arc());
				if (linkArc == null || !(linkArc instanceof Arc))
					return false;
				
				link.appendChild(linkArc);				
			}
			
			List<?> ls2 = definitionSet.getChildren(var);
			
			for(Relationship r2: (List<Relationship>)ls2)
			{
				Object obj = r2.toTarget();
				if (!addedTargets.contains(obj))
				{
					addedTargets.add(obj);
					
					XdmNode linkTo = this.importCopy(xdoc, (XdmElement)obj);
					if (linkTo == null)
						return false;
					
					link.appendChild((XdmElement)linkTo);
					//成员的linkrole未能改写时，增加货币项过滤
					if (linkTo instanceof ExplicitDimension)
					{
						// The member's linkrole is rewritten to the current role; when no member
						// carries the assertion's code, the variable is limited to monetary items
						// instead.
						if (!applyMemberRole((ExplicitDimension)linkTo,context))
						{
							if (linkVar != null)
								this.addMonetaryItemFilter(link,linkVar);
						}
					}					
				}
				
				if (!addedTargets.contains(r2.arc()))
				{
					addedTargets.add(r2.arc());
					
					XdmNode linkArc = this.importCopy(xdoc, r2.arc());
					if (linkArc == null || !(linkArc instanceof Arc))
						return false;
					
					link.appendChild(linkArc);
				}
				
				// Filters of filters are copied depth-first. addDimensionalMessage runs for every
				// filter relationship, but only the first call finds the formula without children,
				// so decimals and the message are added once.
				if (!this.copyRelationshipTree(xdoc, link, r2.toPoint(), definitionSet, addedTargets))
					return false;
				
				this.addDimensionalMessage(link, (ConsistencyAssertion) linkAssertion, (XfmFormula)linkFormula, context);
			}
						
		}
				
		linkbase.appendChild(link);
		context.link = link;
		
		XbrlHelper.removeRedundanceNamespaceDecl(link);
		
		// Separate roles restrict the copied formula to SeparateMember facts; complements for
		// non-separate twins are added at the end of generate.
		if (this.hasSeparateAxis && context.separate && context.variableSet != null)
		{
			this.addSeparateMemberFilter(link, context.variableSet, false);
		}
		
		// Marks the dimension as aggregated in this role, so an axis-aggregation rule for it is
		// skipped.
		this.addNegated(context.roleUri, taxonomy.getConcept(context.dimensionName));		
		
		return true;
	}
	
	/**
	 * Adds one explicit-dimension filter per link, labelled filter_SeparateMember__, selecting
	 * SeparateMember on the axis, and links it to the variable set with a variable-set filter arc
	 * of order 9. complement false keeps only those facts, true excludes them. A repeated call
	 * reuses the filter but adds another arc.
	 */
	private void addSeparateMemberFilter(ExtendedLink link, VariableSet vs, boolean complement)
	{
		if (!this.hasSeparateAxis)
			return;
		
		ExtendedLinkSummary summary = new ExtendedLinkSummary(link,this.taxonomy);
		
		String conceptFilterName = "filter_SeparateMember__";
		
		if (!summary.hasArcEnd(conceptFilterName))
		{
			ExplicitDimension explicitDimension = (ExplicitDimension)link.createResource(QNameConstants.dfExplicitDimension, conceptFilterName,  null); 
			link.appendChild(explicitDimension);
			
			//设置维度轴
			DimensionFilterDimension df_dimension = explicitDimension.createDimension();
			explicitDimension.appendChild(df_dimension);
			QNameElement qne = explicitDimension.createQname();
			df_dimension.appendChild(qne);
			qne.setInnerText(this.axisConcept.getPrefixedName());
			
			//维度成员
			ExplicitDimensionMember edm = explicitDimension.createMember();
			explicitDimension.appendChild(edm);
			QNameElement qname2 = explicitDimension.createQname();
			edm.appendChild(qname2);
			qname2.setInnerText(separateMemberConcept.getPrefixedName());
		}
				
		VariableSetFilterArc varSetFilterArc = (VariableSetFilterArc)link.createArc(QNameConstants.variableSetFilterArc, 
				"http://xbrl.org/arcrole/2008/variable-set-filter", "9");
		link.appendChild(varSetFilterArc);
		varSetFilterArc.setFrom(vs.getLabel());
		varSetFilterArc.setTo(conceptFilterName);
		varSetFilterArc.setComplement(complement);
	}
	
	/**
	 * Adds, once per link, a non-strict conceptDataType filter labelled lb_monetaryItem for
	 * xbrli:monetaryItemType, then on every call a non-covering filter arc from the given variable
	 * to it.
	 */
	private void addMonetaryItemFilter(ExtendedLink link, FactVariable fv)
	{
		//增加concept
		String mlabel = "lb_monetaryItem";
		
		boolean found = false;
		
		for(XdmNode n = link.getFirstChild(); n != null; n= n.getNextSibling())
		{
			if (n instanceof Resource)
			{
				Resource r = (Resource)n;
				if ( mlabel.equals(r.getLabel()))
				{
					found = true;
					break;
				}				
			}
		}
		
		if (!found)
		{
			ConceptDataType dt = new ConceptDataType("cf", "conceptDataType", "http://xbrl.org/2008/filter/concept", link.getOwnerDocument());
			dt.setAttribute(QNameConstants.strict, "false");
			dt.setXlinkType();
			dt.setLabel(mlabel);
			
			ConceptDataTypeType dtType = dt.createDataType();
			dt.appendChild(dtType);
			QNameElement qne = dtType.createQNameElement();
			
			qne.setInnerText("xbrli:monetaryItemType");
			dtType.appendChild(qne);
			
			link.appendChild(dt);
		}
		Arc arc = link.createArc(QNameConstants.variableFilterArc, "http://xbrl.org/arcrole/2008/variable-filter", "2.0");
		
		if (arc instanceof VariableFilterArc)
		{
			VariableFilterArc vfArc = (VariableFilterArc)arc;				
			vfArc.setComplement(false);
			vfArc.setCover(false);
			vfArc.setFrom(fv.getLabel());
			vfArc.setTo(mlabel);
			
			link.appendChild(vfArc);
				
		}
	}
	
	/**
	 * First label in this taxonomy whose language starts with "zh" and whose role is the standard
	 * label; the concept's local name when none exists.
	 */
	private String getChineseLabel(XbrlConcept concept)
	{
		for(Label lb: concept.getLabels(this.taxonomy))
		{
			if (lb.getLang().startsWith("zh") && lb.getRole().equals("http://www.xbrl.org/2003/role/label"))
				return lb.getInnerText();
		}
		
		return concept.getName();
	}
	/**
	 * Same lookup for any role and taxonomy set, with the same local-name fallback.
	 */
	private String getLabelByRole(XbrlConcept concept, TaxonomySet set, String roleUri)
	{
		for(Label lb: concept.getLabels(set))
		{
			if (lb.getLang().startsWith("zh") && lb.getRole().equals(roleUri))
				return lb.getInnerText();
		}
		
		return concept.getName();
	}
	//增加消息
	private void addDimensionalMessage(ExtendedLink link,ConsistencyAssertion ca , XfmFormula formula, AssertionContext context)
	{
		// A zero absolute acceptance radius is removed from the copied assertion. A formula
		// without child elements gets a decimals element: 'INF' when its source is uncovered,
		// otherwise xfi:decimals of the source variable's first fact. The title names the
		// dimension's Chinese label and the role; the unsatisfied message is added only when
		// decimals came from a source variable.
		String radius = ca.getAttributeValue(QNameConstants.absoluteAcceptanceRadius);
		if ("0".equals(radius))
			ca.removeAttributeNode(QNameConstants.absoluteAcceptanceRadius);
		
		QName src = null;
		String eleName = null;
		
		//公式没有子元素时补充精度设置
		if (formula != null && formula.elements().length == 0)
		{
			XfmDecimals  xd = formula.createDecimals();
			
			src = formula.getSource();
			if (XfmFormula.uncovered.equals(src))
				xd.setInnerText("'INF'");
			else
			{
				eleName = "$"+formula.prefixedName(src) + "[1]";
				xd.setInnerText("xfi:decimals(" + eleName +")");					
			}
			formula.appendChild(xd);
		}
		
		if (context != null)
		{
			//维度消息
			
			XbrlConcept dimension =  taxonomy.getConcept(context.dimensionName);
			if (dimension != null)
			{
				String dimLabel =  getChineseLabel(dimension);	
				
				String roleUri = context.roleUri;
				String text = null;
				RoleType rt = taxonomy.getRoleTypes().getSingle(roleUri);
				if (rt != null)
					text = rt.getDefinitionText();
				
				StringBuilder msg = new StringBuilder("CAS规则: 维度聚合 - " + dimLabel);
				
				if (!StringUtils.isEmpty(roleUri))
				{
					msg.append(" roleURI=\"").append(roleUri).append("\" ").append(text);
				}			
				
				ca.setTitle(msg.toString());
				
			//建立消息
				
				if (src != null && eleName != null)
				{
					String umsgName = "umsg_" + ca.getLabel();

					if (StringUtils.isEmpty(link.getPrefixOfNamespace("http://xbrl.org/2010/message"))){
						link.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
					}
					Resource res = link.createResource(QNameConstants.genericMessage, umsgName, "http://www.xbrl.org/2010/role/message");
					if (res instanceof GenericMessage){
						GenericMessage gm = (GenericMessage)res;
						gm.setLang("zh");
						msg.append(" 元素: {xfi:concept-label( node-name(").append(eleName).append(") ,'','','zh' )} {node-name(")
							.append(eleName).append(")}, @contextRef=\"{");
						msg.append(" xfi:context(").append(eleName).append(")/@id }\" = {").append(eleName).append("}");
										
						gm.setInnerText(msg.toString());
						link.appendChild(gm);
						
						Arc arc = link.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
						arc.setFrom(ca.getLabel());
						arc.setTo(umsgName);
						link.appendChild(arc);
					}				
				}
			}
		}
	}
	
	
	//复制关系树
	private boolean copyRelationshipTree(XbrlDocument xdoc,ExtendedLink link, XdmElement elem, RelationshipSet definitionSet, HashSet<Object> addedTargets) 
	{
		// Copies every target and arc below elem depth-first, skipping objects already in
		// addedTargets. A failed import at this level returns false, while failures deeper down
		// are ignored so the levels already copied remain.
		List<Relationship> ls = (List<Relationship>) (List) definitionSet.getChildren(elem);
		for(Relationship r: ls)
		{
			XbrlElement to = r.toPoint();
			if (!addedTargets.contains(to))
			{
				addedTargets.add(to);
				
				XdmNode linkTo = importCopy(xdoc, to);
				if (linkTo == null)
					return false;
				
				link.appendChild((XdmElement)linkTo);
				
			}
			
			XbrlElement arc = r.arc();
			if (! addedTargets.contains(arc))
			{
				addedTargets.add(arc);
				XdmNode linkArc = importCopy(xdoc, arc);
				if (linkArc == null || !(linkArc instanceof Arc))
					return false;
				
				link.appendChild((Arc)linkArc);
			}
			
			//下级复制的结果不影响本级
			this.copyRelationshipTree(xdoc, link, r.toPoint(), definitionSet, addedTargets);
		}
		return true;
	}
	
	//检测维度
	private boolean matchDimension(ExplicitDimension ed, AssertionContext context)
	{	
		// Reads one explicit dimension filter into the context. Dimension children must name a
		// dimension used in the instance and agree with any dimension already stored; member
		// children need a linkrole ending in a known code, and the last one sets the code. True
		// only if at least one dimension or member child was seen.
		int count = 0;
		
		for(XdmNode n = ed.getFirstChild(); n != null; n= n.getNextSibling())
		{
			if (n instanceof DimensionModel)
			{
				DimensionModel dm = (DimensionModel)n;
				QName qname = getDimensionQName(dm);
				
				if (qname == null || !this.dimensionNames.contains(qname))
					return false;
				
				if (context.dimensionName == null)
					context.dimensionName = qname;
				else if (!context.dimensionName.equals(qname))
					return false;
				count ++;
			}
			else if (n instanceof MemberModel)
			{
				MemberModel mm = (MemberModel)n;				
				String code = getLinkroleText(mm);
				String mem = extractMemberCode(code);
				
				if (mem == null)
					return false; //遇到第一个失败后，统统都失败				
				
				context.code = mem;
				
				count++;
			}
		}
		
		if (count > 0)
			return true;
		
		return false;
	}
	//将维度成员linkrole属性改变
	private boolean applyMemberRole(ExplicitDimension ed, AssertionContext context)
	{
		// Finds the first member whose linkrole code equals the context code and replaces its
		// linkrole text with the context role; false when no member matches.
		for(XdmNode n = ed.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof MemberModel)
			{
				MemberModel mm = (MemberModel)n;
				
				String code = getLinkroleText(mm);
				if (extractMemberCode(code).equals(context.code))
				{
					for(XdmNode n2 = n.getFirstChild(); n2 != null; n2 = n2.nextSibling())
					{
						if (n2.getNodeNature() == 2)
						{
							QName qname = n2.getNodeName();
							if (MemberModel.linkrole.equals(qname))
							{
								n2.setInnerText(context.roleUri);
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
		
	/**
	 * Six-character codes taken from reference role URIs in generate.
	 */
	private Collection<String> codes;//合法的代码
	/**
	 * Code to the taxonomy role URIs carrying it as their second-to-last path segment.
	 */
	private Map<String, List<String>> roleUrisByCode;
	
	//得到成员代码
	private String extractMemberCode(String text)
	{
		// Takes the text after the last '-'; a seven-character tail ending in a lowercase letter
		// loses that letter, so "x-123456a" gives "123456". The result is returned only when it is
		// a key of roleUrisByCode; otherwise, and for empty text or text without '-', null.
		if (StringUtils.isEmpty(text))
			return null;
		
		int i = text.lastIndexOf('-');
		
		if (i != -1)
		{
			String s = text.substring(i+1);
			
			if (s.length() == 7)
			{
				char ch = s.charAt(6);
				if (ch >= 'a' && ch <= 'z')
				{
					s = s.substring(0,6);
				}
			}
			
			return this.roleUrisByCode.containsKey(s)? s : null; 
		}		
		
		return null;
	}
	private String getLinkroleText(MemberModel mm)
	{
		// Trimmed text of the member's first linkrole child element, or null if it has none.
		for(XdmNode n = mm.getFirstChild(); n != null; n = n.nextSibling())
		{
			if (n.getNodeNature() == 2)
			{
				QName qname = n.getNodeName();
				if ( MemberModel.linkrole.equals(qname))
				{
					String id = n.getInnerText().trim();
					return id;
				}
			}
		}
		
		return null;
	}
	//取出多维名称
	private QName getDimensionQName(DimensionModel dm)
	{
		// Returns the first QName child whose value resolves; resolution errors are swallowed and
		// the search moves on, giving null if none resolves.
		for(XdmNode n3 = dm.getFirstChild(); n3 != null; n3 = n3.nextSibling())
		{
			if (n3 instanceof QNameElement)
			{						
				QNameElement qne = (QNameElement)n3;	
				try{
					return qne.getQName();
				}
				catch(Exception ex)
				{					
				}						
			}
		}
		
		return null;
	}
	/**
	 * Rule problems collected by reportMessage, each tagged with the rule that caused it.
	 */
	private List<XbrlMessage> messages = new ArrayList<XbrlMessage>();
	private void reportMessage(String cd, Object[] args, BusinessRule rule)	
	{
		XbrlMessage msg = editor.createMessage(cd, args);		
		msg.setTag(rule);
		this.messages.add(msg);
	}
}
