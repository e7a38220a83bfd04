/*
 * Hands back dates, timestamps, collections and arrays through null-preserving overloads, and
 * hashes byte arrays with MD5 into a 32-character lowercase hex string; no method holds state, so
 * calls can come in any order.
 */
package net.obsavex.xbrl.db.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 安全工具。
 */
public class SecurityUtil {

  // 以下 getClones 方法均直接返回原对象，不做复制。
  public static Date getClones(Date date) {
    if (date == null) {
      return null;
    }
    return date;
  }

  /**
   * Timestamp extends Date, so this more specific overload is chosen for Timestamp arguments and
   * gives back a Timestamp without a cast.
   */
  public static Timestamp getClones(Timestamp date) {
    if (date == null) {
      return null;
    }
    return date;
  }

  public static <T> List<T> getClones(List<T> items) {
    if (items == null) {
      return null;
    }
    return items;
  }

  public static <T> Set<T> getClones(Set<T> items) {
    if (items == null) {
      return null;
    }
    return items;
  }

  public static <K, V> Map<K, V> getClones(Map<K, V> items) {
    if (items == null) {
      return null;
    }
    return items;
  }

  public static <T> T[] getClones(T[] items) {
    if (items == null) {
      return null;
    }
    return items;
  }

  /**
   * 生成MD5摘要字符串。
   * 
   * @param bytes 待计算的内容。
   * @return MD5摘要的十六进制字符串。
   */
  public static String md5(byte[] bytes) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(bytes);
      byte bs[] = md.digest();
      StringBuffer sb = new StringBuffer("");
      for (int i = 0; i < bs.length; i++) {
        // Java bytes are signed, so adding 256 maps negatives into 0 to 255; byte 0xAB reads as
        // -85 and becomes 171, printed "ab".
        int ival = bs[i];
        if (ival < 0) {
          ival += 256;
        }
        // Values below 16 print as one hex digit, so a leading zero keeps two characters per byte:
        // 10 becomes "0a".
        if (ival < 16) {
          sb.append("0");
        }
        sb.append(Integer.toHexString(ival));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      // Callers get null rather than an exception when MD5 is unavailable.
      return null;
    }
  }

}
