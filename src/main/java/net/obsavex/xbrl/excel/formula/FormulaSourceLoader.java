/*
 * Builds XBRL formula linkbases from the Excel workbooks in the executor's template directories
 * and caches each one as a file beside them. importXfixFunctions derives the cache file name from
 * the report setting. findFormulaSources then reuses the cached file for each directory or calls
 * buildFormulaFile, which opens every .xlsx, reads its mapping and template from custom XML parts,
 * and walks the mapping tree so that each item marked as an XBRL formula adds a link to the shared
 * linkbase. The template, mapping, report and builder fields hold state for the workbook being
 * loaded, and loadWorkbook resets them once that workbook's items are processed.
 */
package net.obsavex.xbrl.excel.formula;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.LevelPath;
import net.obsavex.xbrl.excel.disclosureApi.Paths;
import net.obsavex.xbrl.excel.report.BaseBuilder;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.template.XmtPeriod;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;

class FormulaSourceLoader extends FormulaLinkbaseBuilder
{

  private ReportSetting reportSetting;

  private String formulaFileName;

  /**
   * Read from the executor once the superclass constructor has returned, because field
   * initializers run after it.
   */
  CalculateSession session = executor.calculateSession;

  NullBuilderContext builder;

  static final String CUSTOM_XML_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";

  static final String CUSTOM_XML_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

  WorkbookMapping mapping;

  XmtTemplate template;

  private ReportSetting settings;

  private ExcelReport report;

  FormulaSourceLoader(FormulaExecutor executor, XbrlInstance instance)
  {
    super(executor, instance);
  }

  List<InputSource> importXfixFunctions()
  {
    this.reportSetting = this.executor.reportSetting;
    // The name is default identifier, underscore, report end date, then "_formula_v1.xml"; for
    // identifier ID and end date E that gives ID_E_formula_v1.xml, and the same name is looked for
    // in every template directory.
    StringBuilder sb = new StringBuilder(reportSetting.getDefaultIdentifier());
    sb.append("_").append(reportSetting.getReportEndDate()).append("_formula_v1.xml");
    formulaFileName = sb.toString();
    InputSource linkBase = null;
    return findFormulaSources();
  }

  private List<InputSource> findFormulaSources()
  {
    Paths path = executor.getChannel().getTemplatePaths();
    // No template paths yields null rather than an empty list; otherwise the list holds at most
    // one source per existing directory and may be empty.
    if (path.isEmpty())
      return null;
    List<InputSource> sources = new ArrayList<InputSource>();
    for (LevelPath lp : path.getPaths())
    {
      File dir = new File(lp.getPath());
      if(!dir.exists())
        continue;
      String formulaFile = dir.getAbsolutePath() + File.separator + formulaFileName;
      File storedFile = new File(formulaFile);
      if (storedFile.exists())
      {
        // the stored formula file is stale if any workbook is newer
        boolean needRebuild = false;
        for (File file : dir.listFiles())
        {
          if (!StringUtils.endsWithIgnoreCase(file.getAbsolutePath(), ".xlsx"))
          {
            continue;
          }
          // Example: a cache written at time 100 and a workbook saved at 150 force a rebuild; only
          // .xlsx files are compared, so other files never make the cache stale.
          if (storedFile.lastModified() < file.lastModified())
          {
            needRebuild = true;
            break;
          }
        }
        if (!needRebuild)
        {
          // The cached file gets its path as system id and an open stream, the same shape that
          // buildFormulaFile returns.
          InputSource in = new InputSource(formulaFile);
          in.setByteStream(IOHelper.toInputStream(storedFile));
          sources.add(in);
          continue;
        }
      }
      // This runs only when no current cached file was added above.
      InputSource in = buildFormulaFile(dir, formulaFile);
      if (in != null)
      {
        sources.add(in);
      }
    }
    return sources;
  }

  private void resetLink()
  {
    this.linkbase = null;

  }

