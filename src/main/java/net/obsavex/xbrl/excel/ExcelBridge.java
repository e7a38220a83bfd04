/*
 * Converts between Excel workbooks and XBRL instances, using a mapping document and a template
 * document stored as custom XML parts inside an OOXML workbook package. Import methods first look
 * for the mapping embedded in the data workbook. When it is absent they load it from a separate
 * template workbook and copy its defined names onto the data workbook. Both are then handed to an
 * ExcelReport that builds the instance. Export methods load the mapping from a template workbook
 * and let ExcelReport fill it. The mapping and template fields are state that each entry point
 * clears and reloads, and most entry points read reportSetting directly, so it must be set, or
 * created through getReportSetting, before they are called.
 */
package net.obsavex.xbrl.excel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamResult;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.ReportContext;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.report.XbrlBuilder;
import net.obsavex.xbrl.excel.report.XbrlError;
import net.obsavex.xbrl.excel.tagging.CheckResult;
import net.obsavex.xbrl.excel.tagging.SmartTagging;
import net.obsavex.xbrl.excel.tagging.SmartTaggingStatements;
import net.obsavex.xbrl.excel.tagging.TaggingRuntimeException;
import net.obsavex.xbrl.excel.template.XmtPeriodDate;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.IniReader;
import net.obsavex.xbrl.excel.xl.XlConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Excel与XBRL转换。
 * 
 */
public class ExcelBridge
{

	/**
	 * Mapping from the data workbook or the template; null until loadMappingAndTemplate finds one,
	 * and reset to null at the start of most conversions.
	 */
	private WorkbookMapping mapping;
	/**
	 * Template paired with the mapping; its instance contexts supply report dates, identifier and
	 * scheme in the validation flow and the period values used by alias loading.
	 */
	private XmtTemplate template;

	/**
	 * Relationship and content type URIs from the OOXML packaging conventions for custom XML parts
	 * and their properties parts.
	 */
	static final String customXmlPropsRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
	static final String customXmlPropsContentType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";
	static final String customXmlRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

	/**
	 * Settings handed to every ExcelReport and tagger built here; most methods dereference this
	 * field directly rather than through getReportSetting.
	 */
	private ReportSetting reportSetting;
	/**
	 * Result of the last general tagging run; validation errors are also accumulated here through
	 * setCheckResult.
	 */
	private CheckResult checkResult;

	/**
	 * 数据单元别名缓存。
	 */
	private static Map<String, ReportDataAlias> dataAliasCache = new HashMap<String, ReportDataAlias>();

	/**
	 * 报表参数。
	 * 
	 * @param value
	 */
	public void setReportSetting(ReportSetting value) {
		reportSetting = value;
	}

	public ReportSetting getReportSetting() {
		// Created lazily so callers can add parameters before starting any conversion.
		if (reportSetting == null) {
			reportSetting = new ReportSetting();
		}
		return reportSetting;
	}

	/**
	 * @param args
	 * @throws URISyntaxException 
	 * @throws XMLStreamException 
	 * @throws DataModelException 
	 * @throws IOException 
	 * @throws InvalidFormatException 
	 * @throws EncryptedDocumentException 
	 */
	public static void main(String[] args) throws EncryptedDocumentException, InvalidFormatException, IOException, DataModelException, XMLStreamException, URISyntaxException {
		// Loads a workbook's embedded mapping, strips the mapping names and custom XML parts from
		// it, and writes the stripped copy to a second file.
		ExcelBridge excelBridge = new ExcelBridge();
		XSSFWorkbook workbook = (XSSFWorkbook)WorkbookFactory.create(new  File("D:\\tmp\\AA.xlsx"));
		// With false, a missing mapping returns false instead of throwing; the mapping found here
		// tells removeCustomParts which defined names to drop.
		excelBridge.loadMappingAndTemplate(workbook.getPackage(), false);
		removeCustomParts(workbook, excelBridge.mapping);
		workbook.write(new FileOutputStream("D:\\tmp\\11.xlsx"));
	}

