/*
 * Mapping node for a dimension of a dimensional report form, whose concept names the dimension. It
 * is read from the attributes of a dimension element and written back as one in the db-mapping
 * namespace. getDimension turns the concept into a qualified name through the parent mapping, and
 * toString picks a display text.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.db.storage.template.IOccSource;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

/**
 * 维度报表表单定义
 */
public class MapDimension extends MapConcept implements IOccSource {
  public String drsRole; // 维度分类结构
  public String presentationRole;

  /**
   * Shared zero-length array.
   */
  static final MapDimension[] EMPTY = new MapDimension[] {};

  /**
   * Read and written as the attribute title; IsMemberCreated, MemberConcept and presentationRole
   * are neither read nor written by this class.
   */
  public String Title;
  public boolean IsMemberCreated;
  public String MemberConcept;

  public MapDimension(WorkbookMapping parentMapping) {
    super(parentMapping);
  }

  /**
   * 维度概念
   */
  public QName getDimension() {
    // Resolves the concept name through tryNamespaceURI of the owning sheet's parent mapping and
    // returns the qualified name it yields.
    return this.getSheetMapping().getParentMapping()
        .tryNamespaceURI(getConcept()).getIQName();
  }

  @Override
  public boolean fixedOcc() {
    return false;
  }

  @Override
  public MapType getMapType() {
    return MapType.Dimension;
  }

  /**
   * Prefers Title, then the taxonomy label from getLabel, then the raw concept name, skipping
   * empty ones.
   */
  public String toString() {
    String value = this.Title;
    if (!StringUtils.isEmpty(value))
      return value;

    value = getLabel();
    if (!StringUtils.isEmpty(value))
      return value;

    return getConcept();
  }

  @Override
  public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
    // xlName and concept are always written, drsRole and title only when set, matching the
    // attributes loadFromNode reads.
    writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "dimension");

    writer.writeAttribute("xlName", name);
    writer.writeAttribute("concept", concept);
    if (drsRole != null)
      writer.writeAttribute("drsRole", drsRole);
    if (Title != null)
      writer.writeAttribute("title", Title);

    writer.writeEndElement();
  }

  @Override
  void loadFromNode(XdmNode node) throws DataModelException {
    for (Node attr : node.getAttributes()) {
      String name = attr.getNodeName().getLocalPart();
      String value = attr.getStringValue();
      if ("xlName".equals(name)) {
        this.name = value;
        continue;
      } else if ("concept".equals(name)) {
        this.concept = value;
        continue;
      } else if ("drsRole".equals(name)) {
        this.drsRole = value;
        continue;
      } else if ("title".equals(name)) {
        this.Title = value;
        continue;
      }
    }
    for (XdmNode cn = node.getFirstChild(); cn != null; cn = cn
        .getNextSibling()) {
      // 2: 元素节点
      if (cn.getNodeNature() == Node.ELEMENT) {
        String cname = cn.getLocalName();
        if ("axisValue".equals(cname)) {
          // axisValue 子元素不做处理
          continue;
        }
      }
    }
  }
}
