/*
 * Formula model holding a role URI, a list of axes and a list of concepts to calculate; both lists
 * start empty and the getters return the live lists for callers to fill.
 */
package net.obsavex.xbrl.excel.formula;

import java.util.ArrayList;
import java.util.List;

public class AxisAggModel implements FormulaModel
{
  private String roleURI;

  private List<String> axes = new ArrayList<String>();

  private List<String> needCalcConcept = new ArrayList<String>();

  public List<String> getNeedCalcConcept()
  {
    return needCalcConcept;
  }

  public List<String> getAxes()
  {
    return axes;
  }

  public String getRoleURI()
  {
    return roleURI;
  }

  public void setRoleURI(String roleURI)
  {
    this.roleURI = roleURI;
  }
}
