/*
 * Runs formula calculation over the XBRL instance of a report setting and merges the facts the
 * formulas produce back into that instance. calculate installs a CalculateSession as the setting's
 * log trace. It then runs the axis aggregation models separately and evaluates the remaining
 * formulas. For that, runFormulas builds an in-memory schema from container_formula.xsd that
 * imports the instance's referenced schemas and links to the manual, model and common formula
 * linkbases, each registered under a fixed URI in the DTS resolver. It loads that schema into a
 * new DTS, runs FormulaProcessor and captures the output instance through a listener.
 * InstanceMerger then copies output facts into the original instance, reusing or importing
 * contexts and units matched by a structural key.
 */
package net.obsavex.xbrl.excel.formula;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElementType;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.extensions.EqualExtensions;
import net.obsavex.xbrl.core.formula.Assertion;
import net.obsavex.xbrl.core.formula.Filter;
import net.obsavex.xbrl.core.formula.FormulaProcessedListener;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.formula.Variable;
import net.obsavex.xbrl.core.formula.VariableSet;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.ExcelChannel;
import net.obsavex.xbrl.excel.disclosureApi.FactHelper;
import net.obsavex.xbrl.excel.disclosureApi.Session;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * 规则计算执行.
 */
public class FormulaExecutor
{
	public static String ReportSettingURI = "http://xbrl.vendor.example/report/setting";
	public static String ReportSettingPrefix = "reset";

	private ExcelChannel channel;
	private List<InputSource> manualFormulas;
	private FormulaModelPackage modelPackage;
	private XbrlInstance instance;

	/**
	 * Fixed URIs used as keys in the DTS resolver's file mappings; runFormulas maps generated
	 * streams to them and clears the mappings in its finally block.
	 */
	private static String commonFormulaUri = "http://dummy.vendor.example/excel/common_formula.xml";
	private static String excelFormulaUri = "http://dummy.vendor.example/excel/excel_formula.xml";
	private static String modelFormulaUri = "http://dummy.vendor.example/model/model_formula.xml";
	/**
	 * Manual linkbases are numbered from 1, giving keys ending in manual_1.xml, manual_2.xml and
	 * so on.
	 */
	private static String manualFormulaPrefix = "http://dummy.vendor.example/manual/manual_";
	private static String formulaSchemaUri = "http://dummy.vendor.example/formula.xsd";

	/**
	 * Created anew by each calculate call, used as the setting's log trace and returned to the
	 * caller.
	 */
	CalculateSession calculateSession;
	ReportSetting reportSetting;

	/**
	 * addedCount grows for each fact mergeFact accepts; lockedCount grows for each output fact
	 * dropped because its matching target fact is locked.
	 */
	private int addedCount;
	private int lockedCount;
	/**
	 * Filled by OutputCaptureContext from the first formula event only, and read by runFormulas
	 * after processing.
	 */
	private XbrlInstance outputInstance;
	private boolean useManualFormulas;
	/**
	 * Created lazily by getFormulaLoader and released by takeFormulaStream(true).
	 */
	private FormulaLinkBuilder formulaLoader;

	/**
	 * Order matters: the instance must be set before aggregateAxisModels, which uses its DTS.
	 * Aggregation runs first because it removes the axis models from the package's model list, so
	 * buildModelFormulaStream sees only the rest. Any Throwable is printed and null returned; the
	 * finally block detaches the log trace on both paths.
	 */
	public Session calculate(ReportSetting setting)
	{
		try
		{
			calculateSession = new CalculateSession(this);
			setting.setLogTrace(calculateSession);
			reportSetting = setting;
			instance = setting.getXbrlInstance();
			this.aggregateAxisModels(setting);
			this.runFormulas(setting);
			return calculateSession;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			setting.setLogTrace(null);
		}
		return null;
	}

