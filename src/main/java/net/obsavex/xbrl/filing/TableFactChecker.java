/*
 * Checks that the numbers in the HTML tables of XBRL text-block facts agree with the numeric facts
 * of the instance. check() walks presentation roles whose URI ends in "2", picks one text-block
 * fact for each, and pairs it with the detail role ending in "4" and with the detail sets of the
 * same multi-part group that indexParts built. checkFactText parses the HTML with Tidy, tests each
 * table's cells against the known values that loadConcepts loads lazily, then runs the reverse
 * test (checkMissingFacts or checkExtraFacts) from facts to text. Per-text-block state lives in
 * fields and is reset at the start of each checkFactText, so loadConcepts and the period-start
 * index run at most once per text block.
 */
package net.obsavex.xbrl.filing;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.XdtDRS;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.xmlmind.util.StringUtil;

/**
 * 检查文本块中表格与XBRL事实匹配情形.
 */
class TableFactChecker
{
	/**
	 * Resolves the separate-member and statement-axis concepts once; their QNames stay null when
	 * the taxonomy lacks them, which turns off the parent-company logic later on.
	 */
	TableFactChecker(CasProcessor processor, XbrlInstance instance, Map<QName, List<Fact>> factsByName) throws XPathExpressionException
	{
		this.processor = processor;
		this.instance = instance;
		this.factsByName = factsByName;
		this.taxonomy = instance.getOwnerDTS();
		this.processContext = new ProcessContext(taxonomy);
		this.separateConcept = this.taxonomy.getConcept("cas:SeparateMember");
		this.axisConcept = this.taxonomy.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
		this.axisQName = this.axisConcept != null ? this.axisConcept.getQName() : null;
		this.separateMemberQName = this.separateConcept != null ? this.separateConcept.getQName() : null;

		// Tidy is set to force output with messages suppressed, so malformed text-block HTML still
		// yields a DOM instead of failing.
		tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setForceOutput(true);
		tidy.setShowErrors(0);
	}

	/**
	 * 检查各文本块.
	 * @param individualMode 是否单体报表
	 * @param periodEnd 报表期末日
	 */
	void check(boolean individualMode, Date periodEnd)
	{
		this.individualMode = individualMode;
		this.periodEnd = periodEnd;
		if (this.periodEnd != null) {
			// year is updated only when a period end is given, so with a null periodEnd it keeps
			// its earlier value, 0 at first, and checkExtraFacts then skips no facts by age.
			this.year = this.periodEnd.getYear();
		}
		indexParts();
		List<RelationshipSet> relationshipSets = new ArrayList<>();
		Collection<RelationshipSet> presentationRelationshipSets = taxonomy.getPresentationRelationships();
		for(RelationshipSet relationshipSet : presentationRelationshipSets) {
			String roleURI = relationshipSet.getRoleURI();
			// A role URI ending in "2" is taken as a text-block role; its detail role is the same
			// URI with the last character replaced by "4", so a URI ending "...102" maps to one
			// ending "...104".
			if(roleURI.endsWith("2")) {
				relationshipSets.clear();
				// When the role holds the separate member as a valid target, the parent-company
				// text block is wanted; otherwise the consolidated one.
				boolean needSeparateSet = this.separateConcept != null && relationshipSet.containValidTarget(this.separateConcept);
				// The loop overwrites this on every qualifying fact, so the last matching fact in
				// relationship and fact order wins.
				Fact startsWithNumericFact = null;
				for(Relationship rel : relationshipSet.getRelationships()) {
					XbrlConcept concept = rel.toConcept();
					if(rel.isOptional() && concept != null) {
						if (QNameConstants.nonnumEscapedItemType.equals(concept.getSchemaTypeName()) || QNameConstants.nonnumTextBlockItemType.equals(concept.getSchemaTypeName()))
						{
							// 检查合并/母公司模式匹配情形
							List<Fact> facts = this.factsByName.get(concept.getQName());
							if (facts != null)
							{
								for (Fact f : facts)
								{
									Context ctx = f.getContext();
									if (ctx == null)
										continue;
									// Separate mode keeps facts whose context has a value on the
									// consolidated/individual axis; the other mode keeps facts
									// with no value on that axis.
									if (needSeparateSet)
									{
										if (ctx.getDimensionValue(this.axisQName) != null)
											startsWithNumericFact = f; // 寻找母公司文本块
										continue;
									}
									else if (ctx.getDimensionValue(this.axisQName) == null)
										startsWithNumericFact = f;  // 寻找合并文本块
								}
							}
						}
					}
				}// end for

				String detailRole = roleURI.substring(0, roleURI.length() - 1) + "4";
				RelationshipSet detailRelationshipSet = taxonomy.getPresentationRelationships(detailRole);
				if (startsWithNumericFact != null && detailRelationshipSet != null)
				{
					try
					{
						String detailRoleURI = detailRelationshipSet.getRoleURI();
						// The part group is looked up by this "2" role, so the detail sets of
						// every part sharing its name are checked together.
						PartGroup partGroup = this.partsByRole.get(relationshipSet.getRoleURI());
						if (partGroup != null) {
							relationshipSets.addAll(partGroup.relationshipSets);
						}
						// 收集同名Part部分的其余框架
						for (RelationshipSet relationshipSet2 : presentationRelationshipSets) {
							// Adds the roles that CasCleaner.isPairURI pairs with the detail role,
							// without duplicates and without the detail set itself, which is
							// passed separately.
							if (!net.obsavex.xbrl.cleaner.CasCleaner.isPairURI(detailRoleURI, relationshipSet2.getRoleURI()))
								continue;
							if (!relationshipSets.contains(relationshipSet2) && relationshipSet2 != detailRelationshipSet)
								relationshipSets.add(relationshipSet2);
						}

						checkFactText(relationshipSet, startsWithNumericFact, detailRelationshipSet, relationshipSets);
					}
					catch(Throwable t) {
						// Any failure is printed and the loop goes on to the next role, so one bad
						// text block does not stop the others.
						t.printStackTrace();
					}
				}
			}
		}// end for
	}

