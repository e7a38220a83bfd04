/*
 * Converts between Excel workbooks and XBRL instances, holding the workbooks together with their
 * template, mapping and taxonomy set. buildExcel fills each workbook from an instance through
 * ExcelBuilder and writes it, rewriting the saved package when tables or custom parts are
 * involved. saveAsXbrl and validateReportAsync go the other way: each picks a template for the
 * workbook being handled, then buildXbrl loads the taxonomy if needed, prepares an instance and an
 * XbrlBuilder, and processInstance saves and optionally validates the result. The fields template,
 * templateMapping and taxonomySet are shared state that these calls overwrite as they move from
 * workbook to workbook.
 */
package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.formula.FormulaContext;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.conformance.statistic.TaxonomyTree;
import net.obsavex.xbrl.excel.template.OccType;
import net.obsavex.xbrl.excel.template.XmtBidirectional;
import net.obsavex.xbrl.excel.template.XmtContexts;
import net.obsavex.xbrl.excel.template.XmtDts;
import net.obsavex.xbrl.excel.template.XmtFile;
import net.obsavex.xbrl.excel.template.XmtOcc;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.XdmHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Workbook;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.io.StorageGate;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.compression.FlatEntry;
import system.io.compression.ZipStream;
import system.lang.CLRString;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;
import system.qizx.api.Node;

public class ExcelReport implements IReport
{
	public ExcelReport()
	{

	}

	/**
	 * Starts with a template but no workbooks; the template workbook and mapping stay null until
	 * setActiveWorkbook assigns them.
	 */
	public ExcelReport(XmtTemplate template)
	{
		this.template = template;
	}

	public ExcelReport(XmtTemplate template, Workbook templateWorkbook, WorkbookMapping templateMapping)
	{
		this.template = template;
		this.templateWorkbook = templateWorkbook;
		this.templateMapping = templateMapping;
	}

	// official files of active DTS entries first, then any official or existing local file
	String findOfficialDtsPath()
	{
		// With no template there is nothing to search and the empty string is returned, which
		// loadTaxonomy treats as nothing to load.
		if (this.template != null)
		{
			for (XmtDts dts : this.template.getInstance().getAllDts())
			{
				// First pass: only DTS entries marked active, and only their official file
				// references.
				if (!dts.active)
					continue;
				for (XmtFile file : dts.getFiles())
				{
					if (!StringUtils.isEmpty(file.officialFile))
						return file.officialFile;
				}
			}

			// Second pass over every DTS, active or not: a file's official reference wins;
			// otherwise its local path is returned only if that file exists on disk.
			for (XmtDts dts : this.template.getInstance().getAllDts())
			{
				for (XmtFile file : dts.getFiles())
				{
					if (!StringUtils.isEmpty(file.officialFile))
						return file.officialFile;
					if (!StringUtils.isEmpty(file.localFile))
					{
						File f1 = new File(file.localFile);
						if (f1.exists())
							return file.localFile;
					}
				}
			}

		}
		return "";
	}

	String getReservedPath()
	{
		return null;
	}

	public void save()
	{
	}

	/**
	 * Template currently in use; buildExcel, buildXbrl and the validation loop replace it per
	 * workbook, so its value depends on the last workbook handled.
	 */
	private XmtTemplate template;

	@Override
	public XmtTemplate getTemplate()
	{
		// Lazily adopts the first workbook's template through setActiveWorkbook; stays null when
		// there are no workbooks or that workbook has no template.
		if (this.template == null)
		{
			if (getWorkbooks() != null && getWorkbooks().size() > 0)
				this.setActiveWorkbook(getWorkbooks().get(0));
			return this.template;
		}
		return this.template;
	}

	public void setTemplate(XmtTemplate value)
	{
		this.template = value;
	}

	/**
	 * Workbook and mapping that belong to the active template, assigned together with it by
	 * setActiveWorkbook.
	 */
	private Workbook templateWorkbook;

	private WorkbookMapping templateMapping;

	public void setActiveWorkbook(WorkbookFile workbook)
	{
		this.activeWorkbook = workbook;
		if (getWorkbooks() != null && getWorkbooks().size() > 0)
		{
			// Matches by identity, not equals; a workbook not in the list becomes active but
			// leaves template, mapping and template workbook unchanged.
			for (WorkbookFile file : getWorkbooks())
			{
				if (file == workbook)
				{
					this.template = file.getTemplate();
					this.templateMapping = file.getMapping();
					// Falls back to the filled workbook when the file carries no separate template
					// workbook.
					this.templateWorkbook = file.getTemplateWorkbook() != null ? file.getTemplateWorkbook() : file.getWorkbook();
				}
			}
		}
	}

	/**
	 * Substring match on the file name, so the first workbook whose name contains code wins; null
	 * when none matches.
	 */
	public XmtTemplate getTemplate(String code)
	{
		for (WorkbookFile workbook : this.getWorkbooks())
		{
			if (workbook.getFileName().contains(code))
				return workbook.getTemplate();
		}
		return null;
	}

	public Workbook getTemplateWorkbook()
	{
		return templateWorkbook;
	}

	public WorkbookMapping getTemplateMapping()
	{
		return templateMapping;
	}

	@SuppressWarnings("unused")
	private void createNewTemplate()
	{
		this.template = new XmtTemplate(null);
		this.template.setGuid(UUID.randomUUID().toString());
		this.template.setTitle("新建模板");
		this.template.setReportMonthDay("-12-31");
	}

