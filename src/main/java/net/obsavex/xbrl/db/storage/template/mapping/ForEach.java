/*
 * Loop node of the mapping tree: getMapType reports Loop, and writeContent writes a for-each
 * element named by xlName that wraps its children's own output. removeTraceFunction likewise
 * passes down to each child, so both calls recurse through the subtree.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ForEach extends MapInfo {
  @SuppressWarnings("unused")
  private int lastIndex;

  public ForEach(WorkbookMapping parentDocument) {
    super(parentDocument);
  }

  @Override
  public MapType getMapType() {
    return MapType.Loop;
  }

  public String getLoopType() {
    return "LoopType";
  }

  @Override
  public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "for-each");
    writer.writeAttribute("xlName", name);
    // Children may be null when none were appended; the element is then written empty.
    if (getChildren() != null) {
      for (IMapInfo m : getChildren())
        m.writeContent(writer);
    }
    writer.writeEndElement();
  }

  @Override
  public void removeTraceFunction() {
    if (this.children != null) {
      for (IMapInfo m : getChildren())
        m.removeTraceFunction();
    }
  }

  public int getLastIndex() {
    return this.lastIndex;
  }
}