	/**
	 * Groups roles whose definition contains "(PART " by the upper-cased text between the first
	 * ']' and "(PART "; for example "[100] BALANCE SHEET (PART 1)" gives the key "BALANCE SHEET".
	 */
	private void indexParts()
	{
		Collection<RelationshipSet> relSets = taxonomy.getPresentationRelationships();
		for(RelationshipSet rs : relSets) {
			String roleURI = rs.getRoleURI();
			String name = processor.getRoleDefinition(rs.getRoleURI()).toUpperCase();
			if(!StringUtils.containsIgnoreCase(name, "(PART "))
				continue;
			
			name = name.substring(name.indexOf(']') + 1);
			int p = name.indexOf("(PART ");
			name = name.substring(0, p).trim();
			PartGroup partGroup = this.partsByName.get(name);
			if(partGroup == null) {
				partGroup = new PartGroup();
				partGroup.partName = name;
				this.partsByName.put(name, partGroup);
			}
			partGroup.roleURIs.add(roleURI);
			this.partsByRole.put(roleURI, partGroup);
			// 寻找对应的明细框架
			String detailRole = roleURI.substring(0, roleURI.length() - 1) + "4";
			RelationshipSet detailRelationshipSet = taxonomy.getPresentationRelationships(detailRole);
			if (detailRelationshipSet != null)
				partGroup.relationshipSets.add(detailRelationshipSet);
		}
	}
	/**
	 * Roles that share a part name, together with their existing detail ("4") relationship sets.
	 */
	static class PartGroup
	{
		String partName;
		Set<String> roleURIs = new HashSet<>();
		Set<RelationshipSet> relationshipSets = new HashSet<>();
	}
	private Map<String, PartGroup> partsByName = new HashMap(), partsByRole = new HashMap();

	final CasProcessor processor;
	final XbrlInstance instance;
	final TaxonomySet taxonomy;
	final Map<QName, List<Fact>> factsByName;
	final Tidy tidy;
	final XbrlConcept separateConcept, axisConcept;
	final QName axisQName, separateMemberQName;
	final ProcessContext processContext;

	private boolean individualMode;
	private Date periodEnd;
	private int year;
	/**
	 * Shared scratch buffer; FilingTextUtil calls write into it and callers read it right after,
	 * so no call may hold its contents across another use.
	 */
	private StringBuilder txt = new StringBuilder();
	private List<char[]> tokens = new ArrayList();

