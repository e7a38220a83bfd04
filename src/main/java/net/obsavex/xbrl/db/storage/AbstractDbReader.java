/*
 * Runs SQL against a JDBC connection that each subclass supplies through getConnection.
 * callProcedure and queryByParams accept SQL with named placeholders such as :id. They rewrite
 * each placeholder into a positional ? while recording the names in order, then bind values looked
 * up by upper-cased name in the caller's map, choosing a setter from each value's runtime type.
 * execute instead binds a positional list with setObject and commits when auto-commit is off. On
 * an SQLException each method reports the error, attempts a rollback and returns false or null
 * instead of throwing; statements and result sets are closed here, the connection is not.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.RowSetDynaClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库查询实现。
 */
abstract class AbstractDbReader implements IDbReader
{
    private static final Logger log = LoggerFactory.getLogger(AbstractDbReader.class);

    /**
     * Extra characters that end a placeholder name; U+00A0 matters because Character.isWhitespace
     * returns false for non-breaking spaces, while the other entries are also accepted by that
     * check.
     */
    static final char whitespaceChars[] = new char[] {
            0x3000,// 一波用于中文输入法
            0x0020,// Space
            0x0009,// '\t' //Horizontal Tab
            0x000A,// '\n' //New line
            0x000D,// '\r'
            0x00A0 // &nbsp;
    };

    static
    {
        Arrays.sort(whitespaceChars);
    }

    protected abstract Connection getConnection();

    abstract Object readValue(ResultSet rs, int i, int sqlType) throws SQLException;

    /**
     * Decides whether c ends a placeholder name: '-', '.' and digits strictly between '0' and '9'
     * return false at once; otherwise c is a terminator if it is in whitespaceChars or
     * Character.isWhitespace accepts it, so U+00A0 matches through the table and an em space
     * through isWhitespace.
     */
    static boolean isSpaceChar(final char c)
    {
        if ((c > '0') && (c < '9') || (c == '-') || (c == '.'))
            return false;
        for (int i = 0; i < whitespaceChars.length; i++)
        {
            if (c == whitespaceChars[i])
                return true;
        }
        if (Character.isWhitespace(c))
            return true;
        return false;
    }