	/**
	 * Removes every AxisAggModel from the package's model list in place and hands them to
	 * AxisAggregationProcessor, then records a summary line. It does nothing when formula
	 * calculation is off or no axis model is present.
	 */
	private void aggregateAxisModels(ReportSetting setting)
	{
		FormulaPackage pkg = setting.getFormulaPackage();
		if (!pkg.isFormulaCalculation())
			return;
		List<FormulaModel> models = pkg.getModelPackage().getModels();
		List<AxisAggModel> axisModels = new ArrayList<AxisAggModel>(models.size());
		// Walks backwards so a removal never shifts an index not yet visited. For [A, X1, B, X2],
		// it removes X2 at 3 and then X1 at 1, leaving [A, B], and axisModels holds [X2, X1].
		for (int i = models.size() - 1; i > -1; i--)
		{
			FormulaModel model = models.get(i);
			if (model instanceof AxisAggModel)
			{
				models.remove(model);
				axisModels.add((AxisAggModel) model);
			}
		}
		if (axisModels.size() > 0)
		{
			ProcessContext procCtx = new ProcessContext(instance.getOwnerDTS());
			AxisAggregationProcessor aprocessor = new AxisAggregationProcessor(calculateSession, instance, procCtx);
			aprocessor.aggregateByAxes(axisModels);

			// An empty summary is added when nothing was created, updated or locked; otherwise the
			// summary reports all three counts.
			if (aprocessor.createdCount == 0 && aprocessor.updatedCount == 0 && aprocessor.lockedCount == 0)
			{
				calculateSession.addSummary("");
			}
			else
			{
				StringBuilder sb = new StringBuilder("维度聚合：新增");
				sb.append(aprocessor.createdCount).append("个数据项、 更新");
				sb.append(aprocessor.updatedCount).append("个数据项、锁定未更新").append(aprocessor.lockedCount)
						.append("个数据项。");
				calculateSession.addSummary(sb.toString());
			}
		}
	}

	/**
	 * Stops early when calculation is off or the package is empty. Manual formulas from the
	 * package are appended to this executor's own list, which getManualFormulas creates on first
	 * use.
	 */
	private void runFormulas(ReportSetting setting) throws XMLStreamException, IOException
	{
		FormulaPackage formulaPackage = setting.getFormulaPackage();
		if (!formulaPackage.isFormulaCalculation())
			return;
		if (formulaPackage.isEmpty())
			return;
		if (formulaPackage.getManualFormulas() != null)
			getManualFormulas().addAll(formulaPackage.getManualFormulas());

		TaxonomySet taxonomySet = instance.getOwnerDTS();
		XbrlUrlResolver urlResolver = taxonomySet.getHandlerContext().getXmlResolver();
		// The container schema comes from the classpath beside this class. Its root must hold
		// xsd:annotation/xsd:appinfo, because the lookups below dereference both without a null
		// check.
		InputStream schemaStream = FormulaExecutor.class.getResourceAsStream("container_formula.xsd");
		XdmDocument docSource = new XdmDocument();
		docSource.load(schemaStream);
		schemaStream.close();

		// Only the leading schemaRef elements are read; the first element that is not a SchemaRef
		// ends the loop.
		for (XdmNode child = instance.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (!child.isElement())
				continue;
			if (!(child instanceof SchemaRef))
				break;
			SchemaRef schemaRef = (SchemaRef) child;
			URI uri = schemaRef.resolveUri(schemaRef, schemaRef.getHref());
			IXbrlDocument xbrlDoc = taxonomySet.getDocument(uri);
			if (xbrlDoc instanceof XbrlSchema)
			{
				XbrlSchema schema = (XbrlSchema) xbrlDoc;

				String namespace = schema.getTargetNamespace();
				// Each referenced schema document gets an xsd:import with its target namespace and
				// resolved URI. The root also declares the schema's own prefix for that namespace,
				// so QNames in the linkbases can resolve.
				XdmElement eleImport = docSource.createElement("xsd:import", "http://www.w3.org/2001/XMLSchema");
				eleImport.setAttribute("namespace", schema.getTargetNamespace());
				eleImport.setAttribute("schemaLocation", uri.toASCIIString());
				String prefix = schema.getPrefixOfNamespace(namespace);
				docSource.getDocumentElement().setAttribute("xmlns:" + prefix, namespace);

				docSource.getDocumentElement().appendChild(eleImport);
			}
		}
		XdmElement annotation = docSource.getDocumentElement()
				.element(IQName.create("annotation", "http://www.w3.org/2001/XMLSchema"));
		XdmElement appinfo = annotation.element(IQName.create("appinfo", "http://www.w3.org/2001/XMLSchema"));

		Set<String> uris = new HashSet<String>();

		// getFormulaLoader creates the builder on first use, together with its link for the common
		// formula URI.
		FormulaLinkBuilder linkBuilder = getFormulaLoader();
		Map<String, InputStream> streams = new HashMap<String, InputStream>();
		if (getManualFormulas() != null)
		{
			int index = 0;
			// Each manual source is loaded into the link builder. Its byte stream is also mapped
			// under its numbered URI and referenced from appinfo, and the URI is recorded so the
			// finally block can unmap it.
			for (InputSource manualFormula : getManualFormulas())
			{
				linkBuilder.loadSource(manualFormula);
				String linkUri = manualFormulaPrefix + (++index) + ".xml";
				streams.put(linkUri, manualFormula.getByteStream());
				urlResolver.addFileMapping(linkUri, manualFormula.getByteStream());
				this.addLinkbaseRef(appinfo, linkUri, false);
				uris.add(linkUri);
			}
		}

		// The model linkbase is appended after the manual ones. The common linkbase is prepended
		// so it comes first in appinfo, and taking its stream drops the builder, so the next
		// getFormulaLoader call starts a fresh one.
		InputStream istream = buildModelFormulaStream();
		if (istream != null)
		{
			urlResolver.addFileMapping(modelFormulaUri, istream);
			this.addLinkbaseRef(appinfo, modelFormulaUri, false);
			uris.add(modelFormulaUri);
		}
		if ((istream = this.takeFormulaStream(true)) != null)
		{
			urlResolver.addFileMapping(FormulaExecutor.commonFormulaUri, istream);
			this.addLinkbaseRef(appinfo, FormulaExecutor.commonFormulaUri, true);
			uris.add(FormulaExecutor.commonFormulaUri);
		}

		// The finished schema is serialized to memory and mapped under formulaSchemaUri. Loading
		// that URI then pulls in the imports and every linkbaseRef through the mappings registered
		// above.
		FastByteArrayOutputStream schemaOut = new FastByteArrayOutputStream();
		docSource.save(schemaOut);
		urlResolver.addFileMapping(formulaSchemaUri, schemaOut.getInputStream());
		uris.add(formulaSchemaUri);
		try
		{
			XbrlLoader loader = XbrlLoader.create(taxonomySet);
			loader.load(formulaSchemaUri);
			TaxonomySet dts = loader.getActiveDTS();

			// Suspend the linkbases of the owner DTS that carry formula or custom function definitions
			for (IXbrlDocument doc : taxonomySet.getDocuments())
			{
				// Documents come from the owner DTS, but suspension is applied to the new DTS.
				// Only documents whose root is a Linkbase and which pass hasFormulaDefinitions are
				// suspended.
				if (!doc.getContentType().contains(XbrlContentType.Linkbase))
					continue;
				if (doc instanceof XbrlDocument)
				{
					XbrlDocument linkbaseDoc = (XbrlDocument) doc;
					XdmElement eleRoot = linkbaseDoc.getDocumentElement();
					if (!(eleRoot instanceof Linkbase))
					{
						continue;
					}
					if (this.hasFormulaDefinitions(linkbaseDoc, (Linkbase) eleRoot) == false)
						continue;
					dts.suspendLinkbase(linkbaseDoc);
				}
			}

			// The constructor registers the context as a listener, and the finally block removes
			// it even when processing throws.
			OutputCaptureContext captureContext = new OutputCaptureContext(dts);
			try
			{
				FormulaProcessor processor = new FormulaProcessor(captureContext);
				// Facts are merged only when at least one formula fired and an output instance was
				// captured.
				if (processor.process(this.instance).getFormulaFireCount() > 0 && this.outputInstance != null)
					this.mergeFacts(this.outputInstance);
			}
			finally
			{
				captureContext.getHandlerContext().removeFormulaProcessedListener(captureContext);
			}
		}
		finally
		{
			// Every URI registered above is unmapped by setting its mapping to null, on success or
			// failure.
			for (String uri : uris)
			{
				urlResolver.addFileMapping(uri, (InputStream) null);
			}
		}
	}

