/*
 * Collects the log entries and a running summary for one formula calculation run and acts as its
 * log sink. error, message and warn append CommonLog entries to the log list, while debug only
 * prints to standard output. Only package code can create a session, because the constructor is
 * package-private; it keeps the executor passed in, and the session id is set after construction.
 */
package net.obsavex.xbrl.excel.formula;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.CommonLog;
import net.obsavex.xbrl.excel.disclosureApi.LogMessage;
import net.obsavex.xbrl.excel.disclosureApi.Session;
import net.obsavex.xbrl.excel.report.ILogTrace;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class CalculateSession implements Session, ILogTrace
{

  FormulaExecutor executor;

  private String sessionId;

  private List<LogMessage> logs = new ArrayList<LogMessage>();

  private String summary;

  private ReportSetting reportSetting;

  /**
   * Appends with no separator, so summaries "a" then "b" give "ab"; a null or empty current
   * summary is replaced outright.
   */
  @Override
  public void addSummary(String summary)
  {
    if (StringUtils.isEmpty(this.summary))
      this.summary = summary;
    else
      this.summary += summary;
  }

  @Override
  public String getSessionId()
  {
    return sessionId;
  }

  public void setSessionId(String id)
  {
    this.sessionId = id;
  }

  // counts log entries at error level (2) or above
  int countErrors()
  {
    int rv = 0;
    for (LogMessage msg : getLogs())
    {
      if (msg.getLevel() >= 2)
        rv++;
    }
    return rv;
  }

  /**
   * Both the codehaus and the fasterxml Jackson annotations tell a deserializer to build CommonLog
   * elements, because the declared element type LogMessage is an interface-level type.
   */
  @Override
  @JsonDeserialize(contentAs = CommonLog.class)
  @com.fasterxml.jackson.databind.annotation.JsonDeserialize(contentAs = CommonLog.class)
  public List<LogMessage> getLogs()
  {
    return logs;
  }

  /**
   * Replaces the list itself, so later error, message and warn calls add to the new list.
   */
  public void setLogs(List<LogMessage> logs)
  {
    this.logs = logs;
  }

  CalculateSession(FormulaExecutor channel)
  {
    this.executor = channel;
  }

  @Override
  public void error(String text)
  {
    CommonLog log = new CommonLog(text);
    this.logs.add(log);
  }

  @Override
  public void message(String text)
  {
    CommonLog log = new CommonLog(text, LogMessage.INFO);
    this.logs.add(log);
  }

  @Override
  public void debug(String text)
  {
    System.out.println(text);
  }

  @Override
  public void warn(String text)
  {
    CommonLog log = new CommonLog(text, LogMessage.WARNING);
    this.logs.add(log);
  }

  @Override
  public String getSummary()
  {
    return summary;
  }

  @Override
  public void setSummary(String summary)
  {
    this.summary = summary;
  }

}