	/**
	 * 检查文本中提及的数字事实.
	 * @throws XPathExpressionException 
	 */
	private void checkFactText(RelationshipSet relationshipSet, Fact startsWithNumericFact,
		RelationshipSet detailRelationshipSet, List<RelationshipSet> detailRelationshipSets) throws XPathExpressionException
	{
		Document doc = null;
		String factText = startsWithNumericFact.getInnerText();
		try {
			Reader reader = new StringReader(factText);
			doc = tidy.parseDOM(reader, null);
			reader.close();

			// Capacity is sized to four fifths of the HTML length as a guess at the plain-text
			// size.
			txt.ensureCapacity((int)(factText.length() * 4.0 / 5.0));
			FilingTextUtil.getTextWithoutCommas(doc.getDocumentElement(), txt);
			// 去除所有逗号和点
			for (int j = txt.length() - 1; j > -1; j--)
			{
				if (txt.charAt(j) == ',' || txt.charAt(j) == '.')
					txt.deleteCharAt(j);
			}
			factText = txt.toString();
			// Clears the buffer so the table checks start from an empty scratch buffer.
			txt.setLength(0);
		} catch(IOException e) {
			// conversion errors
			e.printStackTrace();
			return;
		}

		// Resets the lazy concept index and the period-start index, so each text block loads them
		// afresh from its own detail sets.
		this.initialized = false;
		this.periodStartLoaded = false;
		this.tokens.clear();
		this.periodStartItems.clear();

		// A concept label beginning with "母公司" marks a parent-company text block, which can switch
		// checkExtraFacts into separate mode.
		boolean isMaterSFact = processor.getConceptLabel(startsWithNumericFact.getConcept()).startsWith("母公司");
		NodeList tableNodes = doc.getElementsByTagName("table");
		// Text with no table gets only the fact-to-text test.
		if (tableNodes.getLength() == 0)
		{
			checkExtraFacts(factText, detailRelationshipSet, isMaterSFact);
			return;
		}
		
		//检查各表的数字
		int length = tableNodes.getLength();
		for (int i = 0; i < length; i++)
		{
			Element e = (Element) tableNodes.item(i);
			if (individualMode)
				checkTableCellsIndividual(e, relationshipSet, detailRelationshipSet, detailRelationshipSets);
			else
				checkTableCells(e, relationshipSet, detailRelationshipSet, detailRelationshipSets);
		}
		
		//检查XBRL事实是否出现在表中
		if (individualMode)
			checkExtraFacts(factText, detailRelationshipSet, isMaterSFact);
		else
			checkMissingFacts(factText, detailRelationshipSet, isMaterSFact); 
	}

	private List<XdtDRS> drsList = new ArrayList();
	private List<XbrlConcept> pending = new ArrayList();
	
