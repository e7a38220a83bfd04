/*
 * Holds the list of formula models; the list is created on first read, so getModels never returns
 * null.
 */
package net.obsavex.xbrl.excel.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaModelPackage
{
  private List<FormulaModel> models;

  public List<FormulaModel> getModels()
  {
    if (models == null)
      models = new ArrayList<FormulaModel>();
    return models;
  }
}