	/**
	 * Returns true when the document holds any custom function or custom function implementation.
	 * Otherwise it scans the linkbase's extended links in order and returns true at the first
	 * generic link with a variable set, variable, filter or assertion as a direct child. The first
	 * extended link that is not a GenericLink returns false at once, so later links are not
	 * examined.
	 */
	private boolean hasFormulaDefinitions(XbrlDocument linkbaseDoc, Linkbase linkbase)
	{ // 函数定义或实现
		List<?> tmps = linkbaseDoc.getTypedNodes(XbrlElementType.CustomFunction);
		if (tmps != null && tmps.size() > 0)
			return true;
		tmps = linkbaseDoc.getTypedNodes(XbrlElementType.CustomFunctionImplementation);
		if (tmps != null && tmps.size() > 0)
			return true;

		for (XdmNode child = linkbase.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (!child.isElement())
				continue;
			if (!(child instanceof ExtendedLink))
				continue;
			if (!(child instanceof GenericLink))
				return false;
			XdmElement exlink = (XdmElement) child;
			for (XdmNode subChild = exlink.getFirstChild(); subChild != null; subChild = subChild.getNextSibling())
			{
				if (!subChild.isElement())
					continue;
				if (subChild instanceof VariableSet || subChild instanceof Variable || subChild instanceof Filter
						|| subChild instanceof Assertion)
					return true;
			}
		}
		return false;
	}