	/** 检查在XBRL事实中,但未被表格引用的数字事实. */
	private void checkMissingFacts(String factText, RelationshipSet detailRelationshipSet, boolean isMaterSFact)
	{
		// When no table cell loaded the index, it is loaded here with no extra detail sets, so
		// only the detail set's own concepts count.
		if(!this.initialized)
			loadConcepts(detailRelationshipSet, null);
		// unmatchedConcepts keys are abstract grouping concepts; a null value means no unmatched
		// fact has yet been recorded under that concept.
		if (this.unmatchedConcepts.size() == 0 || this.tokenArrays.length == 0)
			return;

		this.pending.clear();
		this.pending.addAll(this.unmatchedConcepts.keySet());
		// Collects the DRSs of the detail role's dimension roles; facts are filtered against them
		// below.
		List<RelationshipSet> detailRelationshipSets = processor.getDimensionRelationshipSets(detailRelationshipSet.getRoleURI());
		drsList.clear();
		for (RelationshipSet r : detailRelationshipSets) {
			XdtDRS drs = taxonomy.getAllDRS().get(r.getRoleURI());
			if(drs != null)drsList.add(drs);
		}

		MutableBoolean refFlag = new MutableBoolean();
		// 1. 处理数字.
		for (QName qname : numericQNames)
		{
			List<Fact> facts = factsByName.get(qname);
			if (facts == null || facts.size() <= 0)
				continue;
			for (Fact f : facts)
			{
				String value = f.getInnerText();
				if (f.isNil() || "0".equals(value) || "-0".equals(value))
					continue;
				if (!this.hasDimensions && f.getContext().getDimensionContents().size() > 0)
					continue; //忽略带维度的数

				Context ctx = f.getContext();
				if (ctx == null)
					continue;
				int dimCount = ctx.getDimensionContents().size();
				// A fact is kept if any DRS accepts it. Otherwise it is dropped when some failing
				// DRS set refFlag or when the fact has dimensions, so only undimensioned facts
				// that no DRS flagged pass without a match.
				if(drsList.size() != 0) {
					boolean matched = false, anyRef = false;
					for(XdtDRS drs : drsList) {
						if(drs.isDimensionalValid(f, this.processContext, refFlag)) {
							matched = true;
							break;
						}
						if(anyRef == false && !refFlag.booleanValue()) {
							anyRef = false;
						}
						else {
							anyRef = true;
						}
					}
					if (!matched && (!matched && anyRef || dimCount > 0 && !anyRef))
						continue; // 跳过不符合DRS维度约束的数字
				}
				
				// A fact found in the text covers every pending abstract concept it falls under;
				// those concepts are removed and can no longer be reported.
				if (matchesFactValue(factText, f))
				{
					for (int i = this.pending.size() - 1; i > -1; i--)
					{
						XbrlConcept concept = this.pending.get(i);
						if (detailRelationshipSet.isDescendantTarget(concept, f.getConcept()))
						{
							this.pending.remove(i);
							this.unmatchedConcepts.remove(concept);
						}
					}
				}
				else
				{
					for (int i = this.pending.size() - 1; i > -1; i--)
					{
						XbrlConcept concept = this.pending.get(i);
						// Only the first unmatched fact under a concept is recorded, and a later
						// match under that concept still removes it.
						if (this.unmatchedConcepts.get(concept) == null && detailRelationshipSet.isDescendantTarget(concept, f.getConcept()))
							this.unmatchedConcepts.put(concept, f);
					}
				}

				// Stops early once every abstract concept has been covered.
				if (this.unmatchedConcepts.size() == 0)
					break;
			}
			
			if (this.unmatchedConcepts.size() == 0)
				break;
		}
		
		// 汇报（第一个）丢失的数字事实.
		for (Map.Entry<XbrlConcept, Fact> entry : this.unmatchedConcepts.entrySet())
		{
			if (entry.getValue() == null)
				continue;
			Fact f = entry.getValue();

			// 发现的丢失事实.
			processor.sendMessage("555.1",
				new Object[] { processor.getRoleName(detailRelationshipSet.getRoleURI()), processor.getConceptLabel(f.getConcept()), 
				f.getPrefixedName(), f.getContextRef(), f.getInnerText() });
			break;
		}
	}

