package system.qizx.api;

import system.xml.schema.XmlSchemaSet;

/**
 * A node of the data model. The node natures are the constants of this interface.
 */
public interface Node extends Item
{
  /**
   * Callers compare getNodeNature results with these values, so renumbering them breaks those
   * callers.
   */
  int DOCUMENT = 1;
  int ELEMENT = 2;
  int ATTRIBUTE = 3;
  int NAMESPACE = 4;
  int PROCESSING_INSTRUCTION = 5;
  int COMMENT = 6;
  int TEXT = 7;

  /** One of the nature constants above. */
  int getNodeNature() throws DataModelException;

  XdmNodeType getNodeType() throws DataModelException;

  QName getNodeName() throws DataModelException;

  String getLocalName() throws DataModelException;

  boolean isElement() throws DataModelException;

  String getStringValue() throws DataModelException;

  Node getNextSibling() throws DataModelException;

  /** Schemas that describe the node's document, or null. */
  XmlSchemaSet getSchemas();
}