	/**
	 * Strips tagging from an XSSF workbook: defined names that are mapping keys or start with
	 * _GBC, plus every customXml part whose root element is mapping or template, together with its
	 * properties parts. Returns 0 for non-XSSF workbooks and whenever names were removed. When the
	 * mapping is null, or the workbook has 200 or more names, no name is touched and the name
	 * count is returned instead.
	 */
	public static int removeCustomParts(Workbook wk, WorkbookMapping mapping) throws XMLStreamException, IOException, InvalidFormatException, URISyntaxException {
		int nameCount = 0;
		if (!(wk instanceof XSSFWorkbook))
			return nameCount;

		OPCPackage opcp = ((XSSFWorkbook)wk).getPackage();
		try {
			int count = wk.getNumberOfNames();
			if (mapping != null && count < 200) {
				Set mappingNames = new HashSet();
				mappingNames.addAll(mapping.getAllMapping().keySet());
				// Walks from the last index down, so removing a name never shifts the indexes
				// still to visit; with names at 0..4, removing 3 leaves 0..2 where they were.
				for (int i = count - 1; i > -1; i--) {
					Name name = wk.getNameAt(i);
					if (mappingNames.contains(name.getNameName()) || name.getNameName().startsWith("_GBC")) {
						wk.removeName(name);
					}
				}
			} else {
				nameCount = count;
			}

			// The workbook part is reached through the package's first officeDocument
			// relationship; the custom XML parts are related from it.
			PackageRelationshipCollection documentRels = opcp.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
			PackagePart workbookPart = opcp.getPart(documentRels.getRelationship(0));

			PackageRelationshipCollection prc = workbookPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
			for (Iterator relIterator = prc.iterator(); relIterator.hasNext();) {
				PackageRelationship prcrel = (PackageRelationship)relIterator.next();
				PackagePartName partName = PackagingURIHelper.createPartName(prcrel.getTargetURI());
				PackagePart part = opcp.getPart(partName);
				// Relationships whose target part is not in the package are skipped.
				if (part == null) {
					continue;
				}
				InputStream is = part.getInputStream();

				XdmDocument docu = new XdmDocument();
				docu.load(is);
				String rt = docu.getDocumentElement().getLocalName();
				// Only parts whose root is mapping or template are removed; any other custom XML
				// in the package stays.
				if ((!(rt.equals("mapping"))) && (!("template".equals(rt)))) {
					continue;
				}
				URI partUri = partName.getURI();

				// Both loops below delete each related properties part that exists and then the
				// relationship to it, so the custom part carries no links to removed parts.
				PackageRelationshipCollection propsRels = part.getRelationshipsByType("application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
				for (Iterator propsIterator = propsRels.iterator(); propsIterator.hasNext();) {
					PackageRelationship propsRel = (PackageRelationship)propsIterator.next();
					PackagePartName psName = PackagingURIHelper.createPartName(PackagingURIHelper.resolvePartUri(partUri, propsRel.getTargetURI()));
					PackagePart psp = opcp.getPart(psName);
					if (psp != null) {
						opcp.removePart(psp);
					}

					part.removeRelationship(propsRel.getId());
				}
				propsRels = part.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
				for (Iterator propsIterator = propsRels.iterator(); propsIterator.hasNext();) {
					PackageRelationship propsRel = (PackageRelationship)propsIterator.next();
					PackagePartName psName = PackagingURIHelper.createPartName(PackagingURIHelper.resolvePartUri(partUri, propsRel.getTargetURI()));
					PackagePart psp = opcp.getPart(psName);
					if (psp != null) {
						opcp.removePart(psp);
					}

					part.removeRelationship(propsRel.getId());
				}

				// The workbook's relationship to the part goes first; a failure to remove the part
				// itself is only printed, and the loop continues.
				workbookPart.removeRelationship(prcrel.getId());
				try {
					opcp.removePart(part);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return nameCount;
	}

	/**
	 * Reads the customXml parts of the workbook part and loads the mapping and template documents
	 * it finds into the fields before checking that both exist. When only one is present it stays
	 * set while the method returns false, or throws when throwException is true. A mapping without
	 * any MapItemType entry clears both fields and returns false, which sends callers to their
	 * template fallback.
	 */
	private boolean loadMappingAndTemplate(OPCPackage opcp, boolean throwException) throws InvalidFormatException, IOException, XMLStreamException, DataModelException {
		PackageRelationshipCollection documentRels = opcp.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		PackagePart workbookPart = opcp.getPart(documentRels.getRelationship(0));
		PackageRelationshipCollection prc = workbookPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
		XdmDocument map = null;
		XdmDocument tmp = null;
		// Every customXml relationship is visited; a later document with the same root element
		// replaces an earlier one.
		for (Iterator relIterator = prc.iterator(); relIterator.hasNext();) {
			PackageRelationship prcrel = (PackageRelationship)relIterator.next();
			PackagePart part = opcp.getPart(PackagingURIHelper.createPartName(prcrel.getTargetURI()));
			if (part == null) {
				continue;
			}
			InputStream is = part.getInputStream();

			XdmDocument docu = new XdmDocument();
			docu.load(is);
			XdmElement root = docu.getDocumentElement();
			String rt = root.getLocalName();
			if (rt.equals("mapping")) {
				map = docu;
			} else if ("template".equals(rt)) {
				tmp = docu;
			}

		}

		if (map != null) {
			this.mapping = new WorkbookMapping();
			this.mapping.load(map);
		}
		if (tmp != null) {
			this.template = new XmtTemplate();
			this.template.load(tmp.getDocumentElement());
		}
		if ((tmp == null) || (map == null)) {
			if (throwException) {
				throw new IllegalArgumentException("No data found for mapping.");
			}
			return false;
		}
		// At least one MapItemType entry is required; a mapping holding only other kinds of map
		// info counts as untagged.
		if (this.mapping != null) {
			boolean bf = false;
			for (IMapInfo mapin : this.mapping.getAllMapping().values()) {
				if ((mapin instanceof MapItemType)) {
					bf = true;
					break;
				}
			}

			if (!(bf)) {
				this.mapping = null;
				this.template = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the template stream as a package and demands both documents; this reads the stream, so
	 * later readers reset it first.
	 */
	private boolean loadMappingAndTemplateFromSource(InputSource xlTemplate) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {
		OPCPackage opcp = OPCPackage.open(xlTemplate.getByteStream());
		return loadMappingAndTemplate(opcp, true);

	}

	/**
	 * Returns whatever template was found, possibly null, without requiring a mapping.
	 */
	public XmtTemplate getTemplate(InputSource xlTemplate) throws InvalidFormatException, IOException, DataModelException, XMLStreamException {
		OPCPackage opcp = OPCPackage.open(xlTemplate.getByteStream());
		loadMappingAndTemplate(opcp, false);
		return this.template;
	}

	/**
	 * A template source is built only when the template name is a different String reference from
	 * the data name and is not empty; otherwise null is passed on.
	 */
	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, String fileName, String templateXlsxFileName) throws FileNotFoundException, IOException, DataModelException, OpenXML4JException, XMLStreamException {
		InputSource xlsFn = new InputSource(fileName);
		InputSource xlsxTemplate = null;
		if (fileName != templateXlsxFileName) {
			if (StringUtils.isEmpty(templateXlsxFileName))
				xlsxTemplate = null;
			else {
				xlsxTemplate = new InputSource(templateXlsxFileName);
			}
		}
		return fromExcel(xbrlInstance, xlsFn, xlsxTemplate);
	}

	/**
	 * Workbook variant: the mapping comes from the data workbook's own parts, otherwise from an
	 * XSSF template workbook, in which case the data workbook is first tagged with names from the
	 * template.
	 */
	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, Workbook wbFile, Workbook xlsxTemplate) throws FileNotFoundException, IOException, XMLStreamException, DataModelException,
			OpenXML4JException {
		this.template = null;
		this.mapping = null;
		// The listener sees the data workbook before any tagging is applied.
		if (this.reportSetting.getExcelProcessListener() != null) {
			this.reportSetting.getExcelProcessListener().beforeFromExcel(wbFile);
		}
		boolean isTagged = false;
		if ((wbFile instanceof XSSFWorkbook)) {
			isTagged = loadMappingAndTemplate(((XSSFWorkbook)wbFile).getPackage(), false);
		}

		if (!(isTagged)) {
			if ((xlsxTemplate instanceof XSSFWorkbook)) {
				isTagged = loadMappingAndTemplate(((XSSFWorkbook)xlsxTemplate).getPackage(), false);
			}
			if (isTagged) {
				tagFromTemplate(wbFile, xlsxTemplate);
			}
		}

		// The report receives whichever template was loaded, which is null when neither workbook
		// carried one.
		ExcelReport report = new ExcelReport(this.template);
		WorkbookFile wbf = new WorkbookFile();
		// An in-memory workbook has no known file name, so an empty one is stored.
		wbf.setFileName("");
		wbf.setMapping(this.mapping);
		wbf.setTemplate(this.template);
		wbf.setWorkbook(wbFile);
		report.getWorkbooks().add(wbf);
		report.setReportSetting(this.reportSetting);

		// A null builder leaves the passed instance as the result.
		XbrlBuilder builder = report.saveAsXbrl(false, xbrlInstance);
		if (builder != null)
			return builder.getXbrlInstance();
		else
			return xbrlInstance;
	}

	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, Workbook wbFile) throws FileNotFoundException, IOException, XMLStreamException, DataModelException, OpenXML4JException {
		// Uses the data workbook as its own template, so the fallback repeats the first lookup and
		// no names are copied.
		return fromExcel(xbrlInstance, wbFile, wbFile);
	}

	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, String fileName) throws FileNotFoundException, IOException, DataModelException, OpenXML4JException, XMLStreamException {
		return fromExcel(xbrlInstance, fileName, null);
	}

	private XbrlUrlResolver xmlResolver;

	public XbrlUrlResolver getXmlResolver() {
		// Created lazily; opens system identifiers for InputSources that carry no byte stream.
		if (xmlResolver == null)
			xmlResolver = new XbrlUrlResolver();
		return xmlResolver;
	}

	public void setXmlResolver(XbrlUrlResolver value) {
		xmlResolver = value;
	}

	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, InputSource xlsFile) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {
		// The cast selects the InputSource template overload rather than the ExcelReport one.
		return fromExcel(xbrlInstance, xlsFile, (InputSource)null);
	}

	public void toExcel(XbrlInstance xbrlInstance, String xlsxTemplate, StreamResult result) throws InvalidFormatException, DataModelException, IOException, XMLStreamException {
		// The template.ini beside the template is read only when no parameters were supplied; its
		// path is the template path with Normal.xlsx replaced, so only templates of that name get
		// a distinct ini path.
		if(reportSetting.getParameters().size() ==0){
			IniReader ini = new IniReader();
			try {
				if (ini.load(xlsxTemplate.replace("Normal.xlsx", "template.ini"))) {
					Map<String, Object> params = IniReader.getSectionValues(ini, "param");
					if (params != null && params.size() > 0) {
						reportSetting.addParameters(params);
					}
				}				
			} catch (Exception e) {
				// Ini failures are printed and ignored; the export runs without those parameters.
				e.printStackTrace();
			}
		}
		toExcel(xbrlInstance, new InputSource(xlsxTemplate), result);
	}

	/**
	 * Export: the template must be an XSSF workbook carrying both the mapping and the template
	 * parts. ExcelReport fills it from the instance and the result is returned, and it is also
	 * saved in the older binary format through XlConverter when the settings ask for it.
	 */
	public Workbook toExcel(XbrlInstance xbrlInstance, InputSource xlsTemplateFile, StreamResult result) throws InvalidFormatException, IOException, DataModelException, XMLStreamException {
		this.template = null;
		this.mapping = null;
		// A streamless source is opened through the resolver by system identifier; the second null
		// check turns an unresolved template into an IllegalArgumentException.
		if (xlsTemplateFile.getByteStream() == null) {
			xlsTemplateFile = getXmlResolver().resolveEntity("", "", xlsTemplateFile.getSystemId());
		}
		if (xlsTemplateFile.getByteStream() == null) {
			throw new IllegalArgumentException("模板为空。");
		}
		Workbook wb = WorkbookFactory.create(xlsTemplateFile.getByteStream());
		if (((wb instanceof XSSFWorkbook))) {
			// With true, a missing part throws inside the call; the null check after it also
			// catches a mapping cleared for lacking MapItemType entries.
			loadMappingAndTemplate(((XSSFWorkbook)wb).getPackage(), true);
			if ((this.template == null) || (this.mapping == null)) {
				throw new IllegalArgumentException("模板格式错误，非OpenXml格式。");
			}
			ExcelReport report = new ExcelReport(this.template);
			WorkbookFile wbf = new WorkbookFile();
			wbf.setFileName(xlsTemplateFile.getSystemId());
			wbf.setMapping(this.mapping);
			wbf.setWorkbook(wb);
			report.getWorkbooks().add(wbf);
			report.setReportSetting(this.reportSetting);

			// buildExcel may hand back a different workbook; the listener and the conversion use
			// the returned one, and the conversion is skipped when it is null.
			wb = report.buildExcel(xbrlInstance, result);
			if (this.reportSetting.getExcelProcessListener() != null) {
				this.reportSetting.getExcelProcessListener().afterToExcel(wb);
			}
			if (reportSetting.isSaveAsXl2003() && wb != null) {
				XlConverter converter = new XlConverter();
				converter.saveAs2003(wb, result, reportSetting);

			}
		} else {
			throw new IllegalArgumentException("模板格式错误，非OpenXml格式。");
		}
		return wb;
	}

	/**
	 * 默认的重定位标识。
	 */
	private Boolean defaultRelocate;

	/**
	 * 默认的重定位标识。
	 */
	public Boolean getDefaultRelocate() {
		return defaultRelocate;
	}

	/**
	 * 默认的重定位标识。
	 * 
	 * @param value
	 */
	public void setDefaultRelocate(Boolean value) {
		defaultRelocate = value;
	}

	/**
	 * Set only by the import that takes a template InputSource, to the workbook opened from the
	 * data file.
	 */
	private Workbook activeWorkbook;

	public Workbook getActiveWorkbook() {
		return activeWorkbook;
	}

	/**
	 * EXCEL转XBRL。
	 * 
	 * @param xbrlInstance
	 *            回传XBRL实例。
	 * @param xlsFile
	 *            数据文件(EXCEL)。
	 * @param xlsxTemplate
	 *            模板文件。
	 * @return
	 * @throws IOException
	 * @throws OpenXML4JException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 */
	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, InputSource xlsFile, InputSource xlsxTemplate) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {
		// Before anything else, the common and then the param section of template.ini beside the
		// template are added to the report parameters; ini failures are printed and ignored.
		if ((xlsxTemplate != null) && (!(StringUtils.isEmpty(xlsxTemplate.getSystemId())))) {
			System.out.println(xlsxTemplate.getSystemId());
			IniReader ini = new IniReader();
			try {
				if (ini.load(xlsxTemplate.getSystemId().replace("Normal.xlsx", "template.ini"))) {
					Map<String, Object> params = IniReader.getSectionValues(ini, "common");
					if (params != null && params.size() > 0) {
						reportSetting.addParameters(params);
					}
					params = IniReader.getSectionValues(ini, "param");
					if (params != null && params.size() > 0) {
						reportSetting.addParameters(params);
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clears state from a previous conversion so a stale mapping cannot carry over.
		this.template = null;
		this.mapping = null;
		if (xlsFile.getByteStream() == null) {
			xlsFile = getXmlResolver().resolveEntity(xlsFile.getSystemId(), "", xlsFile.getSystemId());
		}
		Workbook wbFile = WorkbookFactory.create(xlsFile.getByteStream());
		activeWorkbook = wbFile;
		if (this.reportSetting.getExcelProcessListener() != null) {
			this.reportSetting.getExcelProcessListener().beforeFromExcel(wbFile);
		}
		boolean isTagged = false;
		// The data stream is reset after the workbook is built; a stream without mark support
		// makes InputStream.reset throw IOException.
		xlsFile.getByteStream().reset();
		if ((wbFile instanceof XSSFWorkbook)) {
			isTagged = loadMappingAndTemplate(((XSSFWorkbook)wbFile).getPackage(), false);
		}

		// Untagged data falls back to the template: its parts supply the mapping and the template,
		// throwing if either is missing, and applyTemplateSource copies its names onto the data
		// workbook.
		if (!(isTagged)) {
			if ((xlsxTemplate != null) && (xlsxTemplate.getByteStream() == null)) {
				xlsxTemplate = getXmlResolver().resolveEntity(xlsxTemplate.getSystemId(), "", xlsxTemplate.getSystemId());
			}
			if (loadMappingAndTemplateFromSource(xlsxTemplate)) {
				applyTemplateSource(wbFile, xlsxTemplate);
			}
		}

		// Here the template reaches the report only through the WorkbookFile, not the report
		// constructor.
		ExcelReport report = new ExcelReport();
		WorkbookFile wbf = new WorkbookFile();
		wbf.setFileName(xlsFile.getSystemId());
		wbf.setMapping(this.mapping);
		wbf.setTemplate(this.template);
		wbf.setWorkbook(wbFile);
		report.getWorkbooks().add(wbf);
		report.setReportSetting(this.reportSetting);
		// A regular template sets the regular flag before the dates are computed.
		if (this.mapping != null && this.mapping.isRegularTemplate()) {
			this.getReportSetting().setBoolean("regular", true);
		}
		// Context dates are derived from the current settings before saving; this step needs a
		// loaded template.
		this.template.getInstance().getContexts().setReportSetting(this.reportSetting);
		this.template.calculateDates();
		XbrlBuilder builder = report.saveAsXbrl(false, xbrlInstance);

		// Only this overload stores the builder for getXbrlBuilder.
		if (cacheXbrlBuilder)
			this.xbrlBuilder = builder;

		// Diagnostic dump of the tagged workbook, enabled by the DUMP_TAGGED system property set
		// to true and written to a fixed local file.
		if ("true".equals(System.getProperty("DUMP_TAGGED"))) {
			FileOutputStream fos = new FileOutputStream("D:/tmp/tagged.xlsx");
			wbFile.write(fos);
			fos.close();
		}
		if (builder != null)
			return builder.getXbrlInstance();
		else
			return xbrlInstance;
	}

	/**
	 * Builder from the last import that cached one; an import run with caching off leaves the
	 * earlier value in place.
	 */
	private XbrlBuilder xbrlBuilder;

	public XbrlBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	public boolean isCacheXbrlBuilder() {
		return cacheXbrlBuilder;
	}

	public void setCacheXbrlBuilder(boolean cacheXbrlBuilder) {
		this.cacheXbrlBuilder = cacheXbrlBuilder;
	}

	private boolean cacheXbrlBuilder;

	/**
	 * EXCEL转XBRL。
	 * 
	 * @param xbrlInstance
	 *            回传XBRL实例。
	 * @param xlsFile
	 *            数据文件(EXCEL)。
	 * @param excelReport
	 *            模板报表。
	 * @return
	 * @throws IOException
	 * @throws OpenXML4JException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 */
	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, InputSource xlsFile, ExcelReport excelReport) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {
		// Report-based import: a prepared ExcelReport supplies one or more template workbooks, and
		// each is paired with the single data workbook inside a new ReportContext.
		if (xlsFile.getByteStream() == null) {
			xlsFile = getXmlResolver().resolveEntity(xlsFile.getSystemId(), "", xlsFile.getSystemId());
		}
		// The context is built on the prepared report but is itself what saves the instance below.
		ReportContext report = new ReportContext(excelReport);
		Workbook wbFile = WorkbookFactory.create(xlsFile.getByteStream());

		xlsFile.getByteStream().reset();
		for (WorkbookFile wf : excelReport.getWorkbooks()) {
			WorkbookFile wbf = new WorkbookFile();
			wbf.setTemplateWorkbook(wf.getWorkbook());
			wbf.setWorkbook(wbFile);
			wbf.setTemplate(wf.getTemplate());
			wbf.setMapping(wf.getMapping());
			wbf.setFileName(xlsFile.getSystemId());
			report.addWorkbook(wbf);
			// The fields switch to each template in turn so tagging uses its mapping; after the
			// loop they hold the last one's, or the data workbook's own.
			this.template = wf.getTemplate();
			this.mapping = wf.getMapping();

			boolean isTagged = false;
			if ((wbFile instanceof XSSFWorkbook)) {
				// If the data workbook carries its own mapping, loadMappingAndTemplate replaces
				// the fields with it and nothing is tagged; otherwise names are copied from this
				// template workbook.
				isTagged = loadMappingAndTemplate(((XSSFWorkbook)wbFile).getPackage(), false);
				if (!(isTagged)) {
					// wf was already dereferenced above, so the template workbook is always the
					// one passed.
					tagFromTemplate(wbFile, wf != null ? wf.getWorkbook() : null);
				}
			} else {
				tagFromTemplate(wbFile, wf != null ? wf.getWorkbook() : null);
			}
		}

		// In this overload the listener runs after tagging, unlike the other imports.
		if (this.reportSetting.getExcelProcessListener() != null) {
			this.reportSetting.getExcelProcessListener().beforeFromExcel(wbFile);
		}
		report.setReportSetting(this.reportSetting);
		// The instance is also published through the settings so the report code can reach it
		// there.
		this.reportSetting.setXbrlInstance(xbrlInstance);
		XbrlBuilder builder = report.saveAsXbrl(false, xbrlInstance);
		if (builder != null)
			return builder.getXbrlInstance();
		else
			return xbrlInstance;
	}

	/**
	 * EXCEL转XBRL。
	 * 
	 * @param xbrlInstance
	 *            回传XBRL实例。
	 * @param xlsFile
	 *            数据文件(EXCEL)。
	 * @param excelReport
	 *            模板报表。
	 * @return
	 * @throws IOException
	 * @throws OpenXML4JException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 */
	public XbrlInstance fromExcel_bak(XbrlInstance xbrlInstance, InputSource xlsFile, ExcelReport excelReport) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {

		// Takes the template from the report and the mapping from its first workbook file only;
		// later workbook files are not used.
		this.template = (excelReport != null ? excelReport.getTemplate() : null);
		WorkbookFile wf = (excelReport != null && excelReport.getWorkbooks().size() > 0 ? excelReport.getWorkbooks().get(0) : null);
		this.mapping = (wf == null ? null : wf.getMapping());
		if (xlsFile.getByteStream() == null) {
			xlsFile = getXmlResolver().resolveEntity(xlsFile.getSystemId(), "", xlsFile.getSystemId());
		}
		Workbook wbFile = WorkbookFactory.create(xlsFile.getByteStream());

		if (this.reportSetting.getExcelProcessListener() != null) {
			this.reportSetting.getExcelProcessListener().beforeFromExcel(wbFile);
		}
		xlsFile.getByteStream().reset();
		boolean isTagged = false;
		if ((wbFile instanceof XSSFWorkbook)) {
			isTagged = loadMappingAndTemplate(((XSSFWorkbook)wbFile).getPackage(), false);
			if (!(isTagged))
				tagFromTemplate(wbFile, wf != null ? wf.getWorkbook() : null);
		} else {
			tagFromTemplate(wbFile, wf != null ? wf.getWorkbook() : null);
		}
		ExcelReport report = new ExcelReport(this.template);
		WorkbookFile wbf = new WorkbookFile();
		wbf.setFileName(xlsFile.getSystemId());
		wbf.setMapping(this.mapping);
		wbf.setWorkbook(wbFile);
		report.getWorkbooks().add(wbf);
		report.setReportSetting(this.reportSetting);
		this.reportSetting.setXbrlInstance(xbrlInstance);
		XbrlBuilder builder = report.saveAsXbrl(false, xbrlInstance);
		if (builder != null)
			return builder.getXbrlInstance();
		else
			return xbrlInstance;
	}

	/**
	 * EXCEL转XBRL。
	 * 
	 * @param xbrlInstance
	 *            回传XBRL实例。
	 * @param wbFile
	 *            数据工作簿。
	 * @param xlsxTemplate
	 *            模板文件。
	 * @return
	 * @throws IOException
	 * @throws OpenXML4JException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 */
	public XbrlInstance fromExcel(XbrlInstance xbrlInstance, Workbook wbFile, InputSource xlsxTemplate) throws IOException, OpenXML4JException, XMLStreamException, DataModelException {

		// Same flow as the InputSource template import but for an already open workbook: no ini
		// parameters, no stored file name and no date calculation.
		this.template = null;
		this.mapping = null;
		if (this.reportSetting.getExcelProcessListener() != null) {
			this.reportSetting.getExcelProcessListener().beforeFromExcel(wbFile);
		}
		boolean isTagged = false;
		if ((wbFile instanceof XSSFWorkbook)) {
			isTagged = loadMappingAndTemplate(((XSSFWorkbook)wbFile).getPackage(), false);
		}

		if (!(isTagged)) {
			if ((xlsxTemplate != null) && (xlsxTemplate.getByteStream() == null)) {
				xlsxTemplate = getXmlResolver().resolveEntity(xlsxTemplate.getSystemId(), "", xlsxTemplate.getSystemId());
			}
			if (loadMappingAndTemplateFromSource(xlsxTemplate)) {
				applyTemplateSource(wbFile, xlsxTemplate);
			}
		}

		ExcelReport report = new ExcelReport(this.template);
		WorkbookFile wbf = new WorkbookFile();

		wbf.setMapping(this.mapping);
		wbf.setWorkbook(wbFile);
		report.getWorkbooks().add(wbf);
		report.setReportSetting(this.reportSetting);
		XbrlBuilder builder = report.saveAsXbrl(false, xbrlInstance);
		if (builder != null)
			return builder.getXbrlInstance();
		else
			return xbrlInstance;
	}

	/**
	 * Copies tags from a template onto a data workbook unless it already has more than three _GBC
	 * names. The report configuration beside the template is loaded first. The template stream is
	 * then reset and reopened as a workbook, because the earlier package load read it. Any failure
	 * other than a TaggingRuntimeException is printed and rethrown as one.
	 */
	private void applyTemplateSource(Workbook wbFile, InputSource xlsxTemplate) {
		if (wbFile == null || xlsxTemplate == null)
			return;
		if (hasTaggedNames(wbFile))
			return;
		if (xlsxTemplate.getByteStream() == null) {
			xlsxTemplate = getXmlResolver().resolveEntity(xlsxTemplate.getSystemId(), "", xlsxTemplate.getSystemId());
		}
		// Without a resolved stream nothing is tagged and no error is raised.
		if (xlsxTemplate.getByteStream() != null) {
			try {
				loadReportConfig(xlsxTemplate.getSystemId());
				xlsxTemplate.getByteStream().reset();
				Workbook wbTemplate = WorkbookFactory.create(xlsxTemplate.getByteStream());
				doTagging(wbFile, wbTemplate);
			} catch (TaggingRuntimeException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace();
				throw new TaggingRuntimeException("Excel识别错误");
			}

		}
	}

	/**
	 * Counts names starting with _GBC and returns true when a fourth is seen: the post-increment
	 * compares 0, 1 and 2 with 2 before the value 3 passes.
	 */
	private boolean hasTaggedNames(Workbook wbFile) {
		int count = wbFile.getNumberOfNames();
		int tagCount = 0;
		for (int i = 0; i < count; i++) {
			Name n = wbFile.getNameAt(i);
			if (n.getNameName().startsWith("_GBC")) {
				if (tagCount++ > 2)
					return true;
			}
		}
		return false;
	}

	/**
	 * Either workbook being null means nothing happens; the current mapping and template fields
	 * drive the tagger.
	 */
	private void tagFromTemplate(Workbook wbFile, Workbook templateWorkbook) {
		if ((wbFile == null) || (templateWorkbook == null))
			return;

		doTagging(wbFile, templateWorkbook);
	}

	/**
	 * 是否提数场景。
	 * 
	 * @return
	 */
	private boolean isStatementsScenario() {
		// True only when the import_scenario parameter equals statements.
		return reportSetting != null && "statements".equals(reportSetting.getParameter("import_scenario"));
	}

	/**
	 * Uses the statements tagger in that scenario and the general tagger otherwise; only the
	 * general one reports a CheckResult, so checkResult keeps its earlier value in the statements
	 * case.
	 */
	private void doTagging(Workbook wbFile, Workbook wbTemplate) {
		if (isStatementsScenario()) {
			SmartTaggingStatements st = new SmartTaggingStatements();
			st.setDefaultRelocate(this.getDefaultRelocate());
			st.setReportSetting(this.reportSetting);
			st.doAddTemplateNames(wbFile, wbTemplate, this.template, this.mapping);
		} else {
			SmartTagging st = new SmartTagging();
			st.setDefaultRelocate(this.getDefaultRelocate());
			st.setReportSetting(this.reportSetting);
			st.doAddTemplateNames(wbFile, wbTemplate, this.template, this.mapping);
			checkResult = st.getCheckResult();
		}
	}

	/**
	 * Loads a template as a ready ExcelReport for the ExcelReport import, failing like toExcel on
	 * an empty or non-XSSF template.
	 */
	public ExcelReport getExcelReport(InputSource xlsxTemplate) throws InvalidFormatException, IOException, DataModelException, XMLStreamException {
		this.template = null;
		this.mapping = null;
		if (xlsxTemplate.getByteStream() == null) {
			xlsxTemplate = getXmlResolver().resolveEntity("", "", xlsxTemplate.getSystemId());
		}
		if (xlsxTemplate.getByteStream() == null) {
			throw new IllegalArgumentException("模板为空。");
		}
		Workbook wb = WorkbookFactory.create(xlsxTemplate.getByteStream());
		if ((wb instanceof XSSFWorkbook)) {
			loadMappingAndTemplate(((XSSFWorkbook)wb).getPackage(), true);
			if ((this.template == null) || (this.mapping == null)) {
				throw new IllegalArgumentException("模板格式错误，非OpenXml格式。");
			}
			ExcelReport report = new ExcelReport(this.template);
			WorkbookFile wbf = new WorkbookFile();
			wbf.setFileName(xlsxTemplate.getSystemId());
			wbf.setMapping(this.mapping);
			wbf.setWorkbook(wb);
			report.getWorkbooks().add(wbf);
			report.setReportSetting(this.reportSetting);
			return report;
		} else {
			throw new IllegalArgumentException("模板格式错误，非OpenXml格式。");
		}
	}

	/**
	 * 初始化时仅需指定待校验的Excel文件
	 * 
	 * @param xlsFile
	 * @return
	 * @throws Exception
	 */
	public ExcelProcessContext fromExcel(InputSource xlsFile, ExcelProcessContext context) throws Exception {
		// Validation without an instance; the settings receive a null instance.
		return fromExcel(null, xlsFile, context);
	}

	/**
	 * 校验Excel数据文件。
	 * 
	 * @param xbrlInstance
	 *            XBRL实例。
	 * @param wbFile
	 *            待校验的数据文件(EXCEL)。
	 * @param context
	 *            处理上下文，为空时新建。
	 * @return
	 * @throws Exception
	 */
	public ExcelProcessContext fromExcel(XbrlInstance xbrlInstance, InputSource wbFile, ExcelProcessContext context) throws Exception {
		// A missing context is created so that errors have somewhere to go.
		if (context == null) {
			context = new ExcelProcessContext();
		}
		if (wbFile.getByteStream() == null) {
			wbFile = getXmlResolver().resolveEntity(wbFile.getSystemId(), "", wbFile.getSystemId());
		}
		boolean isTagged = false;
		Workbook wb = WorkbookFactory.create(wbFile.getByteStream());
		if ((wb instanceof XSSFWorkbook)) {
			isTagged = loadMappingAndTemplate(((XSSFWorkbook)wb).getPackage(), false);
		}
		// An untagged file is tagged from Normal.xlsx in the report home joined with the context's
		// template path. If that file does not exist, an error goes to both checkResult and the
		// context, and the context is returned without validation.
		if (!(isTagged)) {
			String templateDir = Path.combine(context.getServerContext().getRunningParams().getReportHome(), context.getTemplateRelativePath());
			String templateFile = Path.combine(templateDir, "Normal.xlsx");
			if (!(new File(templateFile).exists())) {
				CheckResult cr = getCheckResult() == null ? new CheckResult() : getCheckResult();
				XbrlError error = cr.addError("未找到Excel文件的导入模块");
				setCheckResult(cr);
				context.addError(error);
				return context;
			}
			// The template directory is published as the template_path parameter before tagging
			// starts.
			this.reportSetting.addParameter("template_path", templateDir);
			InputSource xlsxTemplate = new InputSource(templateFile);
			xlsxTemplate.setByteStream(IOHelper.toInputStream(new File(templateFile)));
			if (loadMappingAndTemplateFromSource(xlsxTemplate)) {
				applyTemplateSource(wb, xlsxTemplate);
				// Tagging errors are copied into the context's validation result and end the run.
				if (getCheckResult() != null && getCheckResult().hasError()) {
					getCheckResult().copyTo(context.getValidateResult());
					return context;
				}
			}
		}
		// After tagging from Normal.xlsx isTagged is still false, so such files take the second
		// branch, which needs a report end date in the settings.
		if (mapping != null && this.template != null) {
			if (isTagged) {
				if (reportSetting == null) {
					this.reportSetting = new ReportSetting();
				}
				if (this.reportSetting.getExcelProcessListener() != null) {
					this.reportSetting.getExcelProcessListener().beforeFromExcel(wb);
				}
				// For self-tagged files the report dates, identifier and scheme come from the
				// embedded template's contexts.
				reportSetting.setReportEndDate(template.getInstance().getContexts().reportEndDate);
				reportSetting.setReportStartDate(template.getInstance().getContexts().reportStartDate);
				reportSetting.setDefaultIdentifier(template.getInstance().getContexts().company);
				reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
				ExcelReport report = new ExcelReport(this.template);
				context.setExcelReport(report);
				WorkbookFile wbf = new WorkbookFile();
				wbf.setFileName(wbFile.getSystemId());
				wbf.setMapping(this.mapping);
				wbf.setWorkbook(wb);
				report.getWorkbooks().add(wbf);
				report.setReportSetting(this.reportSetting);
				reportSetting.setXbrlInstance(xbrlInstance);
				// The result is the context returned by validateReportAsync.
				return report.validateReportAsync(context);
			} else {
				// Untagged files need a caller-supplied end date; context dates are computed from
				// it and then copied back into the settings.
				if ((reportSetting != null) && !(StringUtils.isEmpty(reportSetting.getReportEndDate()))) {
					ExcelReport report = new ExcelReport();
					context.setExcelReport(report);
					WorkbookFile wbf = new WorkbookFile();
					wbf.setFileName(wbFile.getSystemId());
					wbf.setMapping(this.mapping);
					wbf.setTemplate(this.template);
					wbf.setWorkbook(wb);
					report.getWorkbooks().add(wbf);
					report.setReportSetting(this.reportSetting);
					if (this.mapping != null && this.mapping.isRegularTemplate()) {
						this.getReportSetting().setBoolean("regular", true);
					}
					this.template.getInstance().getContexts().setReportSetting(this.reportSetting);
					this.template.calculateDates();
					if (this.reportSetting.getExcelProcessListener() != null) {
						this.reportSetting.getExcelProcessListener().beforeFromExcel(wb);
					}
					reportSetting.setReportEndDate(template.getInstance().getContexts().reportEndDate);
					reportSetting.setReportStartDate(template.getInstance().getContexts().reportStartDate);
					reportSetting.setDefaultIdentifier(template.getInstance().getContexts().company);
					reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
					reportSetting.setXbrlInstance(xbrlInstance);
					return report.validateReportAsync(context);
				} else {
					// Without an end date validation is skipped and the error asks for one.
					CheckResult cr = getCheckResult() == null ? new CheckResult() : getCheckResult();
					XbrlError error = cr.addError("未正常初始化，请设置报告的截止日期");
					setCheckResult(cr);
					context.addError(error);
					return context;
				}
			}
		} else {
			// Neither the file nor Normal.xlsx supplied a mapping and template.
			CheckResult cr = getCheckResult() == null ? new CheckResult() : getCheckResult();
			XbrlError error = cr.addError("未找到Excel文件的模块信息");
			setCheckResult(cr);
			context.addError(error);
			return context;
		}
	}

	/**
	 * 加载模板信息文件，并校验Excel模板的正确性
	 * 
	 * @param xlsxTemplate
	 * @return
	 * @throws Exception
	 */
	public WorkbookFile loadTemplateFile(InputSource xlsxTemplate) throws Exception {
		// Returns a WorkbookFile for an XSSF template with both parts and a MapItemType entry, or
		// null otherwise; the fields keep whatever was loaded.
		if (xlsxTemplate.getByteStream() == null) {
			xlsxTemplate = getXmlResolver().resolveEntity(xlsxTemplate.getSystemId(), "", xlsxTemplate.getSystemId());
		}
		Workbook wb = WorkbookFactory.create(xlsxTemplate.getByteStream());
		if ((wb instanceof XSSFWorkbook)) {
			if (loadMappingAndTemplate(((XSSFWorkbook)wb).getPackage(), false)) {
				WorkbookFile wbf = new WorkbookFile();
				wbf.setFileName(xlsxTemplate.getSystemId());
				wbf.setMapping(this.mapping);
				wbf.setTemplate(this.template);
				wbf.setWorkbook(wb);
				return wbf;
			}
		}
		return null;
	}

	/**
	 * 初始化配置信息
	 * 
	 * @param xlsxTemplate
	 */
	private void loadReportConfig(String xlsxTemplate) {
		// The alias file defaults to alias.xml in the working directory; otherwise it is the
		// template path with a file: prefix turned into a plain path and Normal.xlsx replaced by
		// alias.xml.
		String aliasFile = "alias.xml";
		if (xlsxTemplate != null) {
			aliasFile = xlsxTemplate.replace("file:/", "/").replace("Normal.xlsx", "alias.xml");
		}
		// Alias loading errors are printed and ignored.
		if (new File(aliasFile).exists()) {
			try {
				Map<String, String> alias = loadAliasLabels(aliasFile);
				if (alias != null && alias.size() > 0) {
					reportSetting.setAliasLabels(alias);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 提数场景下加载数据别名、推荐设置和参数
		if (isStatementsScenario() && reportSetting != null) {
			// In the statements scenario dataAlias.ini and recommand.ini are read from the same
			// folder as the alias file.
			String daFile = aliasFile.replace("alias.xml", "dataAlias.ini");
			// The static cache is shared by all instances, so access is synchronized; an entry is
			// created once per ini path and reloaded with the dataAlias_version parameter on every
			// call.
			synchronized (dataAliasCache) {
				ReportDataAlias da = dataAliasCache.get(daFile);
				if (da == null) {
					da = new ReportDataAlias();
					dataAliasCache.put(daFile, da);
				}
				da.loadFromIni(daFile, reportSetting.getParameter("dataAlias_version"));
				reportSetting.setDataAlias(da);
			}

			String recommandFile = daFile.replace("dataAlias.ini", "recommand.ini");
			reportSetting.getRecommandSetting().loadFromIni(recommandFile);

			// Replaces everything from the last Template onward: charAt(pos + 8) keeps the
			// character after the eight letters of Template, so a/Template/x/dataAlias.ini with
			// identifier C becomes a/identifier/C.ini. A path beginning with Template gives pos 0
			// and is skipped.
			int pos = daFile.lastIndexOf("Template");
			if (pos > 0) {
				daFile = daFile.substring(0, pos) + "identifier" + daFile.charAt(pos + 8) + reportSetting.getDefaultIdentifier() + ".ini";

				IniReader ini = new IniReader();
				try {
					if (ini.load(daFile)) {
						Map<String, Object> params = IniReader.getSectionValues(ini, "param");
						reportSetting.addParameters(params);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载别名文件
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	private Map<String, String> loadAliasLabels(String filePath) throws IOException {
		// Returns the existing alias map unchanged for empty or non-xml paths, and also after a
		// printed load failure.
		if (filePath == null || filePath.length() == 0 || !filePath.endsWith(".xml"))
			return reportSetting.getAliasLabels();
		XdmDocument doc = new XdmDocument();
		// New aliases are added into the map already held by the settings when there is one.
		Map<String, String> alias = reportSetting.getAliasLabels();
		if (alias == null) {
			alias = new HashMap<String, String>();
		}
		try {
			doc.load(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			return alias;
		}

		// The report end date gives the fallback date parts; computing the dates first lets
		// dateRef lookups read current period values.
		String endDate = reportSetting.getReportEndDate();
		this.template.getInstance().getContexts().setReportSetting(this.reportSetting);
		this.template.calculateDates();
		DateParts mainDate = splitDate(endDate);
		for (XdmNode elm = doc.getDocumentElement().getFirstChild(); elm != null; elm = elm.getNextSibling()) {
			if ((elm instanceof XdmElement)) {
				XdmElement el = (XdmElement)elm;
				// intern() lets the == comparison with the literal match by content.
				if (el.getLocalName().intern() == "alias") {
					String groupText = el.getAttributeValue("name");
					// dateRef names a template period whose value replaces the main date for this
					// group; an unknown or unsplittable value falls back to the main date.
					endDate = el.getAttributeValue("dateRef");
					XmtPeriodDate period = null;
					if (StringUtils.isNotEmpty(endDate)) {
						period = this.template.getPeriodDate(endDate);
					}
					endDate = (period != null ? period.value : null);
					DateParts dates = splitDate(endDate);
					if (dates == null) {
						dates = mainDate;
					}
					for (XdmNode txtElm = el.getFirstChild(); txtElm != null; txtElm = txtElm.getNextSibling()) {
						if ((txtElm instanceof XdmElement)) {
							XdmElement txtEl = (XdmElement)txtElm;
							if (txtEl.getLocalName().intern() == "aliasText") {
								String str = txtEl.getInnerText();
								// With no usable date the placeholders stay in the text.
								if (dates != null) {
									str = str.replace("{yyyy}", dates.year).replace("{mm}", dates.month).replace("{dd}", dates.day);
								}
								// Keys are the expanded texts and values the group name, so a
								// repeated text keeps its last group; text Cash {yyyy} in group A
								// with an eight-digit date maps Cash followed by the four year
								// digits to A.
								alias.put(str, groupText);
							}
						}
					}
				}
			}
		}
		return alias;
	}

	/**
	 * Year, month and day strings of a date with its hyphens removed.
	 */
	private class DateParts {
		private String year;
		private String month;
		private String day;
	}

	/**
	 * Strips hyphens and accepts exactly eight characters, split 4, 2, 2; anything else, null
	 * included, gives null. A ten-character yyyy-mm-dd value becomes eight digits and is split,
	 * while a six-digit yyyymm value returns null.
	 */
	private DateParts splitDate(String endDate) {
		if (endDate != null && endDate.indexOf("-") != -1) {
			endDate = endDate.replaceAll("-", "");
		}
		if (StringUtils.isNotEmpty(endDate) && endDate.length() == 8) {
			DateParts res = new DateParts();
			res.year = endDate.substring(0, 4);
			res.month = endDate.substring(4, 6);
			res.day = endDate.substring(6, 8);
			return res;
		}
		return null;
	}

	public CheckResult getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(CheckResult checkResult) {
		this.checkResult = checkResult;
	}
}