	/** 检查文本不一致但出现在表中的数字事实, 针对个别报表. */
	private void checkExtraFacts(String factText, RelationshipSet detailRelationshipSet, boolean isMaterSFact)
	{
		if (!this.initialized)
			loadConcepts(detailRelationshipSet, null);
		if (this.unmatchedConcepts.size() == 0 || this.tokenArrays.length == 0)
			return;

		this.pending.clear();
		this.pending.addAll(this.unmatchedConcepts.keySet());
		List<Fact> lostFacts = null;
		List<RelationshipSet> detailRelationshipSets = processor.getDimensionRelationshipSets(detailRelationshipSet.getRoleURI());
		drsList.clear();
		for (RelationshipSet r : detailRelationshipSets) {
			XdtDRS drs = taxonomy.getAllDRS().get(r.getRoleURI());
			if(drs != null)drsList.add(drs);
		}

		// Separate mode needs the axis concept plus either a parent-company label with the axis in
		// the detail set, or "Separate" or "Seperate" in the role definition, matched
		// case-insensitively.
		String roleName = processor.getRoleDefinition(detailRelationshipSet.getRoleURI()).toUpperCase();
		boolean separateMode = this.axisConcept != null && (isMaterSFact && detailRelationshipSet.containValidTarget(this.axisConcept) || StringUtils.containsIgnoreCase(roleName, "Separate")
			|| StringUtils.containsIgnoreCase(roleName, "Seperate"));
		MutableBoolean refFlag = new MutableBoolean();
		// 1. 处理数字.
		for (QName qname : numericQNames)
		{
			List<Fact> facts = this.factsByName.get(qname);
			if (facts == null || facts.size() <= 0)
				continue;
			for (Fact f : facts)
			{
				String value = f.getInnerText();
				if (f.isNil() || "0".equals(value) || "-0".equals(value))
					continue;
				Context ctx = f.getContext();
				int dimCount = ctx.getDimensionContents().size();

				if (!this.hasDimensions && dimCount > 0)
					continue; // 跳过带维度的数
				if (value.charAt(0) == '-')
					value = value.substring(1);

				// In separate mode only facts with a member on the statement axis are checked, so
				// consolidated figures are not reported against a parent-company text.
				if(separateMode) { // 检查当前公司事实
					if(dimCount == 0) continue;
					MemberElement[] mbrs = ctx.getDimensionContents().get(this.axisConcept);
					if(mbrs == null || mbrs.length == 0) continue;
				}

				if(drsList.size() != 0) {
					boolean matched = false, anyRef = false;
					for(XdtDRS drs : drsList) {
						if(drs.isDimensionalValid(f, this.processContext, refFlag)) {
							matched = true;
							break;
						}
						if(anyRef == false && !refFlag.booleanValue()) {
							anyRef = false;
						}
						else {
							anyRef = true;
						}
					}
					if (!matched && (!matched && anyRef || dimCount > 0 && !anyRef))
						continue; // 跳过不符合DRS维度约束的数字
				}

				// 检查表中未能匹配当前源文本的事实.
				if (!matchesFactValue(factText, f))
				{
					// 只考虑当期/上期数字事实
					try {
						Context mctx = f.getContext();
						boolean skip = false;
						// Duration facts are dated by end date and instant facts by instant; the
						// first four characters are read as the year.
						String dt = f.getConcept().getPeriodType() == PeriodType.Duration ? mctx.getEndDate().trim() : mctx.getInstant().trim();
						if (!StringUtils.isEmpty(dt))
						{
							int year2 = Integer.parseInt(dt.substring(0, 4));
							// With year 2023, a fact dated 2021 is older than the prior year and
							// is skipped unless its concept is a period-start item of the detail
							// set.
							if (year2 < this.year - 1)
							{
								skip = !this.isPeriodStartFact(f, detailRelationshipSet);
							}
						}
						if (skip)
							continue;
					}
					catch(Throwable t) {
						// On a date or parse failure the trace is printed and the fact is still
						// counted as lost.
						t.printStackTrace();
					}
					if (lostFacts == null)
						lostFacts = new ArrayList();
					lostFacts.add(f);
				}
				// More than two lost facts end the current concept's loop; later concepts can
				// still add one each, because the test runs only after a fact is added.
				if (lostFacts != null && lostFacts.size() > 2)
					break;
			}// end for
		}
		
		// 汇报表中未匹配的数字事实.
		if (lostFacts == null || lostFacts.size() <= 0)
			return;
		// Builds "label name@context=value" entries separated by "; " for message 555.1.1.
		StringBuilder msg = new StringBuilder();
		for (Fact f : lostFacts)
		{
			if(msg.length() != 0)
				msg.append("; ");
			msg.append(processor.getConceptLabel(f.getConcept()) + " ");
			msg.append(f.getPrefixedName() + "@");
			msg.append(f.getContextRef() + "=" + f.getInnerText());
		}

		// 发现的多余数字
		processor.sendMessage("555.1.1", new Object[] { processor.getRoleName(detailRelationshipSet.getRoleURI()), msg.toString() });
	}

	// 期初时点数字概念
	private Set<XbrlConcept> periodStartItems = new HashSet();
	// 是否初始化过
	private boolean periodStartLoaded;

	private boolean isPeriodStartFact(Fact f, RelationshipSet rs)
	{
		// The period-start set is built once from the first relationship set passed for the
		// current text block, since checkFactText resets the flag.
		if (!this.periodStartLoaded)
		{
			this.periodStartLoaded = true;
			// 加载期初时点数
			for (Relationship rel : rs.getRelationships())
			{
				if (!(rel.arc() instanceof PresentationArc))
					continue;
				PresentationArc arc = (PresentationArc) rel.arc();
				// A concept counts as period-start when its presentation arc's preferred label is
				// a period-start label.
				if (!Label.isPeriodStartLabel(arc.getPreferredLabel()))
					continue;

				XbrlConcept pc = rel.toConcept();
				if (pc != null)
					this.periodStartItems.add(pc);
			}
		}
		return this.periodStartItems.contains(f.getConcept());
	}