	/**
	 * Indexes the target instance's contexts and units and takes its facts grouped by name.
	 * storeFact extends these groups as facts are merged, so each output fact is also checked
	 * against earlier merged ones.
	 */
	private void mergeFacts(XbrlInstance output) // NOSONAR
	{
		if (output == null)
			return;
		InstanceMerger merger = new InstanceMerger();
		merger.targetInstance = this.instance;
		merger.indexContexts();

		Map<QName, List<Fact>> allFacts = this.instance.getAllFacts(true);

		for (Map.Entry<QName, List<Fact>> item : output.getFacts(false).entrySet())
		{
			for (Fact fact : item.getValue())
			{
				if (this.mergeFact(fact, merger, allFacts))
					++this.addedCount;
			}
		}
	}

	/**
	 * Maps the output fact's name, context and unit into the target instance and appends a new
	 * fact. It returns false when the namespace, concept, QName, context or unit cannot be mapped,
	 * or when a matching target fact is kept. Those early returns happen before the append, so
	 * there is nothing to undo.
	 */
	private boolean mergeFact(Fact fact, InstanceMerger m, Map<QName, List<Fact>> allFacts)
	{
		XbrlInstance target = m.targetInstance;
		// The prefix is the one the fact itself declares for its namespace; resolveNamespace uses
		// it only when the target does not declare that namespace.
		String prefix = fact.getPrefixOfNamespace(fact.getNamespaceURI());
		TaxonomySet targetDts = target.getOwnerDTS();
		String namespace = m.resolveNamespace(fact.getNodeName(), prefix);
		if (StringUtils.isEmpty(namespace))
			return false;

		XbrlConcept concept = fact.getConcept();
		XbrlConcept mappedConcept = targetDts.getConcept(fact.getLocalName(), namespace);
		// A concept found under the target namespace must agree on abstractness, content type and
		// period type, or the fact is skipped. A fact whose concept is not found there is skipped.
		if (mappedConcept == null)
			return false;
		// When both lookups yield the same concept object, the three checks below are skipped.
		if (concept != mappedConcept)
		{
			if (concept.isAbstract() != mappedConcept.isAbstract())
				return false;
			if (concept.getContentType() != mappedConcept.getContentType())
				return false;
			if (concept.getPeriodType() != mappedConcept.getPeriodType())
				return false;
		}
		QName qname = m.resolveQName(fact.getNodeName(), fact);
		if (qname == null)
			return false;

		Fact newFact = target.createFact(qname);

		Context context = fact.getContext();
		Unit unit = fact.getUnit();
		if (context != null)
		{
			Context newContext = m.findOrImportContext(context);
			if (newContext == null)
				return false;
			newFact.setContextRef(newContext.getId());
		}
		if (unit != null)
		{
			Unit newUnit = m.findOrImportUnit(unit);
			if (newUnit == null)
				return false;
			newFact.setUnitRef(newUnit.getId());
		}
		String decimals = fact.getDecimals();
		if (!StringUtils.isEmpty(decimals))
		{
			newFact.setDecimals(decimals);
		}
		newFact.setInnerText(fact.getInnerText());
		if (fact.isNil())
			newFact.setNil(true);

		// The fact is appended before the duplicate check, so every rejecting branch below must
		// remove it again.
		target.appendChild(newFact);

		// Duplicates are found by XdtEqual among target facts with the same name. A locked match
		// keeps its value and counts as locked. A nil match takes the new value and the call still
		// returns true. Any other match keeps its value and the call returns false. For example, a
		// nil target fact and an output value of 100 in the same context leave the target holding
		// 100, and addedCount grows by one.
		List<Fact> groupFacts = allFacts.get(newFact.getNodeName());
		if (groupFacts != null)
		{
			for (Fact testFact : groupFacts)
			{
				if (testFact.XdtEqual(newFact))
				{
					if (FactHelper.isLocked(testFact))
					{
						newFact.getParent().removeChild(newFact);
						newFact = null;
						testFact = null;
						++this.lockedCount;
						return false;
					}
					else if (testFact.isNil())
					{
						//update
						testFact.setNil(false);
						testFact.setInnerText(newFact.getInnerText());
						newFact.getParent().removeChild(newFact);
						newFact = null;
						testFact = null;
						break;
					}
					else
					{
						newFact.getParent().removeChild(newFact);
						newFact = null;
						testFact = null;
						return false;
					}
				}
			}
			// Reached with a non-null fact only when no match was found, so only genuinely new
			// facts join the group.
			if (newFact != null)
				this.storeFact(allFacts, newFact);
		}
		else
		{
			this.storeFact(allFacts, newFact);
		}
		// Every accepted fact, including a value written into a nil fact, marks the owner document
		// as modified.
		target.getOwnerDocument().setModified(true);
		return true;
	}