    /**
     * Calls a stored procedure: for sql "proc(:a, :b)" the prepared text is "{ call proc(?, ?) }",
     * with index 1 bound to the value under key A and index 2 under B. Returns true once execute
     * completes, false after any SQLException.
     */
    @Override
    public boolean callProcedure(String sql, Map<String, Object> params)
    {
        // 保证参数名称大写
        for (String key : new ArrayList<String>(params.keySet()))
        {
            // Adds an upper-case copy of each mixed-case key into the caller's map and keeps the
            // original; looping over a snapshot of the key set allows these puts during iteration.
            // If two keys differ only in case, the one reached later overwrites the other.
            if (!key.equals(key.toUpperCase()))
                params.put(key.toUpperCase(), params.get(key));
        }

        // sql中参数统一大写

        Connection connection = getConnection();

        // Upper-cased placeholder names in the order met; entry i binds to JDBC index i + 1, and a
        // name used twice appears twice.
        List<String> paramsName = new ArrayList<String>();
        boolean usePara = false;
        sql = sql.trim();

        StringBuilder sb = new StringBuilder();
        // 一些数据库要加上表达式以支持存储过程
        if (!sql.startsWith("{"))
            sb.append("{ call ");

        StringBuilder paramName = new StringBuilder();
        for (int i = 0; i < sql.length(); i++)
        {
            // A ':' followed by an ASCII letter opens a placeholder: the colon is replaced by ?
            // and continue keeps it out of the name. Any other ':' is copied as is, so ":1" or
            // "::" stays in the SQL.
            char c = sql.charAt(i);
            // 自定义的判定逻辑
            if (c == ':' && isParamStart(sql, i + 1))
            { // 参数开始判定
                sb.append('?');
                usePara = true;
                paramName.setLength(0);
                continue;
            }
            if (usePara)
            {
                // A closing parenthesis, comma, semicolon or space-like character ends the name,
                // records it and is itself kept in the output; every other character, digits and
                // underscores included, becomes part of the name.
                if (c == ')' || c == ',' || c == ';' || isSpaceChar(c))
                {
                    usePara = false;
                    sb.append(c);
                    paramsName.add(paramName.toString().toUpperCase());
                }
                else
                {
                    paramName.append(c);
                }
            }
            else
                sb.append(c);
        }

        // Records a name that reaches the end of the SQL with no terminator, such as the last one
        // in "... = :id".
        if (usePara && (paramName.length() > 0))
        {
            paramsName.add(paramName.toString().toUpperCase());
        }

        // Checked on the trimmed input independently of the opening brace, so text that already
        // ends with '}' gets no extra one.
        if (!sql.endsWith("}")) // 一些实现可能会以}结尾
            sb.append(" }");
        String callSql = sb.toString();

        CallableStatement st = null;
        try
        {
            st = connection.prepareCall(callSql);
            for (int i = 0; i < paramsName.size(); i++)
            {
                Object v = params.get(paramsName.get(i));
                // A missing or null value is bound as SQL NULL of type VARCHAR and reported on
                // standard error; the call still runs.
                if (v == null)
                {
                    st.setNull(i + 1, java.sql.Types.VARCHAR);
                    System.err.println("SQL Param value not found: " + paramsName.get(i));
                    System.err.println("SQL: " + sql);
                }
                else
                {
                    // The setter is chosen by runtime type and the first matching branch wins; a
                    // value of any type not listed is bound as its toString text.
                    if (v instanceof String)
                    {
                        st.setString(i + 1, (String) v);
                    }
                    else if (v instanceof BigDecimal)
                    {
                        st.setBigDecimal(i + 1, (BigDecimal) v);
                    }
                    else if (v instanceof Integer)
                    {
                        st.setInt(i + 1, (Integer) v);
                    }
                    else if (v instanceof Long)
                    {
                        st.setLong(i + 1, (Long) v);
                    }
                    else if (v instanceof Date && !(v instanceof Timestamp))
                    {
                        // Converting java.util.Date to java.sql.Date drops the time of day; a
                        // Timestamp keeps it through its own branch below.
                        st.setDate(i + 1, new java.sql.Date(((Date) v).getTime()));
                    }
                    else if (v instanceof java.sql.Date)
                    {
                        st.setDate(i + 1, (java.sql.Date) v);
                    }
                    else if (v instanceof Timestamp)
                    {
                        st.setTimestamp(i + 1, (Timestamp) v);
                    }
                    else if (v instanceof Double)
                    {
                        st.setDouble(i + 1, (Double) v);
                    }
                    else if (v instanceof Float)
                    {
                        st.setFloat(i + 1, (Float) v);
                    }
                    else if (v instanceof Short)
                    {
                        st.setShort(i + 1, (Short) v);
                    }
                    else
                    {
                        st.setString(i + 1, v.toString());
                    }
                }
            }
            // No commit is issued here, so whether the procedure's changes persist depends on the
            // connection's auto-commit mode and on the caller.
            st.execute();
            return true;
        }
        catch (SQLException e)
        {
            // Rollback is attempted whatever the auto-commit mode, and its own failure is ignored;
            // the method then returns false.
            System.err.println(e.getMessage());
            e.printStackTrace();

            try
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
            }

        }
        finally
        {
            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Runs a query with the same :name rewriting as callProcedure, but the SQL is neither trimmed
     * nor wrapped in call syntax: "select * from t where id = :id" becomes "... id = ?" bound to
     * the params value under ID.
     */
    @Override
    public RowSetDynaClass queryByParams(final String sql, Map<String, Object> params)
    {
        // 保证参数名称大写
        for (String key : new ArrayList<String>(params.keySet()))
        {
            if (!key.equals(key.toUpperCase()))
                params.put(key.toUpperCase(), params.get(key));
        }

        Connection connection = getConnection();

        List<String> paramsName = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean usePara = false;

        // 自定义的判定逻辑
        StringBuilder paramName = new StringBuilder();
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            // Here the else-if chain, rather than continue, keeps the colon out of both the SQL
            // and the name.
            if (c == ':' && isParamStart(sql, i + 1))
            { // 参数开始判定
                sb.append('?');
                usePara = true;
                paramName.setLength(0);
            }
            else if (usePara)
            {
                if (c == ')' || c == ',' || c == ';')
                {
                    usePara = false;
                    sb.append(c);
                    paramsName.add(paramName.toString().toUpperCase());
                }
                else if (isSpaceChar(c))
                {// Blank
                    usePara = false;
                    sb.append(c);
                    paramsName.add(paramName.toString().toUpperCase());
                }
                else
                    paramName.append(c);
            }
            else
                sb.append(c);
        }

        if (usePara && (paramName.length() > 0))
        {
            paramsName.add(paramName.toString().toUpperCase());
        }

        String _sql = sb.toString();
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            st = connection.prepareStatement(_sql);
            for (int i = 0; i < paramsName.size(); i++)
            {
                Object v = params.get(paramsName.get(i));
                if (v == null)
                {
                    st.setNull(i + 1, java.sql.Types.VARCHAR);
                    System.err.println("SQL Param value not found: " + paramsName.get(i));
                    System.err.println("SQL: " + sql);
                }
                else
                {
                    if (v instanceof String)
                    {
                        st.setString(i + 1, (String) v);
                    }
                    else if (v instanceof BigDecimal)
                    {
                        st.setBigDecimal(i + 1, (BigDecimal) v);
                    }
                    else if (v instanceof Integer)
                    {
                        st.setInt(i + 1, (Integer) v);
                    }
                    else if (v instanceof Long)
                    {
                        st.setLong(i + 1, (Long) v);
                    }
                    else if (v instanceof Date && !(v instanceof Timestamp))
                    {
                        st.setDate(i + 1, new java.sql.Date(((Date) v).getTime()));
                    }
                    else if (v instanceof java.sql.Date)
                    {
                        st.setDate(i + 1, (java.sql.Date) v);
                    }
                    else if (v instanceof Timestamp)
                    {
                        st.setTimestamp(i + 1, (Timestamp) v);
                    }
                    else if (v instanceof Double)
                    {
                        st.setDouble(i + 1, (Double) v);
                    }
                    else if (v instanceof Float)
                    {
                        st.setFloat(i + 1, (Float) v);
                    }
                    else if (v instanceof Short)
                    {
                        st.setShort(i + 1, (Short) v);
                    }
                    else
                    {
                        st.setString(i + 1, v.toString());
                    }
                }
            }

            rs = st.executeQuery();
            // RowSetDynaClass copies every row into memory, so the rows stay usable after the
            // result set is closed in finally; the two true arguments lower-case property names
            // and use column labels.
            return new RowSetDynaClass(rs, true, true);
        }
        catch (SQLException e)
        {
            log.error(_sql, e);
            try
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
            }

        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                rs = null;
            }

            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an SQLException; an empty result still yields a non-null
        // RowSetDynaClass with no rows.
        return null;
    }

    /**
     * Runs one statement with positional ? markers, passing values.get(i) to index i + 1 through
     * setObject so the driver maps the type. Commits or rolls back itself only when auto-commit is
     * off, and returns whether no SQLException occurred.
     */
    @Override
    public boolean execute(final String _sql, final List<Object> values)
    {
        PreparedStatement st = null;
        Connection connection = getConnection();
        boolean success = true;
        try
        {
            st = connection.prepareStatement(_sql.toString());
            for (int i = 0; i < values.size(); i++)
            {
                st.setObject(i + 1, values.get(i));
            }
            st.execute();
            if (!connection.getAutoCommit())
                connection.commit();
        }
        catch (SQLException e)
        {
            success = false;
            System.err.println(_sql);
            System.err.println(e.getMessage());

            try
            {
                if (!connection.getAutoCommit())
                    connection.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }

        }
        finally
        {
            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * 判定索引位置 i 处是否为参数开始。 原则 : 以英文字母开头
     */
    private boolean isParamStart(String s, int i)
    {
        // Only ASCII letters a-z and A-Z start a name; an index past the end returns false, so a
        // trailing ':' is copied literally.
        if (i >= s.length())
            return false;

        char c = s.charAt(i);
        if (c < 'a' || c > 'z')
        {
            if (c < 'A' || c > 'Z')
            {
                return false;
            }
            return true; // 大写字母
        }
        return true; // 小写字母
    }
}