	/** 检查事实数字及文本是否匹配. */
	private boolean matchesFactValue(String factText, Fact f)
	{
		// Searches plain substrings of the comma- and dot-stripped text; the sign is dropped
		// because the text carries negatives in other forms.
		String value = f.getInnerText();
		if (value.length() > 0 && value.charAt(0) == '-')
			value = value.substring(1);
		String decimals = f.getDecimals();
		if (!"INF".equals(decimals))
		{
			BigDecimal dec = BigDecimalConstants.valueOf(decimals);
			String formatValue = null;
			// Negative decimals scale the value down to the unit shown in the text: "1234000" with
			// decimals -3 is divided by 1000 to give "1234". Dividing by a power of ten always
			// terminates, so divide() does not throw here.
			if (dec.compareTo(BigDecimal.ZERO) == -1)
			{
				BigDecimal bd = new BigDecimal(value).divide(new BigDecimal(Math.pow(10, -dec.intValue())));

				formatValue = bd.toPlainString();
			}
			else
			{
				formatValue = value;
			}

			if (StringUtils.contains(factText, formatValue))
				return true;
				
			// 处理百分数
			if (QNameConstants.numPercentItemType.equals(f.getConcept().getSchemaTypeName()))
			{
				// Multiplying by 100 keeps the scale and leaves two trailing zeros, so
				// setScale(scale-2) drops them exactly: 0.325 becomes 32.500 and then 32.5.
				BigDecimal bd = new BigDecimal(value).multiply(BigDecimalConstants.valueOf("100"));
				formatValue = bd.setScale(bd.scale() - 2).toPlainString();
				formatValue = trimZeros(formatValue);
				if (StringUtils.contains(factText, formatValue))
					return true;
			}
			else if (!f.getConcept().isMonetaryItem())
			{
				String name = f.getConcept().getName();
				// Non-monetary concepts named like rates, percents or ratios get the same
				// percentage form as percent-typed items.
				if (StringUtils.containsIgnoreCase(name, "RATE") || StringUtils.containsIgnoreCase(name, "PERCENT") || StringUtils.containsIgnoreCase(name, "RATIO"))
				{
					BigDecimal bd = new BigDecimal(value).multiply(BigDecimalConstants.valueOf("100"));
					formatValue = bd.setScale(bd.scale() - 2).toPlainString();
					formatValue = trimZeros(formatValue);
					if (StringUtils.contains(factText, formatValue))
						return true;
				}
			}

			// check：32.5%=0.325的情况
			formatValue = trimZeros(formatValue);
			// 去除小数点
			formatValue = StringUtils.replace(StringUtil.trim(formatValue, '.'), ".", "");
			if (StringUtils.contains(factText, formatValue))
				return true;
				
			// 再次去除首部的0
			formatValue = StringUtils.stripStart(formatValue, "0");
			return StringUtils.contains(factText, formatValue);
		}
		else
		{
			// Exact (INF) values skip scaling: "1200.50" becomes "1200.5" and then "12005".
			String formatValue = StringUtils.replace(trimZeros(value), ".", "");
			formatValue = StringUtil.trim(formatValue, '.');
			return StringUtils.contains(factText, formatValue) ? true : false;
		}
	}

	/** Strips leading zeros, and trailing zeros too when the number has a fraction part. */
	private static String trimZeros(String number)
	{
		// For example "00120" gives "120" and "0.500" gives ".5".
		return number.indexOf('.') != -1 ? StringUtil.trim(number, '0') : StringUtils.stripStart(number, "0");
	}

	private final Set<QName> numericQNames = new HashSet();

	/**
	 * Known value tokens: normalized numeric strings from short non-numeric facts plus the raw
	 * text of every numeric fact in the loaded concepts.
	 */
	private char[][] tokenArrays;
	// 未被表中数值引用的概念,
	private final Map<XbrlConcept, Fact> unmatchedConcepts = new HashMap(); 
	private final Set<XbrlConcept> allConcepts = new HashSet();

	/** 是否已加载概念. */
	private boolean initialized;
	/**
	 * Set when the loaded sets contain a hypercube, a dimension or a domain member; when false,
	 * dimensioned facts are ignored.
	 */
	private boolean hasDimensions;

