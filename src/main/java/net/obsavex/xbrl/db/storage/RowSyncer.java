/*
 * Copies the rows held in rowSet into tableName through an IDbReader, one row at a time. Each row
 * is looked up by its key properties with a named-parameter query, then written by a
 * positional-parameter INSERT or UPDATE built from rowSet's property order. keyColumnCount, set
 * from text, says how many leading properties form the key.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;

class RowSyncer
{
  String label;
  String description;
  boolean enabled;
  String tableName;
  private int keyColumnCount = 1;
  RowSetDynaClass rowSet;

  public void setKeyColumnCount(String s)
  {
    // Empty or non-numeric text leaves the current count, 1 by default.
    if (StringUtils.isEmpty(s))
      return;

    try {
      this.keyColumnCount = Integer.valueOf(s).intValue(); } catch (Exception ex) {
    }
  }

  // The first keyColumnCount properties form the key: a row with no match is inserted,
  // a row with exactly one match updates it.
  public void syncRows(IDbReader dbReader) {
    DynaProperty[] pds = this.rowSet.getDynaProperties();
    if ((pds == null) || (pds.length == 0))
      return;
    List rows = this.rowSet.getRows();
    if ((rows == null) || (rows.size() == 0))
      return;
    String sqlWhere = null;
    String placeholders = null;
    Map map = new HashMap();

    for (Object obj : rows) {
      DynaBean bean = (DynaBean)obj;

      sqlWhere = "Select * from " + this.tableName + " where ";
      map.clear();
      for (int k = 0; k < this.keyColumnCount; k++) {
        String name = pds[k].getName();
        Object keyValue = bean.get(name);
        // A row with any null key value is skipped, since sqlWhere becomes null.
        if (keyValue == null) {
          sqlWhere = null;
          break;
        }
        if (k > 0)
          sqlWhere = sqlWhere + " and ";
        // Key ID gives Select * from T where ID=:ID with map {ID: value}.
        sqlWhere = sqlWhere + name + "=:" + name;
        map.put(name, keyValue);
      }
      if (sqlWhere != null)
      {
        RowSetDynaClass rs = dbReader.queryByParams(sqlWhere, map);
        List values = new ArrayList();
        if ((rs.getRows() == null) || (rs.getRows().size() == 0))
        {
          sqlWhere = "";
          placeholders = "";
          // The insert lists every property once with one ? each, values in the same order.
          for (int i = 0; i < pds.length; i++) {
            String name = pds[i].getName();
            values.add(bean.get(name));
            sqlWhere = sqlWhere + (i == 0 ? name : new StringBuilder(",").append(name).toString());
            placeholders = placeholders + (i == 0 ? "?" : ",?");
          }
          String insertSql = "Insert into " + this.tableName + "(" + sqlWhere + ") values(" + placeholders + ");";

          dbReader.execute(insertSql, values);
        }
        else if (rs.getRows().size() == 1)
        {
          // Reached only with exactly one match; a key matching several rows gets no write.
          String updateSql = "Update " + this.tableName + " set ";
          // Properties ID, NAME, AMT with one key give Update T set NAME=?, AMT=? where ID=? and
          // values [NAME, AMT, ID], non-key values first to match the placeholders.
          for (int j = this.keyColumnCount; j < pds.length; j++) {
            String name = pds[j].getName();
            values.add(bean.get(name));
            if (j > this.keyColumnCount)
              updateSql = updateSql + ", ";
            updateSql = updateSql + name + "=?";
          }
          updateSql = updateSql + " where ";

          for (int ki = 0; ki < this.keyColumnCount; ki++) {
            String name = pds[ki].getName();
            Object keyValue = bean.get(name);
            if (ki > 0)
              updateSql = updateSql + " and ";
            updateSql = updateSql + name + "=?";
            values.add(keyValue);
          }
          dbReader.execute(updateSql, values);
        }
      }
    }
  }
}
