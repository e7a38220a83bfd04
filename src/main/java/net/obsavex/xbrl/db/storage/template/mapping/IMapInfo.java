/*
 * Contract for nodes of the workbook mapping tree: each has a name, a parent and children, a map
 * type, links to its workbook mapping and template, and serialization to an XML stream writer.
 * Each also holds range records, trace-function handling and a fallback-value check.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.db.storage.template.XmtTemplate;

public interface IMapInfo {

  public String getName();

  public void setName(String value);

  public void writeContent(XMLStreamWriter writer) throws XMLStreamException;

  public List<IMapInfo> getChildren();

  public void appendChild(IMapInfo child);

  /**
   * 追加指定的range记录。
   */
  public void addRange(Iterable<IMapInfo> range);

  public boolean removeChild(IMapInfo child);

  public MapType getMapType();

  public WorkbookMapping getDocumentMapping();

  public XmtTemplate getTemplate();

  public IMapInfo getParent();

  public void setParent(IMapInfo value);

  public void clearRanges();

  public boolean rangeContain(IMapInfo value);

  public void removeTraceFunction();

  public void addTraceFunction(String name);

  boolean hasFallbackValue();
}
