package net.obsavex.xbrl.db.storage;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * One database row as column/value pairs that can be written out as XML.
 */
public interface IRow {

  /**
   * 返回列名称对应的字段值
   * 
   * @param columnName
   * @param fieldValue
   */
  void appendFieldValue(String columnName, String fieldValue);

  /**
   * 将当前对象的键值对写入到xml节点
   * 
   * @param writer
   * @throws XMLStreamException
   */
  void writeTo(XMLStreamWriter writer) throws XMLStreamException;
}
