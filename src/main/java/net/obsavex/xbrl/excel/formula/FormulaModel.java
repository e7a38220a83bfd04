/*
 * Marker interface with no members for the model types that FormulaModelPackage collects.
 */
package net.obsavex.xbrl.excel.formula;

public interface FormulaModel
{
}