	/**
	 * Appends the fact to its name's group, creating the group on first use.
	 */
	private void storeFact(Map<QName, List<Fact>> allFacts, Fact newFact)
	{
		List<Fact> facts = allFacts.get(newFact.getNodeName());
		if (facts == null)
		{
			facts = new ArrayList<Fact>();
			allFacts.put(newFact.getNodeName(), facts);
		}
		facts.add(newFact);
	}

	/**
	 * Processing context that listens for formula events on its own handler context. It keeps the
	 * first output instance it sees in the enclosing executor.
	 */
	class OutputCaptureContext extends ProcessContext implements FormulaProcessedListener
	{
		public OutputCaptureContext(TaxonomySet dts)
		{
			super(dts);

			this.getHandlerContext().addFormulaProcessedListener(this);
		}

		@Override
		public void event(Object fireup, FormulaProcessedListener.FormulaEventArgs e)
		{
			if (FormulaExecutor.this.outputInstance == null)
				FormulaExecutor.this.outputInstance = e.getOutputInstance();
		}
	}

	class FormulaHandlerContext extends HandlerContext
	{
	}

	/**
	 * Builds a simple xlink linkbaseRef with the linkbase arcrole and the given href. When first
	 * is true it is placed before existing references rather than after them.
	 */
	private void addLinkbaseRef(XdmElement appinfo, String href, boolean first)
	{
		XdmElement linkbaseRef = appinfo.getOwnerDocument()
				.createElement("link", "linkbaseRef", "http://www.xbrl.org/2003/linkbase");
		linkbaseRef.setAttribute("arcrole", "http://www.w3.org/1999/xlink",
				"http://www.w3.org/1999/xlink/properties/linkbase");
		linkbaseRef.setAttribute("href", "http://www.w3.org/1999/xlink", href);
		linkbaseRef.setAttribute("type", "http://www.w3.org/1999/xlink", "simple");
		if (first)
			appinfo.prependChild(linkbaseRef);
		else
			appinfo.appendChild(linkbaseRef);
	}

	/**
	 * Returns null unless manual formulas are enabled and a channel is set; otherwise
	 * FormulaSourceLoader supplies the sources.
	 */
	private List<InputSource> loadManualFormulaSources()
	{
		if (this.useManualFormulas && this.getChannel() != null)
		{
			return new FormulaSourceLoader(this, instance).importXfixFunctions();
		}
		return null;
	}

	/**
	 * Returns the builder's stream, or null when there is no builder. With take set, the builder
	 * is dropped after its stream is produced.
	 */
	private InputStream takeFormulaStream(boolean take)
	{
		if (this.formulaLoader != null)
		{
			InputStream stream = this.formulaLoader.importXfixFunctions();
			if (take)
				this.formulaLoader = null;
			return stream;
		}
		return null;
	}

	FormulaLinkBuilder getFormulaLoader()
	{
		if (this.formulaLoader == null)
		{
			this.formulaLoader = new FormulaLinkBuilder(this, instance);
			this.formulaLoader.createLink(commonFormulaUri);
		}
		return this.formulaLoader;
	}

	/**
	 * Returns null when calculation is off or no models remain. A package holding only axis models
	 * therefore yields no model linkbase, because aggregateAxisModels has already emptied the
	 * list.
	 */
	private InputStream buildModelFormulaStream()
	{
		FormulaPackage pkg = reportSetting.getFormulaPackage();
		if (!pkg.isFormulaCalculation())
			return null;
		if (pkg.getModelPackage().getModels().size() == 0)
			return null;
		FormulaPackageStreamBuilder builder = new FormulaPackageStreamBuilder(this, instance);
		return builder.openPackageStream(pkg);
	}

	ExcelChannel getChannel()
	{
		return channel;
	}

	void setChannel(ExcelChannel value)
	{
		channel = value;
	}

	/**
	 * Never returns null; the list is created on first use and shared with runFormulas.
	 */
	public List<InputSource> getManualFormulas()
	{
		if (manualFormulas == null)
		{
			manualFormulas = new ArrayList<InputSource>();
		}
		return manualFormulas;
	}

	public FormulaModelPackage getModelPackage()
	{
		return modelPackage;
	}

	public void setModelPackage(FormulaModelPackage modelPackage)
	{
		this.modelPackage = modelPackage;
	}

	/**
	 * Marker for one segment or scenario piece of a ContextKey.
	 */
	static interface ContextKeyPart
	{
	}

