package net.obsavex.xbrl.db.storage;

/**
 * 
 * 基于数据库存储的单据ID编码表接口，实现类期望实现高速实现具体编码逻辑
 */
public interface IDataEncoder {

  /**
   *返回编码类型
   */
  public int getEncodeType(String dataType, String columnName);

  /**
   * 返回编码后的字符值
   */
  public String encodeString(Object data, int encodeType);

  /**
   * 返回编码后的字节数组
   */
  public byte[] encodeBytes(Object data, int encodeType);

  /**
   * 返回解码后的字符值
   */
  public String decodeString(String data, int encodeType);
}
