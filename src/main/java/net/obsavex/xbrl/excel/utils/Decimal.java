/*
 * Extends BigDecimal so that parse can return its own subtype, and adds static helpers that
 * convert Number values, test decimal text, compare values ignoring scale and scale down a
 * product. Parsing catches failures and returns null or false instead of throwing.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * A BigDecimal made by {@link #parse(String)}, with static helpers for BigDecimal values.
 */
public class Decimal extends BigDecimal {
  private static final long serialVersionUID = 1L;

  private Decimal(String text) {
    super(text);
  }

  /**
   * A BigDecimal is returned as is; a Double goes through BigDecimal.valueOf, which uses its
   * shortest decimal form, so 0.1 stays 0.1. Types not listed, such as Float, pass through
   * doubleValue.
   */
  public static BigDecimal valueOf(Number value) {
    if (value instanceof BigDecimal)
      return (BigDecimal) value;
    else if (value instanceof Integer)
      return BigDecimal.valueOf(((Integer) value).intValue());
    else if (value instanceof Double)
      return BigDecimal.valueOf(((Double) value).doubleValue());
    else if (value instanceof Long)
      return BigDecimal.valueOf(((Long) value).longValue());
    return BigDecimal.valueOf(value.doubleValue());
  }

  /**
   * The holder is written only on success, and a null holder makes this a plain validity test.
   */
  public static boolean tryParse(String text, MutableDecimal value) {
    BigDecimal d;
    try {
      d = new BigDecimal(text);
    } catch (Exception e) {
      return false;
    }
    if (value != null) {
      value.value = d;
    }
    return true;
  }

  /**
   * Null, empty or non-numeric text gives null.
   */
  public static Decimal parse(String text) {
    Decimal d;
    try {
      if (StringUtils.isEmpty(text)) {
        d = null;
      } else {
        d = new Decimal(text);
      }
    } catch (Exception e) {
      d = null;
    }
    return d;
  }

  public static Decimal parse(Object otext) {
    Decimal d;
    try {
      if (otext == null) {
        d = null;
      } else {
        d = parse(otext.toString());
      }
    } catch (Exception e) {
      d = null;
    }
    return d;
  }

  /**
   * compareTo ignores scale, so 2.0 and 2.00 count as equal here although BigDecimal.equals says
   * no; two nulls are equal, one null is not.
   */
  public static boolean equals(BigDecimal v1, BigDecimal v2) {
    boolean q;
    try {
      q = ((v1 == null && v2 == null) || (v1 != null && v2 != null && v1.compareTo(v2) == 0));
    } catch (Exception e) {
      q = false;
    }
    return q;
  }

  /**
   * When scale is above 1, the product's scale drops by the truncated log10 of scale, rounding
   * half-even: 1.2345 times 1000 is 1234.5000 at scale 4, reset to scale 1 as 1234.5. A scale with
   * a fraction or beyond int range makes intValueExact throw, and the product is kept as is.
   */
  public static BigDecimal multiply(BigDecimal dec, BigDecimal scale) {
    BigDecimal result = dec.multiply(scale);
    if (scale.compareTo(BigDecimal.ONE) > 0) {
      try {
        int scaleValue = (int) Math.log10(scale.intValueExact());
        if (scaleValue > 0)
          result = result.setScale(result.scale() - scaleValue, RoundingMode.HALF_EVEN);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