	/**
	 * Taxonomy set used for lookups; loadTaxonomy fills it, and buildXbrl and buildExcel replace
	 * it with the owner DTS of the instance they work on.
	 */
	private TaxonomySet taxonomySet;

	@Override
	public TaxonomySet getTaxonomySet()
	{
		return this.taxonomySet;
	}

	@Override
	public void setTaxonomySet(TaxonomySet value)
	{
		this.taxonomySet = value;
	}

	private WorkbookFile activeWorkbook;

	/**
	 * Created on first access by getWorkbooks; the first entry is treated as the main workbook by
	 * buildXbrl and applyBidiStockCode.
	 */
	private List<WorkbookFile> workbooks;

	/**
	 * Together with formulaBasePath, enables loading template-formula.xml from that folder in
	 * loadTaxonomy.
	 */
	private boolean useTemplateFormula;

	private String formulaBasePath;

	public List<WorkbookFile> getWorkbooks()
	{
		if (this.workbooks == null)
			this.workbooks = new ArrayList<WorkbookFile>();
		return workbooks;
	}

	/**
	 * Unlike getWorkbooks this does not create the list; it uses the same substring match as
	 * getTemplate(String).
	 */
	public WorkbookFile getWorkbook(String fileName)
	{
		if (this.workbooks == null)
			return null;
		for (WorkbookFile workbook : workbooks)
		{
			if (workbook.getFileName().contains(fileName))
				return workbook;
		}
		return null;
	}

	public void addWorkbook(WorkbookFile workbook)
	{
		// Null workbooks are ignored.
		if (workbook != null)
			this.getWorkbooks().add(workbook);
	}

	private ReportSetting reportSetting;

	public void setReportSetting(ReportSetting value)
	{
		this.reportSetting = value;
	}

	@Override
	public ReportSetting getReportSetting()
	{
		return reportSetting;
	}