	/**
	 * 收集参考概念, 并加载相应数值.
	 */
	private void loadConcepts(RelationshipSet rs, List<RelationshipSet> detailRelationshipSets)
	{
		this.initialized = true;
		this.allConcepts.clear();
		this.unmatchedConcepts.clear();
		this.numericQNames.clear();
		List<char[]> tokenList = new ArrayList();

		// The primary set is loaded first; extra detail sets add their concepts, and the identity
		// check keeps the primary set from being read twice.
		rs.getAllConcepts(this.allConcepts);
		if (detailRelationshipSets != null && detailRelationshipSets.size() > 0)
		{
			for (RelationshipSet r : detailRelationshipSets)
			{
				if (r != rs)
					r.getAllConcepts(this.allConcepts);
			}
		}

		this.hasDimensions = false;
		List<XbrlConcept> lineItemConcepts = null;
		for (XbrlConcept concept : this.allConcepts)
		{
			// Abstract concepts either flag dimensions, are held back as LineItems roots, or
			// become groups to cover; simple numerics register their QNames; other concepts add
			// numeric-looking text values.
			if (concept.isAbstract())
			{
				if (concept.isHypercube() || concept.isDimension() || QNameConstants.nonnumDomainItemType.equals(concept.getSchemaTypeName()))
					this.hasDimensions = true;
				else
				{
					if (concept.getName().endsWith("LineItems"))
					{
						if (lineItemConcepts == null)
							lineItemConcepts = new ArrayList();
						lineItemConcepts.add(concept);
					}
					else
						this.unmatchedConcepts.put(concept, null);
				}
			}
			else if (concept.isSimpleNumeric())
				this.numericQNames.add(concept.getQName());
			else
			{
				// 收集非数字事实中的数值文本
				List<Fact> facts = this.factsByName.get(concept.getQName());
				if (facts != null)
				{
					int m = facts.size();
					for (int j = 0; j < m; j++)
					{
						Fact f = facts.get(j);
						String v = f.getInnerText();
						// Only values under 20 characters that normalizeNumeric accepts are added,
						// written in normalized form from the shared buffer.
						if (v.length() > 0 && v.length() < 20)
							if (FilingTextUtil.normalizeNumeric(v, this.txt))
								tokenList.add(this.txt.toString().toCharArray());
					}// end for
				}
			}
		}// end for
		
		if (lineItemConcepts != null)
		{
			// 移除LineItems下的概念
			for (XbrlConcept item : lineItemConcepts)
			{
				List<XbrlConcept> keys = new ArrayList(this.unmatchedConcepts.keySet());
				for (XbrlConcept c : keys)
				{
					// Concepts under a LineItems root are dropped, so only groups outside
					// dimensional line items can be reported.
					if (rs.isDescendantTarget(item, c))
						this.unmatchedConcepts.remove(c);
				}
			}
		}

		for (QName qname : this.numericQNames)
		{
			List<Fact> facts = this.factsByName.get(qname);
			if (facts == null)
				continue;
			int m = facts.size();
			for (int j = 0; j < m; j++)
			{
				Fact f = facts.get(j);
				String v = f.getInnerText();
				// Numeric facts add their raw inner text, without normalization, and the
				// sameNumericValue comparison has to cope with that.
				if (v.length() > 0)
					tokenList.add(v.toCharArray());
			}
		}
		this.tokenArrays = tokenList.toArray(new char[tokenList.size()][]);
		tokenList.clear();
	}
	
	/** 判断指定数值记录是否存在 */
	private boolean matchesKnownValue(char[] token)
	{
		// Linear scan with FilingTextUtil.sameNumericValue, so each table cell costs one
		// comparison per known value.
		for (int j = 0, m = this.tokenArrays.length; j < m; j++)
		{
			if (FilingTextUtil.sameNumericValue(token, this.tokenArrays[j]))
				return true;
		}
		return false;
	}

	/** 整体化表格检查. */
	private void checkTableCells(Element e, RelationshipSet rs, RelationshipSet detailRelationshipSet, List<RelationshipSet> detailRelationshipSets) throws XPathExpressionException
	{
		// -1 means no cell of this table has matched yet; after the first match later cells are
		// still tokenized but no longer looked up.
		int result = -1;
		String lastValue = null;
		NodeList nodes = e.getElementsByTagName("td");
		int length = nodes.getLength();
		for (int j = 0; j < length; j++)
		{
			Element td = (Element) nodes.item(j);
			FilingTextUtil.getTextWithoutCommas(td, this.txt);
			if (this.txt.length() <= 0)
				continue;
			String v = StringUtils.trimToEmpty(this.txt.toString());
			v = StringUtils.remove(v, '\u00a0');

			// 过滤日期
			boolean skip = v.length() == 4 && FilingTextUtil.normalizeNumeric(v, this.txt);
			if (skip)
				continue;
			if (!FilingTextUtil.normalizeNumeric(v, this.txt))
				continue; // 非数字

			v = this.txt.toString();
			if (v.length() == 0)
				continue;
			char[] token = v.toCharArray();
			this.tokens.add(token);
			// Tokens of two characters or fewer are kept in tokens but never looked up.
			if (token.length <= 2)
				continue; // 最少100/-100
				
			// 是否需要延迟化概念索引
			if (!this.initialized)
			{
				// Loads with every part's detail sets, unlike the fact-to-text checks, which load
				// only the single detail set.
				loadConcepts(detailRelationshipSet, detailRelationshipSets);
			}
			// 检查表格数字在概念索引中是否存在
			if (result != -1)
				continue;
			
			if (!matchesKnownValue(token))
			{
				// Re-reads the cell with its commas to decide whether it is worth reporting.
				FilingTextUtil.getText(td, this.txt);
				v = this.txt.toString().trim();
				v = StringUtils.remove(v, '\u00a0');

				// 忽略(100)
				if (v.length() == 3 && v.charAt(0) == '(' && v.charAt(2) == ')')
					continue;
				else if (v.length() > 3 && (v.indexOf(',') == -1))
					continue;
				lastValue = v;
			}
			else
				result = result == -1 ? 1 : (result + 1);
		}
		
		// 提示
		if (result == -1 && lastValue != null)
			processor.sendMessage("555.2", processor.getRoleName(rs.getRoleURI()), lastValue);
	}

