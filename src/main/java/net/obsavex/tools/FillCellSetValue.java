/*
 * Fills Excel workbooks with preset values taken from a mapping stored inside each workbook. main
 * runs processWorkbook on each .xlsx file of a directory, giving each file a fresh instance.
 * processWorkbook first calls loadMappings, which reads the mapping and template XML held as
 * customXml parts into the two fields. It then writes each defined name's SetValue key code into
 * the area that name refers to. Before saving a copy next to the source, removeCustomXmlParts
 * strips those customXml parts from the package, so the copy no longer carries the embedded
 * mapping.
 */
package net.obsavex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;

public class FillCellSetValue
{
  /**
   * Set by loadMappings only when a mapping part is found, and set back to null when that mapping
   * holds no item entries.
   */
  private WorkbookMapping mapping;
  private XmtTemplate template;

  public static void main(String[] args)
  {
    String dir = "D:/temp";
    // Only the value after a --dir flag is read; a flag in last position is ignored, and a later
    // flag overrides an earlier one.
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("--dir"))
      {
        if (i + 1 < args.length)
          dir = args[i + 1];
      }
    }
    File parent = new File(dir);
    if (!parent.exists())
    {
      System.out.println("目录不存在：" + dir);
      return;
    }
    for (File file : parent.listFiles())
    {
      if (!StringUtils.endsWithIgnoreCase(file.getName(), ".xlsx"))
        continue;

      // Each file has its own catch, so a failing workbook is printed and the scan moves on to the
      // next file.
      try
      {
        InputSource source = new InputSource(file.getCanonicalPath());
        FillCellSetValue op = new FillCellSetValue();
        op.processWorkbook(source);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  private boolean processWorkbook(InputSource source) throws IOException,
      OpenXML4JException, XMLStreamException, DataModelException
  {
    // Cleared first because loadMappings assigns each field only when its part exists.
    this.mapping = null;
    this.template = null;
    System.out.println(source.getSystemId());
    OPCPackage container = OPCPackage.open(new File(source.getSystemId()));
    // Called with required true, so a workbook lacking the mapping part or the template part
    // throws here and no copy is written.
    loadMappings(container, true);
    Workbook book = WorkbookFactory.create(container);
    int count = book.getNumberOfNames();

    for (int i = 0; i < count; i++)
    {
      String name = null;
      // Errors are caught per name, so one bad reference or mapping entry only skips that name.
      try
      {
        Name nameRange = book.getNameAt(i);
        name = nameRange.getNameName();
        IMapInfo mapInfo = mapping.getMapping(name);
        // Only item mappings carry key codes; any other mapping kind, or a name that the mapping
        // does not know, yields null and the name's cells are left untouched.
        MapItemType mapItem = (mapInfo instanceof MapItemType)? (MapItemType) mapInfo : null;
        String value = mapItem != null ? mapItem.getKeyCode(KeyActionType.SetValue) : null;
        if (!StringUtils.isEmpty(value))
        {
          String refer = nameRange.getRefersToFormula();
          // The name's refers-to formula, for example Sheet1!$B$2:$C$3, is parsed as an area, and
          // the text is applied to it through AreaRange.
          AreaReference area = new AreaReference(refer, SpreadsheetVersion.EXCEL97);
          AreaRange range = new AreaRange(book, area);
          range.setText(value);
        }
      }
      catch (Throwable e)
      {
        System.err.println("name " + name + " error: " + e.getMessage());
      }
    }
    

    // For report.xlsx the copy is report - 取数配置确认版.xlsx; an existing copy with that name is
    // deleted first.
    String outFile = StringUtils.replace(source.getSystemId(), ".xlsx", " - 取数配置确认版.xlsx");
    if (new File(outFile).exists())
      new File(outFile).delete();
    // Runs after the values are set and before write, so the saved copy omits the customXml parts
    // that held the mapping.
    removeCustomXmlParts(container);
    FileOutputStream out = new FileOutputStream(outFile);
    book.write(out);
    out.flush();
    out.close();
    System.out.println(outFile);
    return true;
  }

  /**
   * Removes the parts targeted by customXml relationships of the main document, together with
   * those relationships.
   */
  private void removeCustomXmlParts(OPCPackage workbookPackage) throws InvalidFormatException
  {
    // 1) 遍历所有的流
    PackageRelationshipCollection docs = workbookPackage.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT);
    // Takes the first core-document relationship, which points at the workbook part; the customXml
    // relationships belong to that part.
    PackageRelationship wRel = docs.getRelationship(0);
    PackagePart wPart = workbookPackage.getPart(wRel);

    // 2) 遍历customXml
    PackageRelationshipCollection exists = wPart.getRelationshipsByType(customXmlRelType);
    for (Iterator iterator = exists.iterator(); iterator.hasNext();)
    {
      PackageRelationship rel = (PackageRelationship) iterator.next();
      PackagePartName opcName = PackagingURIHelper.createPartName(rel.getTargetURI());
      PackagePart existPart = workbookPackage.getPart(opcName);
      // When the target part is absent, the relationship itself is still removed.
      if (existPart != null)
      {
        workbookPackage.removePart(existPart);
      }
      wPart.removeRelationship(rel.getId());
    }
  }

  static final String customXmlPropsRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
  static final String customXmlPropsContentType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";
  /**
   * Relationship type that links the workbook part to each embedded customXml part.
   */
  static final String customXmlRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

  /**
   * Returns true only when both a mapping and a template are found and the mapping holds at least
   * one item mapping; when required is true, a missing part throws IllegalArgumentException
   * instead of returning false.
   */
  private boolean loadMappings(OPCPackage workbookPackage, boolean required) throws InvalidFormatException, IOException, XMLStreamException, DataModelException
  {
    PackageRelationshipCollection docs;
    PackageRelationship wRel;
    // 1) 遍历所有的流
    {
      docs = workbookPackage.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT);
      wRel = docs.getRelationship(0);
    }
    PackagePart wPart = workbookPackage.getPart(wRel);

    // 2）找出映射文件
    XdmDocument mappingDoc = null;
    XdmDocument templateDoc = null;

    {
      // 3) 遍历customXml
      PackageRelationshipCollection exists = wPart.getRelationshipsByType(customXmlRelType);
      for (Iterator iterator = exists.iterator(); iterator.hasNext();)
      {
        PackageRelationship rel = (PackageRelationship) iterator.next();
        PackagePartName opcName = PackagingURIHelper.createPartName(rel.getTargetURI());
        PackagePart existPart = workbookPackage.getPart(opcName);
        if (existPart == null)
        {
          continue;
        }
        InputStream input = existPart.getInputStream();
        XdmDocument xmap = new XdmDocument();

        xmap.load(input);
        // Each part is classified by the local name of its root element; parts with other roots
        // are ignored, and when two parts share a root name the later one wins.
        String nodeName = xmap.getDocumentElement().getLocalName();
        if (nodeName.equals("mapping"))
        {
          mappingDoc = xmap;
        }
        else if ("template".equals(nodeName))
        {
          templateDoc = xmap;
        }
      }
    }
    // Both objects are built before the missing-part check, so the fields can be set even when
    // false is returned.
    if (mappingDoc != null)
    {
      mapping = new WorkbookMapping();
      mapping.load(mappingDoc);
    }
    if (templateDoc != null)
    {
      template = new XmtTemplate();
      template.load(templateDoc.getDocumentElement());
    }
    if (templateDoc == null || mappingDoc == null)
    {
      if(required)
        throw new IllegalArgumentException("No data found for mapping.");
      
      return false;
    }
    // mapping 中没有映射项时，不使用映射与模板
    if (this.mapping != null)
    {
      boolean hasItemMapping = false;
      // A mapping without any MapItemType entry gives processWorkbook nothing to write, so both
      // fields are dropped.
      for (IMapInfo info : this.mapping.getAllMapping().values())
      {
        if (info instanceof MapItemType)
        {
          hasItemMapping = true;
          break;
        }
      }
      if (!hasItemMapping)
      {
        this.mapping = null;
        this.template = null;
        return false;
      }
      else
        return true;
    }
    return true;
  }

}