  private InputSource buildFormulaFile(File dir, String linkFileName)
  {
    // Drops the linkbase left over from any previous directory before ensureLinkbase is called for
    // this directory's file name, so links from different directories are not mixed.
    resetLink();
    ensureLinkbase(linkFileName);
    ensureNamespace(QNameConstants.genericLink);
    ensureNamespace(QNameConstants.cfConceptName);
    ensureNamespace(QNameConstants.variableArc);

    this.linkbase.setAttribute("xmlns:xfi", "http://www.xbrl.org/2008/function/instance");
    this.linkbase.setAttribute("xmlns:xfis", "http://xbrl.vendor.example/2014/function/instance/supplement");
    ensureNamespace(IQName.get("http://xbrl.org/2010/filter/aspect-cover", "aspectCover"));
    ensureNamespace(QNameConstants.pfPeriod);
    ensureNamespace(new XQName(FormulaExecutor.ReportSettingURI, "REPORT_END_DATE", FormulaExecutor.ReportSettingPrefix));

    addRoleRef("http://www.xbrl.org/2008/role/link");

    // A workbook that fails to open or process is printed, logged to the session and skipped;
    // links already added by earlier workbooks stay.
    for (File file : dir.listFiles())
    {
      if (!StringUtils.endsWithIgnoreCase(file.getAbsolutePath(), ".xlsx"))
      {
        continue;
      }
      try
      {
        Workbook workbook = WorkbookFactory.create(file);
        loadWorkbook(workbook);
      }
      catch (InvalidFormatException e)
      {
        e.printStackTrace();
        session.error(e.getMessage());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        session.error(e.getMessage());
      }
    }
    // Nothing is written when no workbook produced a link, so this directory is built again on the
    // next run.
    if(this.linkbase.getExtendedLinks().size() > 0)
    { 
      try
      {
        // The document is saved to disk first and then reopened, so the returned stream reads the
        // cache file that was just written.
        this.linkbase.getOwnerDocument().save(linkFileName);
        InputSource in = new InputSource(linkFileName);
        in.setByteStream(IOHelper.toInputStream(new File(linkFileName)));
        return in;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        session.error(e.getMessage());
      }
    }
    return null;
  }

  private void loadWorkbook(Workbook workbook) throws InvalidFormatException,
      DataModelException, IOException, XMLStreamException
  {
    // Only XSSF (.xlsx format) workbooks are processed; any other Workbook type is ignored.
    if (workbook instanceof XSSFWorkbook)
    {
      XSSFWorkbook xb = (XSSFWorkbook) workbook;
      this.builder = new NullBuilderContext();
      this.builder.setWorkbook(workbook);
      try
      {
        // Workbooks that lack a mapping part or a template part are skipped silently, because
        // false is passed as isErrData.
        if (!loadMappingAndTemplate(xb.getPackage(), false))
          return;
        if (this.template == null || this.mapping == null)
          return;

        try
        {
          // The report is built and the mapping bound to this workbook before any item is
          // processed; sheet mappings without an active sheet are skipped.
          this.report = new ExcelReport(this.template, workbook, mapping);
          this.mapping.setActiveWorkbook(workbook);
          for (SheetMapping sm : this.mapping.getSheetMappings())
          {
            if(sm.getActiveSheet() == null)
              continue;
            for(IMapInfo info : sm.getMapItems())
            {
              processMapInfo(info, sm);
            }
          }
        }
        finally
        {
          // Clearing these keeps one workbook's template, mapping and report from leaking into the
          // next workbook in the loop.
          this.report = null;
          this.template = null;
          this.mapping = null;
        }
      }
      finally
      {
        this.builder = null;
      }
    }
  }

  private void processMapInfo(IMapInfo info, SheetMapping sm)
  {
    // Visits a node before its children, depth first, so formula items are built in mapping order;
    // nodes that are not MapItems, and MapItems not marked as formulas, are only descended into.
    if(info instanceof MapItem)
    {
    MapItem mi = (MapItem)info;
    if(mi.isXbrlFormula())
    {
      processMapItem(mi, sm);
    }
    }
    if(info.getChildren() != null && info.getChildren().size()>0)
    {
      for(IMapInfo i2 : info.getChildren())
      {
        processMapInfo(i2, sm);
      }
    }
    
  }

  private void processMapItem(MapItem mi, SheetMapping sm)
  {

    ExcelXfmFormula formula = new ExcelXfmFormula(this, mi, sm);
    formula.buildFormulaLink(this.linkbase);
    // A formula that reports an error has its partly built link removed, so the saved linkbase
    // holds only links that built without error.
    if(formula.isError && formula._xlink!= null)
    {
      this.linkbase.removeChild(formula._xlink);
    }
  }