	/** 个别化表格检查. */
	private void checkTableCellsIndividual(Element e, RelationshipSet rs, RelationshipSet detailRelationshipSet, List<RelationshipSet> detailRelationshipSets) throws XPathExpressionException
	{
		// 滤除事实匹配的单元格, 余下单元格中含空格的按空格分拆进行匹配.
		// 仍然匹配失败的剩余数值向上汇报
		List<String> errors = null;
		// Same cell filtering as checkTableCells, but every unmatched cell is reported instead of
		// judging the table as a whole.
		NodeList nodes = e.getElementsByTagName("td");
		int length = nodes.getLength();
		for (int j = 0; j < length; j++)
		{
			Element td = (Element) nodes.item(j);
			FilingTextUtil.getTextWithoutCommas(td, this.txt);
			if (this.txt.length() <= 0)
				continue;
			String v = StringUtils.trimToEmpty(this.txt.toString());
			v = StringUtils.remove(v, '\u00a0');

			// 过滤日期
			boolean skip = v.length() == 4 && FilingTextUtil.normalizeNumeric(v, this.txt);
			if (skip)
				continue;
			if (!FilingTextUtil.normalizeNumeric(v, this.txt))
				continue; // 非数字

			v = this.txt.toString();
			if (v.length() == 0)
				continue;
			char[] token = v.toCharArray();
			this.tokens.add(token);
			if (token.length <= 2)
				continue; // 最少100/-100
				
			// 是否需要加载概念索引
			if (!this.initialized)
			{
				loadConcepts(detailRelationshipSet, detailRelationshipSets);
			}
			// 检查表格数字在概念索引中是否存在
			if (!matchesKnownValue(token))
			{
				FilingTextUtil.getText(td, this.txt);
				v = this.txt.toString().trim();
				v = StringUtils.remove(v, '\u00a0');

				// 忽略(100)
				if (v.length() == 3 && v.charAt(0) == '(' && v.charAt(2) == ')')
					continue;
				else if (v.length() > 3 && (v.indexOf(',') == -1))
					continue;

				// A cell with spaces may hold several numbers; each part loses its commas, is
				// trimmed of '0' at both ends, and is looked up on its own.
				if (v.indexOf(' ') != -1)
				{
					String[] vs = StringUtils.split(v, ' ');
					for (String v1 : vs)
					{
						String part = StringUtils.replace(v1, ",", "");
						token = StringUtil.trim(part, '0').toCharArray();
						if (token.length == 0)
							continue;
						if (token.length == 1 && token[0] == '.')
							continue;
						this.tokens.add(token);

						if (token.length <= 2)
							continue;
						if (!matchesKnownValue(token))
						{
							if (errors == null)
								errors = new ArrayList();
							errors.add(v1.trim());
							// This break leaves only the split loop, so the cell loop continues
							// and the list can grow past three.
							if (errors.size() > 2)
								break;
						}
					}
				}
				else
				{
					if (errors == null)
						errors = new ArrayList();
					errors.add(v.trim());
					// Here the break ends the cell loop, capping reports from unsplit cells at
					// three.
					if (errors.size() > 2)
						break;
				}
			}
		}
		
		// 提示
		if (errors != null && errors.size() > 0)
		{
			// Joins the unmatched values with "、 " into one 555.2 message for the table.
			String joined = StringUtils.join(errors, "、 ");
			processor.sendMessage("555.2", processor.getRoleName(rs.getRoleURI()), joined);
		}
	}
}
