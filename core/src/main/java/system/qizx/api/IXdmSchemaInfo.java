package system.qizx.api;

import system.xml.schema.XmlTypeCode;

/**
 * What the schemas of a document say about one of its elements.
 */
public interface IXdmSchemaInfo
{
  /** Type of the element's content, or null when the schemas do not declare it. */
  DataType getDataType();

  /** A content type: the built-in type it is or derives from. */
  interface DataType
  {
    /**
     * This lets callers treat a derived type by the built-in type behind it.
     */
    XmlTypeCode getTypeCode();
  }
}