  /**
   * Usable only while loadWorkbook has a template loaded, because the template field is null
   * outside that window.
   */
  XmtPeriod getPeriod(MapItemType item)
  {
    return this.template.getPeriod(item.getPeriodRef());
  }

  /**
   * Builder context whose every method returns null; it only carries the workbook, for code that
   * needs a BaseBuilder when no instance, template or taxonomy set is available.
   */
  class NullBuilderContext extends BaseBuilder
  {

    @Override
    public ProcessContext getProcessContext()
    {
      return null;
    }

    @Override
    public String getDefaultScheme()
    {
      return null;
    }

    @Override
    public String getDefaultIdentifier()
    {
      return null;
    }

    @Override
    public String getPeriodEndDate()
    {
      return null;
    }

    @Override
    public ContextElementType getDefaultContextElement()
    {
      return null;
    }

    @Override
    public String getPeriodStartDate()
    {
      return null;
    }

    @Override
    public String getCurrentPeriodDurationContextId()
    {
      return null;
    }

    @Override
    public String getCurrentPeriodInstantContextId()
    {
      return null;
    }

    @Override
    public XbrlInstance getXbrlInstance()
    {
      return null;
    }

    @Override
    public XmtTemplate getActiveTemplate()
    {
      return null;
    }

    @Override
    public Map<QName, List<Fact>> getAllFacts()
    {
      return null;
    }

    @Override
    public WorkbookMapping getMapping()
    {
      return null;
    }

    @Override
    public XbrlStorage getStorage()
    {
      return null;
    }

    @Override
    public Set<Fact> getInapplicableFacts()
    {
      return null;
    }

    @Override
    public TaxonomySet getTaxonomySet()
    {
      return null;
    }

  }

  XmtTemplate getTemplate()
  {
    return this.template;
  }

  /**
   * Resets template and mapping, then finds the workbook's main part through the first
   * officeDocument relationship of the package and reads every custom XML part that part links to.
   */
  private boolean loadMappingAndTemplate(OPCPackage pack, boolean isErrData)
      throws InvalidFormatException, IOException, XMLStreamException,
      DataModelException
  {
    this.template = null;
    this.mapping = null;

    PackagePart mainPart = pack.getPart(pack.getRelationshipsByType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getRelationship(0));

    PackageRelationshipCollection customXml = mainPart
        .getRelationshipsByType(CUSTOM_XML_REL_TYPE);

    XdmDocument mappingDoc = null;
    XdmDocument templateDoc = null;
    for (Iterator<PackageRelationship> iterator = customXml.iterator(); iterator
        .hasNext();)
    {
      PackageRelationship pr = iterator.next();
      PackagePart part = pack.getPart(PackagingURIHelper.createPartName(pr
          .getTargetURI()));
      // A custom XML relationship whose target part is missing aborts the whole workbook with an
      // IllegalArgumentException.
      if (part == null)
        throw new IllegalArgumentException(
            "No data found for customXml with r:id " + pr.getId());
      InputStream stream = part.getInputStream();
      XdmDocument doc = new XdmDocument();
      doc.load(stream);
      // Parts are told apart by the local name of their root element; other roots are ignored, and
      // a later part with the same root replaces an earlier one.
      String name = doc.getDocumentElement().getLocalName();
      if (name.equals("mapping"))
      {
        mappingDoc = doc;
      }
      else if ("template".equals(name))
      {
        templateDoc = doc;
      }
    }
    // Each document found is loaded even when the other is missing, so a false result can still
    // leave one of the two fields set.
    if (mappingDoc != null)
    {
      this.mapping = new WorkbookMapping();
      this.mapping.load(mappingDoc);

    }
    if (templateDoc != null)
    {
      this.template = new XmtTemplate();
      this.template.load(templateDoc.getDocumentElement());
    }
    // Returns true only when both parts were found; otherwise returns false, or throws an
    // IllegalArgumentException when isErrData is set.
    if (templateDoc != null && mappingDoc != null)
    {
      return true;
    }
    else
    {
      if (isErrData)
      {
        throw new IllegalArgumentException("No data found for mapping.");
      }
      else
      {
        return false;
      }
    }
  }

}
