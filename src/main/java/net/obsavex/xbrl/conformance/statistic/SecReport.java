/*
 * Records which tool generated an XBRL instance in a SEC_VENDOR table of an SQLite database. The
 * constructor creates the table from a classpath DDL resource when it is absent. setup takes the
 * CIK from the first context, the company from the dei:EntityRegistrantName fact, and the vendor
 * and version from top-level comments of the instance document, then writes them through
 * insertOrUpdate. Each database call opens and closes its own connection.
 */
package net.obsavex.xbrl.conformance.statistic;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang.StringUtils;

import system.io.IOHelper;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmNode;

public class SecReport
{
  /**
   * The SQLite database: the setting sec.report.db (system property), else sec.db in the temp folder.
   */
  private static String databaseUrl()
  {
    // The property is read on every call, so a change takes effect at the next connection.
    return "jdbc:sqlite:" + System.getProperty("sec.report.db", new File(System.getProperty("java.io.tmpdir"), "sec.db").getPath());
  }


  public SecReport()
  {
    ensureSchema();
  }

  public static void main(String[] args)
  {
    SecReport r = new SecReport();
    r.insertOrUpdate("A", "B", "C", "D", "", "");
    r.close();
  }

  public void close()
  {
  }

  private void runDdl(Connection conn) throws SQLException
  {
    String ddl = IOHelper
        .toString(SecReport.class.getResourceAsStream("sqlite_ddl.sql"));
    Statement stmt = conn.createStatement();
    String[] statements = StringUtils.split(ddl, ';');
    for (String s : statements)
    {
      s = s.trim();
      s = StringUtils.removeStart(s, "*/");
      if (s.length() == 0 || s.startsWith("--") || s.startsWith("/*"))
        continue;
      stmt.execute(s);
    }
    stmt.close();
  }

  /**
   * Uses INSERT OR REPLACE, so a row that conflicts with a table key is replaced. The result is
   * true when at least one row changed; any error is printed and gives false.
   */
  public boolean insertOrUpdate(String CIK, String comp, String vendor,
      String version, String xbrlURL, String cmt)
  {
    Connection connection = null;
    boolean ret = false;
    try
    {
      connection = DriverManager.getConnection(databaseUrl());

      String sql = "INSERT OR REPLACE INTO SEC_VENDOR(CIK, COMP, VENDOR, VERSION, XBRL_URL, COMMENT_TEXT) VALUES(?, ?, ?, ?, ?, ?)";

      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, CIK);
      ps.setString(2, comp);
      ps.setString(3, vendor);
      ps.setString(4, version);
      ps.setString(5, xbrlURL);
      ps.setString(6, cmt);
      ret = ps.executeUpdate() > 0;

      ps.close();
      return ret;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      ret = false;
    }
    finally
    {
      try
      {
        if (connection != null)
          connection.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    return ret;
  }

  public void setup(XbrlInstance instance, String xbrlurl)
  {
    // A null instance or one without contexts writes nothing.
    if (instance == null)
      return;
    List<Context> ctxs = instance.getContexts();
    if (ctxs.size() == 0)
      return;
    // The CIK is the identifier value of the first context.
    String cik = ctxs.get(0).getIdentifierValue();
    XbrlConcept companyConcept = instance.getOwnerDTS().getConcept(
        "dei:EntityRegistrantName");
    String company = "";
    Map facts = instance.getAllFacts(false);
    if (companyConcept != null)
    {
      // Expects the fact map to hold a list for the concept; a missing entry leaves the company empty.
      List list = (List) facts.get(companyConcept.getQName());
      if (list != null && list.size() > 0)
      {
        company = ((Fact) list.get(0)).getInnerText();
      }
    }
    String vendor = null;
    String version = null;
    String cmt = null;
    String foundComment = null;
    // Only nodes at document level are scanned, i.e. comments outside the root element.
    XdmNode node = instance.getOwnerDocument().getFirstChild();
    while (node != null)
    {
      if (node instanceof XdmComment)
      {
        String text = node.getInnerText();
        // The first comment is kept as the fallback for both vendor and comment text.
        if (foundComment == null)
        {
          foundComment = text;
        }
        System.out.println(text);
        if (vendor == null)
        {
          // The first marker found in a comment wins, and only the first comment with a marker
          // sets vendor. The vendor is the text after the marker plus one character, e.g.
          // "Generated by Tool X version 2.1 build 5" gives "Tool X version 2.1 build 5".
          for (String k : generatorMarkers)
          {
            if (StringUtils.containsIgnoreCase(text, k))
            {
              vendor = text.substring(text.toUpperCase().indexOf(k)
                  + k.length() + 1).trim();
              cmt = text;
              break;
            }
          }
        }
      }

      node = node.getNextSibling();
    }

    if (vendor == null)
      vendor = foundComment;
    if (cmt == null)
      cmt = foundComment;
    // Splits at the first "VERSION" in any case, skipping one following character; the version is
    // cut at its first space. The example above gives vendor "Tool X" and version "2.1".
    if (vendor != null && StringUtils.containsIgnoreCase(vendor, "VERSION"))
    {
      int index = vendor.toUpperCase().indexOf("VERSION");
      version = vendor.substring(index + "VERSION".length() + 1);
      vendor = vendor.substring(0, index).trim();
      version = version.trim();
      index = version.indexOf(" ");
      if (index != -1)
        version = version.substring(0, index);
    }
    if (vendor != null && StringUtils.contains(vendor, "Copyright"))
      vendor = vendor.substring(0, vendor.toUpperCase().indexOf(
          "Copyright".toUpperCase()));

    // Case-insensitive; the vendor is cut before "based on XBRL".
    if (vendor != null
        && StringUtils.contains(vendor.toUpperCase(), "based on XBRL"
            .toUpperCase()))
    {
      vendor = vendor.substring(0, vendor.toUpperCase().indexOf(
          "based on XBRL".toUpperCase()));
    }

    // A vendor containing this fixed name is reduced to exactly that name.
    if (vendor != null && vendor.contains("IBM Cognos FSR"))
    {
      vendor = "IBM Cognos FSR";
    }

    // When xbrlurl is null or empty, the document's base URI is stored instead.
    this.insertOrUpdate(cik, company, vendor, version, StringUtils
        .isEmpty(xbrlurl) ? instance.getOwnerDocument().getBaseURI() : xbrlurl,
        cmt);
  }

  /**
   * Markers are upper-cased so indexOf on the upper-cased comment finds the position matched by
   * containsIgnoreCase.
   */
  private String[] generatorMarkers = {
      "Created by".toUpperCase(),
      "Generated using".toUpperCase(),
      "Created with".toUpperCase(),
      "Generated by".toUpperCase(),
      "Produced by".toUpperCase(), 
      "Field: Doc-Info; Name: Generator; Value:".toUpperCase() };

  /**
   * Counts tables named SEC_VENDOR in any case and runs the DDL only when there are none, leaving
   * an existing table untouched; errors are printed and construction still completes.
   */
  private void ensureSchema()
  {
    Connection connection = null;
    try
    {
      connection = DriverManager.getConnection(databaseUrl());

      Statement stmt = connection.createStatement();
      ResultSet rs = stmt
          .executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND UPPER(name) = 'SEC_VENDOR' ");
      if (rs.next())
      {
        if (rs.getInt(1) == 0)
          runDdl(connection);
      }
      rs.close();
      stmt.close();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (connection != null)
          connection.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
  }
}
