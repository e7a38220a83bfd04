package system.qizx.api;

/**
 * Kinds of node of the data model, as told by {@link Node#getNodeType()}.
 */
public enum XdmNodeType
{
  /**
   * Declaration order sets ordinal(); inserting a kind shifts every kind after it.
   */
  Document, Element, Attribute, Namespace, ProcessingInstruction, Comment, Text
}
