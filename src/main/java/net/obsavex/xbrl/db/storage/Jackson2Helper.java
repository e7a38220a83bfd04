/*
 * Converts between JSON text and Java objects with one shared ObjectMapper set up in the static
 * initializer. Dates are written as yyyy-MM-dd, null fields are left out, and unknown properties
 * or unresolved object ids do not fail parsing. readValue and parseObject both return null when
 * parsing fails, but readValue also saves the failed text to a temporary file. fromObject returns
 * null when serialisation fails.
 */
package net.obsavex.xbrl.db.storage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import system.io.IOHelper;

/**
 * <pre>
 * jackson 帮助类
 * </pre>
 */
public class Jackson2Helper {
  private static ObjectMapper mapper = null;
  
  static {    
      synchronized (Jackson2Helper.class) {    
          String DATE_FORMAT = "yyyy-MM-dd";    
          //SimpleDateFormat只在序列化时有效    
          SimpleDateFormat myDateFormat = new SimpleDateFormat(DATE_FORMAT);
          mapper = new ObjectMapper();    
          // with() returns a new config, which is set on the mapper so the date format applies
          // to serialisation.
          mapper.setConfig(mapper.getSerializationConfig().with(myDateFormat));    
          
          try {
          
            //设置序列化 ：null 的字段不序列化
            mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            // The later call replaces the earlier one, so only null fields are dropped; empty
            // strings and collections are still written.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
          }catch(Throwable e){}
          //反序列
          //忽略json中存在的，但java对象中不存在对应属性的情况
          try {
            // JSON fields without a matching property are skipped instead of causing an error.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            
            mapper.configure(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, false);
          }catch(Throwable e){}
      }    
  }

  /**
   * 解析json成对象
   * 
   * @param context
   * @param valueType
   * @return
   */
  @SuppressWarnings("unchecked")
  public static <T> T readValue(String context, Class<?> valueType) {
    try {
      // The cast is unchecked, so a T that does not match valueType fails at the caller with
      // ClassCastException.
      return (T) mapper.readValue(context, valueType);
    } catch (JsonParseException e) {
      e.printStackTrace();
      saveJsonBackup(context, valueType);
    } catch (JsonMappingException e) {
      e.printStackTrace();
      saveJsonBackup(context, valueType);
    } catch (IOException e) {
      e.printStackTrace();
      saveJsonBackup(context, valueType);
    }
    // Only IOException and its subclasses are caught here; unchecked exceptions reach the caller.
    return null;
  }

  /**
   * json解析失败时将内容保存到临时目录
   * @param context
   * @param valueType
   */
  private static void saveJsonBackup(String context, Class<?> valueType){
    String dir = System.getProperty("java.io.tmpdir");
    // The backup goes to the eson folder under the system temporary directory, is named by the
    // current time in milliseconds, and is encoded as UTF-8.
    String path = dir + File.separator + "eson"
        +File.separator+ new Date().getTime() + ".json";
    try {
        IOHelper.saveAsFile(context.getBytes("UTF-8"), path);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * 序列化成json文件
   * 
   * @param obj
   * @return
   */
  public static String fromObject(Object obj) {
    try {
      return mapper.writeValueAsString(obj);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 解析json成对象
   * 
   * @param context
   * @param valueType
   * @return
   */
  @SuppressWarnings("unchecked")
  public static <T> T parseObject(String context, Class<?> valueType) {
    try {

      // Unlike readValue, this catches any Exception and saves no backup.
      return (T) mapper.readValue(context, valueType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