	public Workbook buildExcel(XbrlInstance instance, StreamResult targetStream) throws IOException
	{
		// The instance's owner DTS becomes the taxonomy set; with no instance or no DTS nothing is
		// built and null is returned.
		this.taxonomySet = instance != null ? instance.getOwnerDTS() : null;

		if (this.getTaxonomySet() == null)
			return null;

		// A template not flagged as dimensional is still treated as one when any non-XDT file of
		// its DTS entries has the xbrldi namespace; the flag is then stored on the template.
		boolean dimensional = this.template.isDimensional();
		if (!dimensional)
		{
			for (XmtDts ptsInfo : this.template.getInstance().getAllDts())
			{
				for (XmtFile fileInfo : ptsInfo.getNonXdtFiles())
				{
					if ("http://xbrl.org/2006/xbrldi".equals(fileInfo.namespaceURI))
					{
						dimensional = true;
						this.template.setDimensional(true);
						break;
					}
				}
				if (dimensional)
					break;
			}
		}

		ExcelBuilder builder = new ExcelBuilder(this, instance);
		builder.setReportSetting(this.reportSetting);
		XmtContexts contexts = this.template.getInstance().getContexts();
		if (reportSetting != null)
			contexts.setReportSetting(reportSetting);

		// Contexts receive the report setting and dates are calculated before company, scheme,
		// period and currency are copied into the builder.
		this.template.calculateDates();
		builder.setDefaultIdentifier(contexts.company);
		builder.setDefaultScheme(contexts.scheme);
		builder.setPeriodEndDate(contexts.reportEndDate);
		builder.setPeriodStartDate(contexts.reportStartDate);
		builder.setDefaultCurrencyCode(contexts.getCurrencyCode());

		Workbook wb = null;
		// Each workbook is built and written in turn; the returned Workbook is the last one built.
		for (WorkbookFile workbook : this.getWorkbooks())
		{
			builder.buildWorkbook(workbook);
			wb = workbook.getWorkbook();

			// Optional full recalculation through POI, so formula cells hold computed values
			// before saving.
			if (reportSetting.isNeedFormulaEvaluator())
			{
				FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();
				fe.evaluateAll();
			}

			if (reportSetting.isExportPresentationTree() && wb != null)
				TaxonomyTree.export(wb, instance.getOwnerDTS());
			int partCount = 0;
			try
			{
				// Count of custom parts removed; any failure is printed and treated as zero
				// removed.
				partCount = ExcelBridge.removeCustomParts(wb, workbook.getMapping());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			// Nothing is written for the 2003 format or without a target stream.
			if (!reportSetting.isSaveAsXl2003() && targetStream != null)
			{
				// A plain POI write suffices when no parts were removed and the builder recorded
				// no table row counts; otherwise the package is rewritten.
				if (partCount <= 0 && builder.getTableRefs().size() == 0)
					workbook.getWorkbook().write(targetStream.getOutputStream());
				else
				{
					writeWorkbookWithTables(workbook.getWorkbook(), targetStream, builder);
				}

				try
				{
					// Name of the JAR that loaded the Workbook class, checked for a marker in its
					// name.
					String cs = IOHelper.getFileName(workbook.getWorkbook().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm());
					// Only an in-memory FastByteArrayOutputStream can be re-read and rewritten
					// here.
					if (cs.contains("3.12") && targetStream.getOutputStream() instanceof FastByteArrayOutputStream)
					{
						List<FlatEntry> entries_fixed = new ArrayList<>();

						FastByteArrayOutputStream fos = (FastByteArrayOutputStream) targetStream.getOutputStream();
						ZipStream zip = new ZipStream(IOHelper.toBytes(fos.getInputStream()));
						// For the content-types part and every .rels part whose root tag appears
						// without attributes, a copy is made with the standard OPC namespace
						// declared on the root; replaceOnce touches only the first occurrence.
						for (String en : (Collection<String>) (Collection) zip.getEntries())
						{
							if (en.equals("[Content_Types].xml"))
							{
								String s = IOHelper.toString(zip.getEntry(en));
								if (s.contains("<Types>"))
								{
									String s2 = StringUtils.replaceOnce(s, "<Types>", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
									FlatEntry fl = new FlatEntry(en, new FastByteArrayInputStream(s2.getBytes("UTF-8")));
									entries_fixed.add(fl);
								}
							}
							else if (en.endsWith(".rels"))
							{
								String s = IOHelper.toString(zip.getEntry(en));
								if (s.contains("<Relationships>"))
								{
									String s2 = StringUtils.replaceOnce(s, "<Relationships>", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
									FlatEntry fl = new FlatEntry(en, new FastByteArrayInputStream(s2.getBytes("UTF-8")));
									entries_fixed.add(fl);
								}
							}
						}
						// Changed parts replace the originals, the stream is cleared and the whole
						// rebuilt package is written back; with no changes the stream is left as
						// it was.
						if (entries_fixed.size() > 0)
						{
							zip.putEntries(entries_fixed);
							fos = (FastByteArrayOutputStream) targetStream.getOutputStream();
							fos.reset();
							fos.write(zip.toByteArray());
						}
					}
				}
				catch (Throwable t)
				{
					// Errors here are printed and the package already written stays in the stream.
					t.printStackTrace();
				}
			}
		}

		return wb;
	}

	/**
	 * Writes the workbook to memory, edits the zipped package and copies the result to the target
	 * stream.
	 */
	private void writeWorkbookWithTables(Workbook workbook, StreamResult targetStream, ExcelBuilder builder) throws IOException
	{
		List<FlatEntry> entries = new ArrayList<FlatEntry>();
		FastByteArrayOutputStream output = new FastByteArrayOutputStream();
		try
		{
			workbook.write(output);
			ZipStream zip = new ZipStream(output.toByteArray());
			for (String en : (Collection<String>) (Collection) zip.getEntries())
			{
				// Only xl/workbook.xml is edited in this loop, and the loop stops after it.
				if (!en.equals("xl/workbook.xml"))
					continue;
				XdmDocument workbookXml = new XdmDocument();
				workbookXml.load(zip.getEntry(en));
				XdmElement defineName = XdmHelper.element(workbookXml.getDocumentElement(), "definedNames");
				if (defineName != null)
				{
					// next is read before any removal so unlinking the current node does not end
					// the walk.
					for (XdmNode child = defineName.getFirstChild(); child != null;)
					{
						XdmNode next = child.getNextSibling();
						if (child.isElement())
						{
							XdmElement e = (XdmElement) child;
							String name = e.getAttributeValue("name");
							// Defined names starting with _GBC are dropped; the edited
							// workbook.xml is queued even if none matched, as long as definedNames
							// exists.
							if (name != null && name.startsWith("_GBC"))
								defineName.removeChild(e);
						}
						child = next;
					}
					FlatEntry fl = new FlatEntry(en, new FastByteArrayInputStream(workbookXml.getOuterXml().getBytes("UTF-8")));
					entries.add(fl);
				}
				break;
			}

			// Each table name recorded by the builder is compared, case-insensitively and with a
			// TableName: prefix, against the name attribute of every part under xl/tables/.
			for (String tableName : builder.getTableRefs().keySet())
			{
				for (String tn : (Collection<String>) (Collection) zip.getEntries())
				{
					if (tn.startsWith("xl/tables/"))
					{
						XdmDocument tableXml = new XdmDocument();
						tableXml.load(zip.getEntry(tn));
						XdmElement de = tableXml.getDocumentElement();
						if (StringUtils.equalsIgnoreCase("TableName:" + de.getAttributeValue("name"), tableName))
						{
							// ref is a range such as A1:D5; its end row grows by the recorded
							// count minus one. Example: count 3 gives 5 + 3 - 1 = 7, so the range
							// becomes A1:D7.
							String[] refAttrs = de.getAttributeValue("ref").split(":");
							String srcRef = refAttrs[1].replaceAll("[^\\d]", "");
							String refHead = refAttrs[1].replaceAll("\\d+", "");
							int newRefRow = Integer.valueOf(srcRef).intValue() + builder.getTableRefs().get(tableName).intValue() - 1;
							String newRef = refAttrs[0] + ":" + refHead + newRefRow;
							de.setAttribute("ref", newRef);
							// The same new range is written on the table element's first child,
							// which is cast to an element.
							XdmElement child = (XdmElement) de.getFirstChild();
							child.setAttribute("ref", newRef);
							FlatEntry fl = new FlatEntry(tn, new FastByteArrayInputStream(tableXml.getOuterXml().getBytes("UTF-8")));
							entries.add(fl);
						}
					}
				}
			}
			// Queued parts replace their originals before copying; both branches copy the
			// in-memory package to the target.
			if (entries.size() > 0)
			{
				zip.putEntries(entries);
				output.reset();
				output.write(zip.toByteArray());
				output.writeTo(targetStream.getOutputStream());
			}
			else
				output.writeTo(targetStream.getOutputStream());
		}
		catch (Exception e)
		{
			// On any failure during the edit the workbook is written straight to the target stream
			// without edits.
			workbook.write(targetStream.getOutputStream());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				output.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds a namespace-to-prefix entry for the prefix of a QName such as p:Name. A QName without a
	 * colon is ignored, as is a prefix already among the map's values. The instance's own
	 * declaration is preferred; otherwise the DTS is asked, and a namespace found there is also
	 * declared on the instance as an xmlns attribute. A prefix neither knows stays unregistered.
	 */
	private void registerPrefixNamespace(TaxonomySet dts, XbrlInstance inst, String qname, Map<String, String> prefixes)
	{
		int pos = qname.indexOf(':');
		if (pos != -1)
		{
			String pre = qname.substring(0, pos);
			if (!prefixes.containsValue(pre))
			{
				String ns = inst.getNamespaceOfPrefix(pre);
				if (ns == null)
				{
					ns = dts.getNamespaceOfPrefix(pre);
					if (ns != null)
					{
						prefixes.put(ns, pre);
						inst.setAttribute("xmlns:" + pre, ns);
					}
				}
				else
					prefixes.put(ns, pre);
			}
		}
	}

	/**
	 * Returns null when there are no workbooks. In single-set mode only the first workbook is
	 * passed and buildXbrl then folds every workbook into one builder; otherwise each workbook
	 * gets its own build and the last non-null builder is returned.
	 */
	public XbrlBuilder saveAsXbrl(boolean instanceIdIsAny, XbrlInstance sourceInstance)
	{
		XbrlBuilder rv = null;
		XbrlBuilder tempRv = null;
		if (getWorkbooks() == null || getWorkbooks().size() == 0)
			return null;

		if (this.getReportSetting().isAsSingleSet())
		{
			WorkbookFile workbookFile = getWorkbooks().get(0);
			XmtTemplate template = workbookFile.getTemplate();
			// The workbook's own template is used only if it carries a report end date; otherwise
			// getTemplate() keeps or adopts the current one.
			if (template != null && !StringUtils.isEmpty(template.getInstance().getContexts().reportEndDate))
				this.template = template;
			else
				this.template = getTemplate();
			tempRv = buildXbrl(workbookFile, instanceIdIsAny, sourceInstance, null);
			if (tempRv != null)
			{
				rv = tempRv;
				// Mapping preparation for formulas runs once per successful build when enabled.
				if (this.getReportSetting().isBuildFormula())
				{
					rv.prepareMapping();
				}
			}
		}
		else
		{
			for (WorkbookFile workbookFile : getWorkbooks())
			{
				XmtTemplate template = workbookFile.getTemplate();
				if (template != null && !StringUtils.isEmpty(template.getInstance().getContexts().reportEndDate))
					this.template = template;
				else
					this.template = getTemplate();
				tempRv = buildXbrl(workbookFile, instanceIdIsAny, sourceInstance, null);

				if (tempRv != null)
				{
					rv = tempRv;
					if (this.getReportSetting().isBuildFormula())
					{
						rv.prepareMapping();
					}
				}
			}
		}
		return rv;
	}

	/**
	 * Guards validateReportAsync against re-entry; reset in finally so a failure does not leave it
	 * set.
	 */
	private boolean validating;

	public ExcelProcessContext validateReportAsync(ExcelProcessContext wctx)
	{
		// A call while validation is running returns the context unchanged.
		if (this.validating)
		{
			return wctx;
		}
		try
		{
			this.validating = true;
			if (this.getWorkbooks().size() > 0)
			{
				for (WorkbookFile workbookFile : getWorkbooks())
				{
					wctx.getValidateResult().setReport(this);
					XmtTemplate template = workbookFile.getTemplate();
					if (template != null && !StringUtils.isEmpty(template.getInstance().getContexts().reportEndDate))
						this.template = template;
					else
						this.template = getTemplate();
					// The context's own instance is passed and instanceIdIsAny is true; errors
					// land in wctx's validate result.
					XbrlBuilder builder = buildXbrl(workbookFile, true, wctx.getInstance(), wctx);
					if (builder != null && this.getReportSetting().isBuildFormula())
					{
						builder.prepareMapping();
					}
				}
			}
			else
			{
				// With no workbooks a warning is recorded instead of failing.
				XbrlMessage err = new XbrlMessage();
				err.setLevel(MsgLevel.Warning);
				err.setMessage("未发现需要验证的Excel文档！");
				wctx.getValidateResult().addError(err, null);
			}
		}
		catch (Throwable t)
		{
			// Any throwable becomes a fatal message carrying its text, so the caller still gets
			// wctx back.
			t.printStackTrace();
			XbrlMessage err = new XbrlMessage();
			err.setLevel(MsgLevel.Fatal);
			err.setMessage("验证异常：" + t.getMessage());
			wctx.getValidateResult().addError(err, null);
		}
		finally
		{
			this.validating = false;
		}
		return wctx;
	}

	/**
	 * Resolves the taxonomy set in order: the cache manager's entry for the official DTS URL, then
	 * the context's official set, which overrides a cached one, then a fresh load.
	 */
	private void loadTaxonomy(WorkbookFile file, ExcelProcessContext processContext)
	{
		String dtsUrl = this.findOfficialDtsPath();
		// No official or existing local DTS path means nothing is loaded.
		if (StringUtils.isEmpty(dtsUrl))
			return;

		TaxonomySet dts = null;
		CacheManager cm = null;
		cm = processContext.getCacheManager();
		if (cm != null)
		{
			cm = processContext.getCacheManager();
			dts = cm.getTaxonomySet(dtsUrl);
			if (dts != null)
				setTaxonomySet(dts);
		}

		if (processContext.getOfficalTaxonomySet() != null)
		{
			setTaxonomySet(processContext.getOfficalTaxonomySet());
		}

		// Loads only when neither the cache nor the context supplied a set.
		if (this.getTaxonomySet() == null)
		{
			dtsUrl = dtsUrl.intern();
			XbrlLoader loader = new XbrlLoader();
			loader.getHandlerContext().getOptions().setTraceLoading(false);
			loader.getHandlerContext().setDefaultLang("zh-CN");

			// Presentation and reference linkbases are skipped and attribute nodes kept minimal to
			// speed up loading.
			EnumSet<AccelerateType> options = loader.getHandlerContext().getOptions().getAccelerateType();
			options.add(AccelerateType.NoPresentationLinkLoading);
			options.add(AccelerateType.NoReferenceLinkeLoading);
			options.add(AccelerateType.MiniAttributeNodes);
			loader.getHandlerContext().getOptions().setAccelerateType(options);

			// A cache home from the server's running parameters replaces the resolver's cache base
			// when set and different.
			if (processContext != null && processContext.getServerContext() != null && processContext.getServerContext().getRunningParams() != null)
			{
				String cb = processContext.getServerContext().getRunningParams().getXbrlCacheHome();
				String cb2 = loader.getHandlerContext().getXmlResolver().getCacheBase();
				if (!StringUtils.isEmpty(cb) && !cb.equals(cb2))
					loader.getHandlerContext().getXmlResolver().setCacheBase(cb);
			}

			loader.load(dtsUrl);

			dts = loader.getActiveDTS();
			this.setTaxonomySet(dts);
			// Shared through the cache manager when one exists, otherwise stored on the process
			// context for later calls.
			if (cm != null)
				cm.cacheTaxonomySet(dtsUrl, dts);
			else
				processContext.setOfficalTaxonomySet(dts);
			try
			{
				// Documents are shrunk after loading; failures are printed and the loaded set is
				// kept.
				for (IXbrlDocument doc : dts.getDocuments())
				{
					doc.shrink();
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

		}

		// Second stage: with template formulas enabled and template-formula.xml present under
		// formulaBasePath, the DTS is reloaded with that formula file added.
		if (dts != null && useTemplateFormula && !StringUtils.isEmpty(formulaBasePath))
		{
			File localFx = new File(StorageGate.makePath(formulaBasePath, "template-formula.xml"));
			if (!localFx.exists())
				return;
			processContext.setUsingTemplateFormula(true);
			XmtTemplate prod = this.getTemplate();
			// A virtual URL made of this base, the template's relative path with backslashes
			// turned to slashes, and template-formula.xml names the formula file. Example: path
			// a\b gives base + a/b/template-formula.xml.
			String path = "http://www.formula-templates.example/";
			String templatePath = prod.getReportTemplatePath();
			if (StringUtils.isEmpty(templatePath))
				templatePath = processContext.getTemplateRelativePath();
			if (templatePath == null)
				templatePath = "";
			path = path + StringUtils.replace(templatePath, "\\", "/") + "/template-formula.xml";

			// A set already cached under the virtual URL is reused and loading stops here.
			if (cm != null)
			{
				cm = processContext.getCacheManager();
				TaxonomySet tsmTaxonomySet = cm.getTaxonomySet(path);
				if (tsmTaxonomySet != null)
				{
					this.setTaxonomySet(tsmTaxonomySet);
					processContext.setOfficalTaxonomySet(tsmTaxonomySet);
					return;
				}
			}

			// The new loader starts from the DTS already loaded.
			XbrlLoader loader = XbrlLoader.create(dts);
			try
			{
				EnumSet<AccelerateType> options = loader.getHandlerContext().getOptions().getAccelerateType();
				options.add(AccelerateType.NoPresentationLinkLoading);
				options.add(AccelerateType.NoReferenceLinkeLoading);
				options.add(AccelerateType.MiniAttributeNodes);

				XbrlUrlResolver resolver = loader.getHandlerContext().getXmlResolver();
				resolver.addFileMapping(path, localFx.getCanonicalPath());
				URI uri = new URI(path);
				// Both the raw and ASCII-encoded forms of the URL are mapped to the local file, so
				// either spelling resolves.
				resolver.addFileMapping(uri.toASCIIString(), localFx.getCanonicalPath());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			// Loads the official DTS plus the xfix extension and the formula file.
			loader.load(dtsUrl, new String[] { "http://www.xbrl.org/2014/extension/xfix-2014-12-31.xml", path });
			final TaxonomySet dts2 = loader.getActiveDTS();
			// The formula context built during loading, if any, is attached to the new set.
			FormulaContext fctx = dts2.getProcessContext().formula();
			if (fctx != null)
				dts2.setFormulaContext(fctx);
			this.setTaxonomySet(dts2);
			if (cm != null)
				cm.cacheTaxonomySet(path, dts2);
			else
				processContext.setOfficalTaxonomySet(dts2);
			try
			{
				for (IXbrlDocument doc : dts2.getDocuments())
				{
					doc.shrink();
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

		}
	}

	/**
	 * Result sink of the current build, taken from the process context in buildXbrl and shared
	 * with the builder.
	 */
	private ValidateResult validateResult;

	private XbrlBuilder buildXbrl(WorkbookFile currentWorkbook, boolean instanceIdIsAny, XbrlInstance instance, ExcelProcessContext processContext)
	{
		// Without a context, one is made with instance and formula validation off, so
		// processInstance only saves.
		if (processContext == null)
		{
			processContext = new ExcelProcessContext();
			processContext.setValidateInstance(false);
			processContext.setValidateFormula(false);
		}
		boolean isMainFile = currentWorkbook == this.getWorkbooks().get(0);
		// Falls back to the first workbook's template and mapping when none is set.
		if (this.template == null && this.getWorkbooks().size() != 0)
		{
			WorkbookFile firstWorkbook = this.getWorkbooks().get(0);
			this.template = firstWorkbook.getTemplate();
			this.templateMapping = firstWorkbook.getMapping();
		}

		// Taxonomy loading is driven by the template's DTS; a set left on the context earlier is
		// the last fallback.
		if (this.getTaxonomySet() == null)
			this.loadTaxonomy(this.getWorkbooks().get(0), processContext);
		if (this.getTaxonomySet() == null && processContext.getOfficalTaxonomySet() != null)
			this.setTaxonomySet(processContext.getOfficalTaxonomySet());

		// A missing template or taxonomy ends the build with a fatal error and a stop message on
		// the validate result, returning null.
		if (this.template == null)
		{
			XbrlMessage err = new XbrlMessage("OpenXml", "程序异常未能找到模板信息！", MsgLevel.Fatal, null);
			processContext.getValidateResult().addError(err, null);
			processContext.getValidateResult().setStopMessage("程序异常未能找到模板信息！");
			return null;
		}

		if (this.getTaxonomySet() == null)
		{
			XbrlMessage err = new XbrlMessage("OpenXml", "程序异常未能正确加载分类标准！", MsgLevel.Fatal, null);
			processContext.getValidateResult().addError(err, null);
			processContext.getValidateResult().setStopMessage("请先加载分类标准，然后提取XBRL实例文档！");
			return null;
		}

		this.template.calculateDates();
		this.validateResult = processContext.getValidateResult();
		// reportSetting is required here, since its unit plugin is read directly.
		XbrlBuilder builder = new XbrlBuilder(this, instance);
		builder.setUnitsPlugin(this.reportSetting.getUnitPlugin());
		builder.setReportSetting(this.reportSetting);
		XmtContexts contexts = this.template.getInstance().getContexts();
		if (reportSetting != null)
		{
			contexts.setReportSetting(reportSetting);
			builder.setSheetNames(reportSetting.getSheetNames());
		}
		builder.processContext = processContext;
		builder.serverContext = processContext.getServerContext();
		builder.validateResult = this.validateResult;
		builder.template = this.template;

		builder.setDefaultIdentifier(contexts.company);
		builder.setDefaultScheme(contexts.scheme);
		builder.setPeriodEndDate(contexts.reportEndDate);
		builder.setPeriodStartDate(contexts.reportStartDate);
		builder.setDefaultCurrencyCode(contexts.getCurrencyCode());
		builder.setUnitsPlugin(this.reportSetting.getUnitPlugin());

		final String defInstPath = "http://zip.local/instance";
		ExtendBuilder extendBuilder = null;

		// Runs before the default file name below is composed from the contexts.
		applyBidiStockCode(builder);
		StringBuilder defaultFileName = new StringBuilder();
		String tmpFileName = defaultFileName.toString();

		// Default name: CN_, entity identifier, optional .scheme code, report type, end date,
		// optional trimmed detail code, then .xml. Example: identifier 123456, SSE scheme without
		// a registered code, report type A and end date E give CN_123456.SS_A_E.xml.
		defaultFileName.append("CN_");
		defaultFileName.append(contexts.getEntityIdentifier());

		String schemeCode = this.template.getInstance().getSchemes().getSchemeCode(contexts.scheme);
		// The SSE scheme URL falls back to SS when the template's scheme list has no code for it.
		if (StringUtils.isEmpty(schemeCode) && StringUtils.equals(contexts.scheme, "http://www.sse.com.cn"))
			schemeCode = "SS";

		if (!StringUtils.isEmpty(schemeCode))
		{
			defaultFileName.append('.').append(schemeCode);
		}
		defaultFileName.append('_').append(this.template.getReportType());
		defaultFileName.append('_').append(contexts.reportEndDate);
		if (!StringUtils.isEmpty(this.template.getDetailCodeTitle()))
		{
			String detailCode = this.template.getInstance().getContexts().getDetailCode();
			defaultFileName.append('_').append(CLRString.trimAll(detailCode));
		}
		defaultFileName.append(".xml");

		tmpFileName = defaultFileName.toString();
		// A naming rule from the context replaces the default name entirely; its placeholders are
		// filled from the contexts and template, with a missing report version written as 01.
		if (processContext != null && !StringUtils.isEmpty(processContext.getXbrlFileNamingRule()))
		{
			tmpFileName = processContext.getXbrlFileNamingRule();
			if (tmpFileName.contains("{STOCK_CODE}"))
				tmpFileName = StringUtils.replace(tmpFileName, "{STOCK_CODE}", contexts.getEntityIdentifier());
			if (tmpFileName.contains("{REPORT_TYPE}"))
				tmpFileName = StringUtils.replace(tmpFileName, "{REPORT_TYPE}", this.template.getReportType());
			if (tmpFileName.contains("{REPORT_END_DATE}"))
				tmpFileName = StringUtils.replace(tmpFileName, "{REPORT_END_DATE}", contexts.reportEndDate);
			if (tmpFileName.contains("{REPORT_VERSION}"))
			{
				String version = this.template.getReportVersion();
				tmpFileName = StringUtils.replace(tmpFileName, "{REPORT_VERSION}", StringUtils.isEmpty(version) ? "01" : version);
			}
			if (tmpFileName.contains("{DETAIL_CODE}"))
				tmpFileName = StringUtils.replace(tmpFileName, "{DETAIL_CODE}", contexts.getDetailCode());
		}

		XbrlInstance instance_ = null;

		String reportType = this.template.getReportType();
		String industry = this.template.getIndustry();
		// Without an instance, ExtendBuilder creates one at defInstPath/tmpFileName against the
		// official DTS path, with global rules from the server repository when a server context
		// exists; errors are printed and leave extendBuilder null.
		if (instance == null)
		{
			try
			{
				String[] officals = null;
				officals = new String[] { this.findOfficialDtsPath() };

				String url = defInstPath + "/" + tmpFileName;
				String[] cusRule = null;
				if (processContext.getServerContext() != null)
				{
					cusRule = processContext.getServerContext().getRepository().getGlobalRules(reportType, contexts.reportEndDate, industry, processContext.getDeptCode());
				}
				extendBuilder = new ExtendBuilder(this.getTaxonomySet(), builder, officals, url, cusRule);
				extendBuilder.checked = processContext.isUsingTemplateFormula();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			builder.setExtendBuilder(extendBuilder);
			if (extendBuilder != null)
			{
				instance_ = extendBuilder.getInstance();
			}
		}
		else
		{
			instance_ = instance;
		}
		instance = instance_;

		// From here the instance's owner DTS replaces the loaded taxonomy set; a null owner ends
		// the build.
		this.taxonomySet = instance.getOwnerDTS();

		if (this.getTaxonomySet() == null)
			return null;
		boolean dimensional = this.template.isDimensional();
		// Collects namespace-to-prefix pairs used by context OCCs and declares them on the
		// instance root.
		Map<String, String> prefixMap = new HashMap<String, String>();
		for (XmtOcc occInfo : this.template.getInstance().getContexts().getOccs())
		{
			// Explicit dimensions register the prefixes of the dimension and member QNames.
			if (occInfo.getOccType() == OccType.ExplictDimension)
			{
				dimensional = true;
				if (!StringUtils.isEmpty(occInfo.dimension))
					registerPrefixNamespace(this.taxonomySet, instance, occInfo.dimension, prefixMap);
				if (!StringUtils.isEmpty(occInfo.member))
					registerPrefixNamespace(taxonomySet, instance, occInfo.member, prefixMap);
			}
			else if (occInfo.getOccType() == OccType.TypedDimension)
			{
				dimensional = true;
				// Typed dimensions, like other OCC types, declare the prefixes of the element
				// children of their owner element, each namespace once.
				if (occInfo.getOwnerElement() != null)
				{
					for (XdmNode node = occInfo.getOwnerElement().getFirstChild(); node != null; node = node.getNextSibling())
					{
						// element nodes only
						if (node.getNodeNature() == Node.ELEMENT)
						{
							if (!StringUtils.isEmpty(node.getPrefix()) && !prefixMap.containsKey(node.getNamespaceURI()))
							{
								prefixMap.put(node.getNamespaceURI(), node.getPrefix());
								instance.setAttribute("xmlns:" + node.getPrefix(), node.getNamespaceURI());
							}
						}
					}
				}
			}
			else
			{
				for (XdmNode node = occInfo.getOwnerElement().getFirstChild(); node != null; node = node.getNextSibling())
				{
					if (node.getNodeNature() == Node.ELEMENT)
					{
						if (!StringUtils.isEmpty(node.getPrefix()) && !prefixMap.containsKey(node.getNamespaceURI()))
						{
							prefixMap.put(node.getNamespaceURI(), node.getPrefix());
							instance.setAttribute("xmlns:" + node.getPrefix(), node.getNamespaceURI());
						}
					}
				}
			}

		}
		// Same xbrldi detection as in buildExcel.
		if (!dimensional)
		{
			for (XmtDts ptsInfo : this.template.getInstance().getAllDts())
			{
				for (XmtFile fileInfo : ptsInfo.getNonXdtFiles())
				{
					if ("http://xbrl.org/2006/xbrldi".equals(fileInfo.namespaceURI))
					{
						dimensional = true;
						this.template.setDimensional(true);
						break;
					}
				}
				if (dimensional)
					break;
			}
		}
		// Any dimension use declares the xbrldi prefix.
		if (dimensional)
			instance.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
		// Single-set mode feeds every workbook into the same builder, switching the result's
		// mapping per workbook; otherwise only the current one is built. effectCount keeps adding
		// fact counts across calls.
		if (this.getReportSetting().isAsSingleSet())
		{
			for (WorkbookFile workbookFile : this.getWorkbooks())
			{
				this.validateResult.setMapping(workbookFile.getMapping());
				builder.buildXbrl(workbookFile, instanceIdIsAny, processContext);
				effectCount += builder.factCount;
			}
		}
		else
		{
			this.validateResult.setMapping(currentWorkbook.getMapping());
			builder.buildXbrl(currentWorkbook, instanceIdIsAny, processContext);
			effectCount += builder.factCount;
		}

		// Saves and optionally validates the instance, then publishes the saved path, storage and
		// instance to the result and context.
		processInstance(defInstPath, tmpFileName, builder, processContext);
		if (this.validateResult != null && builder != null)
			this.validateResult.InstanceFile = builder.savedPath;
		if (builder != null)
		{
			processContext.setStorage(builder.getStorage());
			processContext.setInstance(builder.getXbrlInstance());
		}

		return builder;
	}

	/**
	 * Saving comes in two steps. The first save, with true, must succeed for anything else to
	 * happen; validation then runs only if instance or formula validation is on. The finally block
	 * strips tag attributes unless control info is kept, saves again with false and recalculates
	 * key content, even when validation throws.
	 */
	private void processInstance(String defInstPath, String tmpFileName, XbrlBuilder builder, ExcelProcessContext processContext)
	{
		if (defInstPath == null)
			return;
		if (this.validateResult == null)
			this.validateResult = new ValidateResult();

		// Fact ids are removed before the first save.
		builder.removeFactIds();
		processContext.setInstance(builder.getXbrlInstance());
		if (builder.saveInstance(defInstPath, tmpFileName, true))
		{
			try
			{
				if (processContext.isValidateInstance() || processContext.isValidateFormula())
				{
					builder.validateResult = this.validateResult;
					builder.validate(processContext);
				}
			}
			finally
			{
				if (!processContext.isSaveControlInfo())
					builder.removeTagAttributes();
				builder.saveInstance(defInstPath, tmpFileName, false);
				if (processContext.getKeyContent() != null)
					processContext.getKeyContent().calculateNewValues();
			}
		}
	}

	/**
	 * Total facts produced by buildXbrl calls on this report.
	 */
	int effectCount;

	public int getEffectCount()
	{
		return effectCount;
	}

	public void saveAsXbrl()
	{
		saveAsXbrl(false, null);
	}

	/**
	 * Lists sheet names that belong to a presentation role. A sheet with role URIs is listed only
	 * if they include roleURI. Otherwise its mapped items are sampled, counting stops after the
	 * top-level entry that pushes the total above 20, and the sheet is kept when more than half
	 * point to concepts the role's relationships contain. Example: 7 hits of 12 gives 58.3 percent
	 * and is listed; 6 of 12 is exactly 50 and is not.
	 */
	public List<String> getSheetViews(String roleURI)
	{
		if (StringUtils.isEmpty(roleURI))
			throw new IllegalArgumentException("roleURI MUST NOT be empty or null.");
		if (this.getTaxonomySet() == null)
			throw new IllegalStateException("Please setTaxonomySet first.");
		final TaxonomySet dts = getTaxonomySet();
		if (this.getWorkbooks().size() == 0)
			throw new IllegalStateException("Please add WorkbookFile first, call getWorkbooks().add(?);");
		int total = 0;
		int nets = 0;
		List<String> list = new ArrayList<String>();
		RelationshipSet rs = dts.getPresentationRelationships(roleURI);
		// A role with no presentation relationships gives an empty list.
		if (rs == null)
			return list;

		WorkbookMapping workbookMapping = null;
		for (WorkbookFile workbookFile : this.getWorkbooks())
		{
			workbookMapping = workbookFile.getMapping();
			if (workbookMapping == null)
				continue;
			for (SheetMapping sheetMapping : workbookMapping.getSheetMappings())
			{
				String[] av = sheetMapping.getRoleURIs();
				if (av != null && av.length > 0)
				{
					if (ArrayUtil.indexOf(av, roleURI) != -1)
						list.add(sheetMapping.getName());
				}
				else
				{
					// Counters restart for every sheet.
					total = 0;
					nets = 0;
					for (IMapInfo mapInfo : sheetMapping.getMapItems())
					{
						if (mapInfo instanceof MapItemType)
						{
							total++;
							MapItemType item = (MapItemType) mapInfo;
							if (rs.containValidTarget(dts.getConcept(item.getConcept())))
								nets++;
						}
						else if (mapInfo.getChildren() != null && mapInfo.getChildren().size() > 0)
						{
							// Non-item entries contribute only their direct item children; deeper
							// nesting is not counted.
							for (IMapInfo mapInfo2 : mapInfo.getChildren())
							{
								if (mapInfo2 instanceof MapItemType)
								{
									total++;
									MapItemType item = (MapItemType) mapInfo2;
									if (rs.containValidTarget(dts.getConcept(item.getConcept())))
										nets++;
								}
							}
						}
						if (total > 20)
							break;
					}
					if (total > 0)
					{
						double p = ((double) nets * 100.0) / total;
						if (p > 50)
						{
							list.add(sheetMapping.getName());
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Copies a stock code from the sheet into the contexts' company. For each bidirectional item
	 * with a tag and value STOCK_CODE, the first cell of the tag's range in the first workbook is
	 * read and trimmed; it replaces company only when the entity identifier is empty or 999999. A
	 * missing first Workbook stops the search, while a missing range or empty cell skips to the
	 * next item.
	 */
	private void applyBidiStockCode(XbrlBuilder builder)
	{
		if (this.template == null)
			return;
		if (this.template.getAppInfo() == null || this.template.getAppInfo().isEmptyBidi())
			return;
		List<XmtBidirectional> items = this.template.getAppInfo().getBidirectionalItems().getItems();
		if (items == null)
			return;
		XmtContexts contexts = this.template.getInstance().getContexts();
		for (XmtBidirectional bidi : items)
		{
			if (StringUtils.isEmpty(bidi.Tag))
				continue;
			if ("STOCK_CODE".equals(bidi.Value))
			{
				Workbook workbook = this.getWorkbooks().get(0).getWorkbook();
				if (workbook == null)
					break;
				Range range = builder.getRange(workbook, bidi.Tag);
				if (range == null)
					continue;
				String v = RangeUtils.getText(range.getCell(0, 0));
				if (v != null)
					v = v.trim();
				if (StringUtils.isEmpty(v))
					continue;
				if (StringUtils.isEmpty(contexts.getEntityIdentifier()) || "999999".equals(contexts.getEntityIdentifier()))
					contexts.company = v;
			}
		}
	}

}
