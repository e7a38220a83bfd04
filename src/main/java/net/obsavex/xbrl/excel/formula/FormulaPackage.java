/*
 * Bundles the inputs for a formula run: a model package that always exists, an optional list of
 * manually supplied formula sources, and a flag for whether formula calculation is on.
 */
package net.obsavex.xbrl.excel.formula;

import java.util.List;

import org.xml.sax.InputSource;

public class FormulaPackage
{
  private FormulaModelPackage modelPackage = new FormulaModelPackage();

  private List<InputSource> manualFormulas;

  private boolean formulaCalculation;

  /**
   * True only when there are no manual sources (a null list counts as none) and no models; the
   * calculation flag plays no part.
   */
  public boolean isEmpty()
  {
    return  (manualFormulas == null || manualFormulas.isEmpty())
        && modelPackage.getModels().size() == 0;
  }

  public boolean isFormulaCalculation()
  {
    return formulaCalculation;
  }

  public void setFormulaCalculation(boolean formulaCalculation)
  {
    this.formulaCalculation = formulaCalculation;
  }

  public FormulaModelPackage getModelPackage()
  {
    return modelPackage;
  }

  public List<InputSource> getManualFormulas()
  {
    return manualFormulas;
  }

  public void setManualFormulas(List<InputSource> manualFormulas)
  {
    this.manualFormulas = manualFormulas;
  }
}
