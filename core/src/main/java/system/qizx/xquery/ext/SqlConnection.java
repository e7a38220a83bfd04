/*
 * Exposes JDBC and Redis access to queries as Saxon extension functions. plugHook only registers a
 * plugger; when the module runs it, both prefixes are declared and then each function built by
 * functions. sql:get-connection hands the query a Connection wrapped as an external object, and
 * the other sql functions unwrap it through connection and bind parameters through prepare. The
 * redis functions fetch the factory's registered store on every call.
 */
package system.qizx.xquery.ext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmExternalObject;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

import system.qizx.api.EvaluationException;
import system.qizx.util.basic.XMLUtil;
import system.qizx.xdm.SaxonMirror;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The SQL and Redis functions of queries. {@link #plugHook} adds them to a session, with the
 * prefixes sql and redis:
 * <ul>
 * <li>sql:get-connection($url, $user, $password) opens a JDBC connection;</li>
 * <li>sql:execute-query($connection, $sql, $params) runs a query whose ? markers take the
 * values of $params, and returns one row element per row, with one child element per column;</li>
 * <li>sql:execute-update($connection, $sql, $params) runs a change and returns the row count;</li>
 * <li>sql:close($connection);</li>
 * <li>redis:get($key, $name), redis:has-key($key, $name) and redis:timestamp($key) read the
 * connection registered with {@link SqlRedisFactory}.</li>
 * </ul>
 */
public final class SqlConnection
{
  /**
   * Namespace URI of the sql prefix; every SQL function's QName is built on it.
   */
  public static final String SQL_NS = "java:system.qizx.xquery.ext.SqlConnection";

  public static final String REDIS_NS = "java:system.qizx.xquery.ext.SqlRedisConnection";

  /**
   * One shared plugger; functions receives the module so that execute-query can reach its
   * processor when called.
   */
  private static final FunctionPlugger PLUGGER = new FunctionPlugger()
  {
    @Override
    public void plug(PredefinedModule module)
    {
      module.declareNamespace("sql", SQL_NS);
      module.declareNamespace("redis", REDIS_NS);
      for (ExtensionFunction f : functions(module))
        module.declareFunction(f);
    }
  };

  private SqlConnection()
  {
  }

  /** Adds the SQL and Redis functions to the module. */
  public static void plugHook(PredefinedModule module) throws EvaluationException
  {
    if (module == null)
      throw new EvaluationException("no module for the SQL functions");
    module.registerFunctionPlugger(PLUGGER);
  }

  private static SequenceType one(ItemType t)
  {
    return SequenceType.makeSequenceType(t, OccurrenceIndicator.ONE);
  }

  private static SequenceType opt(ItemType t)
  {
    return SequenceType.makeSequenceType(t, OccurrenceIndicator.ZERO_OR_ONE);
  }

  /**
   * Trailing argument of both statement functions: any number of atomic values, bound in order to
   * the ? markers.
   */
  private static final SequenceType PARAMS = SequenceType.makeSequenceType(
      ItemType.ANY_ATOMIC_VALUE, OccurrenceIndicator.ZERO_OR_MORE);

  /**
   * Holds the fixed name and signature that Saxon reads from each function; subclasses supply only
   * call.
   */
  private abstract static class Function implements ExtensionFunction
  {
    private final QName name;
    private final SequenceType result;
    private final SequenceType[] args;

    Function(String ns, String local, SequenceType result, SequenceType... args)
    {
      this.name = new QName(ns, local);
      this.result = result;
      this.args = args;
    }

    @Override
    public QName getName()
    {
      return name;
    }

    @Override
    public SequenceType getResultType()
    {
      return result;
    }

    @Override
    public SequenceType[] getArgumentTypes()
    {
      return args;
    }
  }

  /**
   * Gives the first item's string value, or null for an empty sequence, so an omitted user and
   * password arrive as null; items after the first are ignored.
   */
  private static String string(XdmValue v)
  {
    return v.size() == 0 ? null : v.itemAt(0).getStringValue();
  }

  /**
   * Turns a column label into an element name by replacing each character that cannot appear in an
   * NCName with an underscore.
   */
  private static String elementName(String label)
  {
    String s = label == null ? "" : label;
    StringBuilder b = new StringBuilder(s.length() + 1);
    // A label that is empty or cannot start a name gets a leading underscore: 1st col becomes
    // _1st_col, and an empty label becomes _.
    if (s.isEmpty() || !XMLUtil.isNCName(s.substring(0, 1)))
      b.append('_');
    // Prefixing an underscore tests each character as a name character rather than as a name
    // start.
    for (char c : s.toCharArray())
      b.append(XMLUtil.isNCName("_" + c) ? c : '_');
    return b.toString();
  }

  /**
   * Accepts only one external object wrapping a java.sql.Connection, as get-connection returns;
   * anything else, even an empty sequence, raises a query error.
   */
  private static Connection connection(XdmValue v) throws SaxonApiException
  {
    if (v.size() == 1 && v.itemAt(0) instanceof XdmExternalObject)
    {
      Object o = ((XdmExternalObject) v.itemAt(0)).getExternalObject();
      if (o instanceof Connection)
        return (Connection) o;
    }
    throw new SaxonApiException("not a SQL connection");
  }

  private static PreparedStatement prepare(Connection c, XdmValue sql, XdmValue params)
      throws SQLException
  {
    PreparedStatement ps = c.prepareStatement(string(sql));
    int i = 1;
    for (XdmItem p : params)
    {
      XdmAtomicValue a = (XdmAtomicValue) p;
      Object v = a.getValue();
      // BigDecimal, Long, Double and Boolean values go to the driver as objects of that type; any
      // other atomic value, a date for instance, is bound as its string value.
      if (v instanceof BigDecimal || v instanceof Long || v instanceof Double
          || v instanceof Boolean)
        ps.setObject(i++, v);
      else
        ps.setString(i++, a.getStringValue());
    }
    return ps;
  }

  /**
   * Builds the seven functions anew on each call.
   */
  private static List<ExtensionFunction> functions(final PredefinedModule module)
  {
    List<ExtensionFunction> list = new ArrayList<ExtensionFunction>();
    ItemType string = ItemType.STRING;
    ItemType any = ItemType.ANY_ITEM;
    list.add(new Function(SQL_NS, "get-connection", one(any), one(string), opt(string),
        opt(string))
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        try
        {
          // Nothing here closes the connection; only sql:close does.
          return new XdmExternalObject(DriverManager.getConnection(string(a[0]), string(a[1]),
              string(a[2])));
        }
        catch (SQLException e)
        {
          // Driver errors become Saxon errors carrying the driver's message, as in the other sql
          // functions.
          throw new SaxonApiException(e.getMessage(), e);
        }
      }
    });
    list.add(new Function(SQL_NS, "execute-query",
        SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ZERO_OR_MORE),
        one(any), one(string), PARAMS)
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        // The result set and statement are closed once the rows are copied; the connection stays
        // open for later calls.
        try (PreparedStatement ps = prepare(connection(a[0]), a[1], a[2]);
            ResultSet rs = ps.executeQuery())
        {
          // Rows are built as children of one rows element in a fresh document.
          XdmDocument doc = new XdmDocument();
          XdmElement rows = doc.createElement("", "rows", "");
          doc.appendChild(rows);
          ResultSetMetaData md = rs.getMetaData();
          while (rs.next())
          {
            XdmElement row = doc.createElement("", "row", "");
            rows.appendChild(row);
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
              // Each column is read as text; a NULL column adds no child, so an absent child means
              // NULL, not an empty string.
              String v = rs.getString(i);
              if (v == null)
                continue;
              // Two labels that differ only in illegal characters give children with the same
              // name.
              XdmElement col = doc.createElement("", elementName(md.getColumnLabel(i)), "");
              col.setInnerText(v);
              row.appendChild(col);
            }
          }
          List<XdmItem> result = new ArrayList<XdmItem>();
          // Only the row elements are returned, each wrapped as a Saxon node; zero rows give the
          // empty sequence.
          for (XdmElement row : rows.elements())
            result.add(new net.sf.saxon.s9api.XdmNode(SaxonMirror.wrap(row,
                module.getProcessor().getUnderlyingConfiguration())));
          return new XdmValue(result);
        }
        catch (SQLException e)
        {
          throw new SaxonApiException(e.getMessage(), e);
        }
      }
    });
    list.add(new Function(SQL_NS, "execute-update", one(ItemType.INTEGER), one(any),
        one(string), PARAMS)
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        try (PreparedStatement ps = prepare(connection(a[0]), a[1], a[2]))
        {
          // The driver's affected-row count, returned as an xs:integer.
          return new XdmAtomicValue(ps.executeUpdate());
        }
        catch (SQLException e)
        {
          throw new SaxonApiException(e.getMessage(), e);
        }
      }
    });
    // Declared to return exactly zero items, so a successful call yields only the empty sequence.
    list.add(new Function(SQL_NS, "close", SequenceType.makeSequenceType(ItemType.ANY_ITEM,
        OccurrenceIndicator.ZERO), one(any))
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        try
        {
          connection(a[0]).close();
          return XdmEmptySequence.getInstance();
        }
        catch (SQLException e)
        {
          throw new SaxonApiException(e.getMessage(), e);
        }
      }
    });
    list.add(new Function(REDIS_NS, "get", opt(string), one(string), one(string))
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        // A missing field comes back as null and becomes the empty sequence, as the zero-or-one
        // result allows.
        String v = redis().get(string(a[0]), string(a[1]));
        return v == null ? XdmEmptySequence.getInstance() : new XdmAtomicValue(v);
      }
    });
    list.add(new Function(REDIS_NS, "has-key", one(ItemType.BOOLEAN), one(string), one(string))
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        return new XdmAtomicValue(redis().hasKey(string(a[0]), string(a[1])));
      }
    });
    list.add(new Function(REDIS_NS, "timestamp", one(ItemType.INTEGER), one(string))
    {
      @Override
      public XdmValue call(XdmValue[] a) throws SaxonApiException
      {
        return new XdmAtomicValue(redis().getCacheTimestamp(string(a[0])));
      }
    });
    return list;
  }

  /**
   * The store is looked up on every call, so one registered after plugging is still found; with
   * none registered, each redis function raises a query error.
   */
  private static SqlRedisConnection redis() throws SaxonApiException
  {
    SqlRedisConnection c = SqlRedisFactory.getConnection();
    if (c == null)
      throw new SaxonApiException("no Redis connection is registered");
    return c;
  }
}