	/**
	 * Key for a non-explicit-member context element. The hash adds the hashes of its local name
	 * and text, and equality delegates to EqualExtensions.SEqual.
	 */
	static class ElementKey implements ContextKeyPart
	{
		XdmElement element;

		ElementKey(XdmElement ele)
		{
			element = ele;
		}

		@Override
		public int hashCode()
		{
			return element.getLocalName().hashCode() + element.getInnerText().hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ElementKey)
			{
				ElementKey other = (ElementKey) obj;
				if (EqualExtensions.SEqual(this.element, other.element))
					return true;
			}
			return false;
		}
	}

	/**
	 * Key for one explicit member, holding its dimension and member QNames after they are resolved
	 * into target namespaces. The hash uses the member only; equal keys share it, so the hash
	 * stays consistent with equals. compareTo accepts only DimensionMemberKey arguments.
	 */
	static class DimensionMemberKey implements Comparable, ContextKeyPart
	{
		final QName dimension;
		final QName dimensionContent;

		DimensionMemberKey(QName dimension, QName dimensionContent)
		{
			this.dimension = dimension;
			this.dimensionContent = dimensionContent;
		}

		@Override
		public int hashCode()
		{
			return dimensionContent.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if ((obj instanceof DimensionMemberKey)
					&& this.compareKey((DimensionMemberKey) obj) == 0)
				return true;
			return false;
		}

		public int compareKey(DimensionMemberKey other)
		{
			int result = dimension.compareTo(other.dimension);
			if (result == 0)
				result = dimensionContent.compareTo(other.dimensionContent);
			return result;
		}

		@Override
		public int compareTo(Object o)
		{
			return this.compareKey((DimensionMemberKey) o);
		}
	}

	/**
	 * Structural identity of a context: its period strings plus its segment and scenario parts.
	 * Equality ignores part order. The cached hash is a plain sum, which is also
	 * order-independent, so parts must all be added before the key is first hashed or stored in a
	 * map.
	 */
	static class ContextKey
	{
		private int hashCache;
		private String periodStart;
		private String periodEnd;
		private List<ContextKeyPart> keyParts;

		void addKeyPart(ContextKeyPart kpart)
		{
			if (keyParts == null)
				keyParts = new ArrayList<ContextKeyPart>();
			keyParts.add(kpart);
		}

		/**
		 * Aligns an imported context with the key's resolved names. For each explicit member whose
		 * dimension matches a key part by local name, it sets that part's dimension QName. It also
		 * sets the member QName when that local name matches too.
		 */
		void remapDimensions(OpenContextComponent ctxComponent)
		{
			if (ctxComponent == null || keyParts == null)
				return;

			for (XdmElement ele : ctxComponent.elements())
			{
				if (!(ele instanceof ExplicitMember))
					continue;
				ExplicitMember member = (ExplicitMember) ele;
				QName dimension = member.getDimension();
				QName memberContent = member.getDimensionContent();
				for (ContextKeyPart kpart : keyParts)
				{
					if (kpart instanceof DimensionMemberKey)
					{
						DimensionMemberKey dmKey = (DimensionMemberKey) kpart;
						if (dimension.getLocalPart().equals(dmKey.dimension.getLocalPart()))
						{
							member.setDimension(dmKey.dimension);
							if (memberContent.getLocalPart().equals(dmKey.dimensionContent.getLocalPart()))
								member.setDimensionContent(dmKey.dimensionContent);
						}
					}
				}
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.hashCode() != obj.hashCode())
				return false;
			if (!(obj instanceof ContextKey))
				return false;
			ContextKey other = (ContextKey) obj;
			if (!this.periodStart.equals(other.periodStart))
				return false;
			if (!StringUtils.equals(this.periodEnd, other.periodEnd))
				return false;
			int count = (this.keyParts == null) ? 0 : this.keyParts.size();
			int otherCount = (other.keyParts == null) ? 0 : other.keyParts.size();
			if (count != otherCount)
				return false;
			if (count == 0)
				return true;
			// each part must match a distinct, not yet matched part of the other key
			int[] sequence = new int[count];
			// sequence[idx] holds the index of the part of this key that claimed other part idx,
			// or -1 while that part is still free. For [A, B] against [B, A], A claims index 1 and
			// B claims index 0. For [A, A] against [A, B], the second A finds only B free and the
			// keys differ.
			for (int i = 0; i < count; i++)
				sequence[i] = -1;
			for (int seq = 0; seq < count; seq++)
			{
				ContextKeyPart eleA = this.keyParts.get(seq);
				boolean found = false;

				int idx = 0;
				for (idx = 0; idx < count; idx++)
				{
					if (sequence[idx] != -1)
						continue;
					ContextKeyPart eleB = other.keyParts.get(idx);
					if (eleA.equals(eleB))
					{
						sequence[idx] = seq;
						found = true;
						break;
					}
					else
						continue;
				}
				if (!found)
					return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			// A value of 0 means not yet computed, so a key whose hashes sum to 0 is recomputed on
			// each call.
			if (this.hashCache == 0)
			{
				if (!StringUtils.isEmpty(this.periodStart))
					this.hashCache += this.periodStart.hashCode();
				if (!StringUtils.isEmpty(this.periodEnd))
					this.hashCache += this.periodEnd.hashCode();
				if (this.keyParts != null)
				{
					for (ContextKeyPart kpart : this.keyParts)
					{
						if (kpart != null)
							this.hashCache += kpart.hashCode();
					}
				}
			}
			return this.hashCache;
		}
	}

	/**
	 * Copies facts into targetInstance, which must be set before indexContexts. contextsByKey
	 * lists every target context sharing a key. currentContext ends as the last indexed context;
	 * it anchors inserted units and contexts and supplies identifiers for imported contexts.
	 */
	static class InstanceMerger
	{
		XbrlInstance targetInstance;
		private Map<ContextKey, Context[]> contextsByKey = new HashMap<ContextKey, Context[]>();
		private Context currentContext;

		/**
		 * Turns explicit members into DimensionMemberKeys with QNames resolved into target
		 * namespaces, and any other element into an ElementKey. A null component adds nothing and
		 * returns true. It returns false when a QName cannot be resolved. Parts do not record
		 * whether they came from the segment or the scenario.
		 */
		private boolean collectKeyParts(OpenContextComponent ctxComponent, ContextKey key) // NOSONAR
		{
			if (ctxComponent == null)
				return true;
			for (XdmElement child : ctxComponent.elements())
			{
				if (child instanceof ExplicitMember)
				{
					ExplicitMember member = (ExplicitMember) child;
					QName dimension = this.resolveQName(member.getDimension(), member);
					QName dimvalue = this.resolveQName(member.getDimensionContent(), member);
					if (dimension == null || dimvalue == null)
						return false;
					key.addKeyPart(new DimensionMemberKey(dimension, dimvalue));
				}
				else
				{
					key.addKeyPart(new ElementKey(child));
				}
			}
			return true;
		}

		private List<Unit> units = new ArrayList<Unit>();

		/**
		 * Copies the target's units and keys each context by period and parts. The period pair's
		 * key is read as the end and its value as the start. A context whose parts cannot be
		 * resolved is left out of the map but still becomes currentContext.
		 */
		void indexContexts()
		{
			for (Unit unit : (List<Unit>) (List) this.targetInstance.getUnits())
			{
				units.add(unit);
			}
			for (Context context : (List<Context>) (List) this.targetInstance.getContexts())
			{
				this.currentContext = context;
				ContextKey key = new ContextKey();
				Pair period = context.getPeriodDuration();
				key.periodEnd = (String) period.getKey();
				key.periodStart = (String) period.getValue();
				if (!this.collectKeyParts(context.getSegment(), key))
					continue;
				if (!this.collectKeyParts(context.getScenario(), key))
				{
					continue;
				}
				Context[] ctxSet = contextsByKey.get(key);
				if (ctxSet == null)
				{
					ctxSet = new Context[] { context };
					contextsByKey.put(key, ctxSet);
				}
				else
				{
					ctxSet = ArrayUtil.append(ctxSet, context);
					contextsByKey.put(key, ctxSet);
				}
			}
		}

		/**
		 * Reuses the first target unit that is SEqual to the given one. Otherwise it imports a
		 * copy with a free id. Because the counter is appended to the growing id, a taken "u"
		 * becomes "u2" and then "u23". The copy is declared with its measure prefixes, inserted
		 * after currentContext, and removed again if any step throws.
		 */
		Unit findOrImportUnit(Unit unit)
		{
			for (Unit testUnit : units)
			{
				if (testUnit.SEqual(unit))
					return testUnit;
			}
			Unit newUnit = null;
			try
			{
				String unitId = unit.getId();
				int counter = 1;
				while (this.targetInstance.getOwnerDocument().getElementById(unitId) != null)
				{
					counter++;
					unitId = unitId + counter;
				}

				newUnit = (Unit) this.targetInstance.getOwnerDocument().importNode(unit, true);
				newUnit.setId(unitId);
				for (QName numerator : unit.getNumeratorMeasures())
				{
					String prefix = unit.getPrefixOfNamespace(numerator.getNamespaceURI());
					if (!StringUtils.isEmpty(prefix))
						this.targetInstance.setAttribute("xmlns:" + prefix, numerator.getNamespaceURI());
				}
				for (QName denominator : unit.getDenominatorMeasures())
				{
					String prefix = unit.getPrefixOfNamespace(denominator.getNamespaceURI());
					if (!StringUtils.isEmpty(prefix))
						this.targetInstance.setAttribute("xmlns:" + prefix, denominator.getNamespaceURI());
				}
				this.targetInstance.insertAfter(newUnit, this.currentContext);
				XbrlHelper.removeRedundanceNamespaceDecl(newUnit);
				units.add(newUnit);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (newUnit != null)
					this.targetInstance.removeChild(newUnit);
				return null;
			}
			return newUnit;
		}

		/**
		 * Reuses a target context only when exactly one indexed context has the same key; with
		 * none or several, it imports a copy. The id is made unique like unit ids. The copy is
		 * refused when the target has no contexts. The key is then remapped to the new context
		 * alone, so later identical contexts reuse it.
		 */
		Context findOrImportContext(Context context)
		{
			ContextKey key = new ContextKey();
			Pair period = context.getPeriodDuration();
			key.periodEnd = (String) period.getKey();
			key.periodStart = (String) period.getValue();
			if (!this.collectKeyParts(context.getSegment(), key))
				return null;
			if (!this.collectKeyParts(context.getScenario(), key))
				return null;
			Context[] ctxSet = contextsByKey.get(key);
			if (ctxSet != null && ctxSet.length == 1)
				return ctxSet[0];

			Context newContext = null;

			String ctxId = context.getId();
			int counter = 1;
			while (this.targetInstance.getOwnerDocument().getElementById(ctxId) != null)
			{
				counter++;
				ctxId = ctxId + counter;
			}

			try
			{
				if (this.currentContext == null)
					return null;

				newContext = (Context) this.targetInstance.getOwnerDocument().importNode(context, true);
				newContext.setId(ctxId);
				this.targetInstance.insertBefore(newContext, this.currentContext);
				// take the entity identifier from a context of the target instance
				Identifier identifier = newContext.getEntity().getIdentifier();
				identifier.setScheme(this.currentContext.getIdentifierScheme());
				identifier.setIdentifierValue(this.currentContext.getIdentifierValue());

				// Member QNames in the copy still use the source namespaces until they are
				// remapped here to the key's resolved names.
				key.remapDimensions(newContext.getSegment());
				key.remapDimensions(newContext.getScenario());

				contextsByKey.put(key, new Context[] { newContext });
				XbrlHelper.removeRedundanceNamespaceDecl(newContext);
				return newContext;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (newContext != null)
					this.targetInstance.removeChild(newContext);
				return null;
			}
		}

		/**
		 * Resolves the QName's namespace using the prefix the element declares for it. It returns
		 * the same QName when the namespace is unchanged, a new QName with the same local part in
		 * the target namespace otherwise, and null when nothing resolves.
		 */
		QName resolveQName(QName qname, XdmElement context)
		{
			String qnamespace = qname.getNamespaceURI();
			String prefix = context.getNamespacePrefix(qnamespace);
			String namespace = this.resolveNamespace(qname, prefix);
			if (namespace == null)
				return null;
			if (qnamespace.equals(namespace))
				return qname;
			return context.getOwnerDocument().createQName(namespace, qname.getLocalPart());
		}

		private Set<String> namespaceUris = new HashSet<String>();

		/**
		 * The target's declared namespaces are collected on the first call, and again on later
		 * calls while the set is still empty. A namespace the target declares is kept as it is.
		 * Otherwise the prefix decides: a fact in namespace X with prefix "p" maps to Y when the
		 * target binds "p" to Y.
		 */
		String resolveNamespace(QName qname, String prefix)
		{
			String namespace = qname.getNamespaceURI();
			if (this.namespaceUris.size() == 0)
			{
				NamespaceContext nsContext = new NamespaceContext();
				this.targetInstance.addNamespacesTo(nsContext);
				int size = nsContext.size();
				for (int i = 0; i < size; i++)
				{
					namespaceUris.add(nsContext.getNamespaceURI(i));
				}
			}
			if (!namespaceUris.contains(namespace))
			{
				// fall back to the prefix, first in the instance, then in its DTS
				namespace = this.targetInstance.getNamespaceOfPrefix(prefix);
				if (StringUtils.isEmpty(namespace))
					namespace = this.targetInstance.getOwnerDTS().getNamespaceOfPrefix(prefix);

				if (StringUtils.isEmpty(namespace))
					return null;
			}
			return namespace;
		}
	}
}
