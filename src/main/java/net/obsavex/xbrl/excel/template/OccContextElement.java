/*
 * Lists where a context node is placed: Auto, Segment or Scenario. tryParse maps stored text to
 * one of these.
 */
package net.obsavex.xbrl.excel.template;

import org.apache.commons.lang3.StringUtils;

/**
 * 上下文节点位置。
 */
public enum OccContextElement
{
  /**
   * 根据内容自动匹配节点位置。
   */
  Auto,
  /**
   * 设置为segment节点。
   */
  Segment,
  /**
   * 设置为scenario节点。
   */
  Scenario;

  /**
   * Only the exact lowercase "segment" or "scenario" match. "Segment", null, empty or any other
   * text gives Auto.
   */
  public static OccContextElement tryParse(String val)
  {
    if (StringUtils.isEmpty(val))
      return Auto;

    if ("segment".equals(val))
      return Segment;
    else if ("scenario".equals(val))
      return Scenario;

    return Auto;
  }
}
