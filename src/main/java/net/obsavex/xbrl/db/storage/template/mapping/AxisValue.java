/*
 * One axis value of a mapping: a dimension concept, a member held as element text, an occ
 * reference and a source. loadFromNode fills it from an element, and WriteContent writes an
 * axisValue element back in the db-mapping namespace. equals and hashCode use the same four
 * fields, so instances behave consistently as set members or map keys.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

public class AxisValue {
  public String dimension; // 维度概念
  public String member;
  public String occRef;
  public String source;

  /**
   * Shared zero-length array.
   */
  static final AxisValue[] EMPTY = new AxisValue[] {};

  /**
   * member is not checked, so a value carrying only member text still counts as empty.
   */
  public boolean IsEmpty() {
    return StringUtils.isEmpty(dimension) && StringUtils.isEmpty(occRef)
        && StringUtils.isEmpty(source);
  }

  public boolean IsEquals(AxisValue other) {
    if (other == null)
      return false;
    if (this == other)
      return true;
    // StringUtils.equals treats two nulls as equal, but null and an empty string as different.
    return StringUtils.equals(source, other.source)
        && StringUtils.equals(dimension, other.dimension)
        && StringUtils.equals(member, other.member)
        && StringUtils.equals(occRef, other.occRef);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
    result = prime * result + ((member == null) ? 0 : member.hashCode());
    result = prime * result + ((occRef == null) ? 0 : occRef.hashCode());
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj instanceof AxisValue)
      return IsEquals((AxisValue) obj);
    return false;
  }

  /**
   * Attributes other than source, dimension and occRef are ignored, and absent ones keep their
   * earlier values; member is always replaced by the trimmed text content of the node.
   */
  void loadFromNode(XdmNode node) throws DataModelException {
    for (Node attr : node.getAttributes()) {
      String name = attr.getLocalName();
      String value = attr.getStringValue();
      if ("source".equals(name)) {
        this.source = value;
        continue;
      } else if ("dimension".equals(name)) {
        this.dimension = value;
        continue;
      } else if ("occRef".equals(name)) {
        this.occRef = value;
        continue;
      }
    }
    this.member = node.getStringValue().trim();
  }

  /**
   * Picks the first non-empty of member, occRef and source, labelling the latter two, and falls
   * back to the Object default.
   */
  public String toString() {
    if (!StringUtils.isEmpty(member))
      return member;
    if (!StringUtils.isEmpty(occRef))
      return "引用:" + occRef;
    if (!StringUtils.isEmpty(source))
      return "来源:" + source;
    return super.toString();
  }

  public void WriteContent(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("http://mapping.excel.org/2013/db-mapping",
        "axisValue");
    // Null fields are omitted, so a written value reloads with the same fields null.
    if (source != null)
      writer.writeAttribute("source", source);
    if (dimension != null)
      writer.writeAttribute("dimension", dimension);
    if (occRef != null)
      writer.writeAttribute("occRef", occRef);
    writer.writeCharacters(member);
    writer.writeEndElement();
  }
}
